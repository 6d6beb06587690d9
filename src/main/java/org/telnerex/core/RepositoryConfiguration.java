/*
 * Holds the three settings a VSSClient needs to reach a VSS database: the database folder and the
 * user's name and password. They are read from the project's stored properties on every
 * TelneRexProvider.getConfiguration call.
 */
package org.telnerex.core;

/**
 * Where a project's VSS database is and who works in it.
 */
public class RepositoryConfiguration {
    private final String _vssDataDir;
    private final String _username;
    /**
     * Any of the three may be null when it is not stored. VSSClient then sets SSDIR to an empty
     * value and leaves out -Y when there is no username.
     */
    private final String _password;

    /**
     * @param vssDataDir the database folder, the one that holds srcsafe.ini (SSDIR)
     */
    public RepositoryConfiguration(String vssDataDir, String username, String password) {
        _vssDataDir = vssDataDir;
        _username = username;
        _password = password;
    }

    public String getVssDataDir() {
        return _vssDataDir;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }
}
