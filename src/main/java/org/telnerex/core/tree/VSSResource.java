/*
 * A node in the VSS tree, identified only by its path, with a flag telling projects from files.
 * Parents and children are derived from the path text alone, with "$/" as the root.
 */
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
        // "$/a/b" gives "b". The root keeps "$/" as its name because its last slash ends the
        // string.
        return _vssPath.equals("$/") ? _vssPath : _vssPath.substring(_vssPath.lastIndexOf('/') + 1);
    }

    /**
     * @return the project that holds this one, null for the root "$/"
     */
    public VSSResource getParent() {
        if (_vssPath.equals("$/")) {
            return null;
        }
        int slash = _vssPath.lastIndexOf('/');
        // "$/a/b" has its last slash at 3, giving "$/a". "$/a" has it at 1, so the parent is the
        // root "$/". A parent is always a project.
        return new VSSResource(slash > 1 ? _vssPath.substring(0, slash) : "$/", true);
    }

    /**
     * @return the entry of a project's listing, "$name" for a project, "name" for a file
     */
    public VSSResource getChild(String entry) {
        boolean project = entry.startsWith("$");
        String name = project ? entry.substring(1) : entry;
        // "$src" under "$/" gives the project "$/src", and "x.txt" under "$/a" gives the file
        // "$/a/x.txt".
        return new VSSResource(_vssPath.endsWith("/") ? _vssPath + name : _vssPath + "/" + name, project);
    }

    public boolean equals(Object o) {
        // Equality and hash use the path only, so a project and a file with the same path count as
        // equal.
        return o instanceof VSSResource && ((VSSResource) o)._vssPath.equals(_vssPath);
    }

    public int hashCode() {
        return _vssPath.hashCode();
    }
}
