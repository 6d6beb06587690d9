/*
 * Holds one history entry of a VSS file as VSSClient.history parses it: number, time, user,
 * comment and action.
 */
package org.telnerex.core;

import java.util.Date;

/**
 * One version of a file in VSS, as its history tells it.
 */
public class VersionState {
    private final int _versionNumber;
    /**
     * Null when VSSClient.parseDate could not read the printed date and time.
     */
    private final Date _modificationTime;
    private final String _userName;
    private final String _comment;
    /**
     * The line that follows the user line in the history entry, kept as printed.
     */
    private final String _action;

    public VersionState(int versionNumber, Date modificationTime, String userName, String comment, String action) {
        _versionNumber = versionNumber;
        _modificationTime = modificationTime;
        _userName = userName;
        _comment = comment;
        _action = action;
    }

    public int getVersionNumber() {
        return _versionNumber;
    }

    public Date getModificationTime() {
        return _modificationTime;
    }

    public String getUserName() {
        return _userName;
    }

    /**
     * @return the check-in comment, "" when there is none
     */
    public String getComment() {
        return _comment;
    }

    /**
     * @return what VSS did in this version, e.g. "Created" or "Checked in $/proj"
     */
    public String getAction() {
        return _action;
    }
}
