/*
 * Holds one pair made of a project folder path and a VSS project path. It also offers the
 * normalized forms and the path join that ResourceMappingManager uses to translate between the
 * two.
 */
package org.telnerex.core.mapping;

/**
 * Maps a folder of a project (its path in the project, "/" for the project itself) to a VSS
 * project.
 */
public class ResourceMapping {
    private final String _localPath;
    private final String _vssPath;

    public ResourceMapping(String localPath, String vssPath) {
        _localPath = localPath;
        _vssPath = vssPath;
    }

    public String getLocalPath() {
        return _localPath;
    }

    public String getVSSPath() {
        return _vssPath;
    }

    /**
     * @return the local path without slashes at its ends, "" for the project
     */
    String getLocal() {
        // Examples: "/" gives start 1 and end 1, so ""; "/src/" gives "src"; "src" stays "src"; ""
        // stays "".
        int start = _localPath.startsWith("/") ? 1 : 0;
        // The length check keeps the single "/" from being cut twice. Math.max guards the
        // substring against end falling before start.
        int end = _localPath.endsWith("/") && _localPath.length() > start ? _localPath.length() - 1 : _localPath.length();
        return _localPath.substring(start, Math.max(start, end));
    }

    /**
     * @return the VSS path without a slash at its end, "$/" for the root
     */
    String getVSSProject() {
        String path = _vssPath;
        // Stops at length 2, so "$/" keeps its slash. "$/a/b//" becomes "$/a/b".
        while (path.length() > 2 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Appends a relative path ("" for none) to a path, local or VSS.
     */
    static String join(String path, String rest) {
        if (rest.length() == 0) {
            return path;
        }
        // Examples: join("$/", "a") is "$/a", join("$/P", "a/B") is "$/P/a/B", and join("", "src")
        // is "src".
        return path.length() == 0 || path.endsWith("/") ? path + rest : path + "/" + rest;
    }

    public String toString() {
        return _localPath + " <-> " + _vssPath;
    }
}
