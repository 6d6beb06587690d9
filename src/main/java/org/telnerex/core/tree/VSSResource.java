package org.telnerex.core.tree;

/**
 * A project (folder) or a file in VSS.
 */
public class VSSResource {
    private final String _vssPath;
    private final boolean _project;

    public VSSResource(String vssPath, boolean project) {
        _vssPath = vssPath;
        _project = project;
    }

    public String getVSSPath() {
        return _vssPath;
    }

    public boolean isProject() {
        return _project;
    }

    public String getName() {
        return _vssPath.equals("$/") ? _vssPath : _vssPath.substring(_vssPath.lastIndexOf('/') + 1);
    }
}
