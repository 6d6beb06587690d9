/*
 * Finds, for a resource, the mapping with the deepest folder that holds it, and uses that mapping
 * to give its VSS path. The reverse lookup finds the deepest VSS project that holds a path and
 * gives the workspace resource. Both directions reread the mappings from the project property on
 * every call, so changes made through storeMappings show at once. A path holding a tab or a
 * newline would not survive this line format.
 */
package org.telnerex.core.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.telnerex.TelneRex;

/**
 * Translates between the resources of a project and VSS paths through the project's mappings,
 * which are kept as a persistent property of the project, one "local path TAB VSS path" a line.
 */
public class ResourceMappingManager {
    private static final QualifiedName MAPPINGS = new QualifiedName(TelneRex.ID, "mappings");

    private final IProject _project;

    public ResourceMappingManager(IProject project) {
        _project = project;
    }

    public static Collection<ResourceMapping> getMappings(IProject project) {
        List<ResourceMapping> mappings = new ArrayList<ResourceMapping>();
        try {
            String text = project.getPersistentProperty(MAPPINGS);
            // split drops trailing empty strings, so the final newline written by storeMappings
            // adds no line. Lines without exactly two tab-separated fields are skipped.
            for (String line : text == null ? new String[0] : text.split("\n")) {
                String[] paths = line.split("\t");
                if (paths.length == 2) {
                    mappings.add(new ResourceMapping(paths[0], paths[1]));
                }
            }
        }
        catch (CoreException e) {
            // On a read failure the error is logged and the mappings parsed so far, usually none,
            // are returned.
            TelneRex.log(e.getStatus().getSeverity(), e.getMessage(), e);
        }
        return mappings;
    }

    public static void storeMappings(IProject project, Collection mappings) throws CoreException {
        StringBuilder text = new StringBuilder();
        for (Iterator i = mappings.iterator(); i.hasNext();) {
            ResourceMapping mapping = (ResourceMapping) i.next();
            // Every line ends with a newline, so an empty collection stores "" and reads back as
            // no mappings.
            text.append(mapping.getLocalPath()).append('\t').append(mapping.getVSSPath()).append('\n');
        }
        project.setPersistentProperty(MAPPINGS, text.toString());
    }

    /**
     * @return the mapping whose folder is the resource or holds it, the deepest one
     */
    private ResourceMapping getMapping(IResource resource) {
        String path = resource.getProjectRelativePath().toString();
        ResourceMapping found = null;
        for (ResourceMapping mapping : getMappings(_project)) {
            String local = mapping.getLocal();
            // With mappings "/" and "/src", the resource "src/a/B.java" matches both, and "src"
            // wins as the longer one. "srcx/A" does not match "src" because the prefix test
            // includes the slash. On a tie in length the first mapping read is kept.
            if ((local.length() == 0 || path.equals(local) || path.startsWith(local + "/"))
                    && (found == null || local.length() > found.getLocal().length())) {
                found = mapping;
            }
        }
        return found;
    }

    /**
     * @return the mapped folder that is the resource or holds it, null when none
     */
    public IResource getMappedParent(IResource resource) {
        ResourceMapping mapping = getMapping(resource);
        if (mapping == null) {
            return null;
        }
        // findMember returns null when the mapped folder does not exist in the project.
        return mapping.getLocal().length() == 0 ? _project : _project.findMember(mapping.getLocal());
    }

    /**
     * @return the VSS path of the resource, null when it is not mapped
     */
    public String getVSSPath(IResource resource) {
        ResourceMapping mapping = getMapping(resource);
        if (mapping == null) {
            return null;
        }
        // The remainder after the mapped folder: for "src/a/B.java" under "src" it is "/a/B.java".
        // Under the project mapping "" it is the whole relative path.
        String rest = resource.getProjectRelativePath().toString().substring(mapping.getLocal().length());
        // Continuing the example, with VSS project "$/P/S" the result is "$/P/S/a/B.java". The
        // mapped folder itself gives "$/P/S".
        return ResourceMapping.join(mapping.getVSSProject(), rest.startsWith("/") ? rest.substring(1) : rest);
    }

    /**
     * @return the local resource at the VSS path, null when no mapping holds it or it is not in the
     *         project
     */
    public IResource getResource(String vssPath) {
        ResourceMapping found = null;
        for (ResourceMapping mapping : getMappings(_project)) {
            String project = mapping.getVSSProject();
            // The root "$/" already ends with a slash; any other project needs one added so that
            // "$/PS" is not taken to lie inside "$/P". The longest matching VSS project wins.
            if ((vssPath.equals(project) || vssPath.startsWith(project.endsWith("/") ? project : project + "/"))
                    && (found == null || project.length() > found.getVSSProject().length())) {
                found = mapping;
            }
        }
        if (found == null) {
            return null;
        }
        // For "$/P/S/a" under "$/P/S" the remainder is "a". Joined with local "src" that gives
        // "src/a"; under the root "$/" the substring already starts past the slash.
        String rest = vssPath.substring(found.getVSSProject().length()).replaceFirst("^/", "");
        String path = ResourceMapping.join(found.getLocal(), rest);
        return path.length() == 0 ? _project : _project.findMember(path);
    }
}
