/*
 * Team repository provider for projects shared with VSS; it turns the project's persistent
 * properties into a configuration and a VSSClient. Every getter builds a new object
 * (configuration, client, mapping manager, state), so nothing is cached and stored changes show at
 * the next call. Writes go through storeConfiguration and storeMappings, which turn CoreException
 * into TeamException. run groups files by local folder before handing them to the client, because
 * ss picks up local files from the folder it runs in.
 */
package org.telnerex.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.telnerex.TelneRex;
import org.telnerex.core.mapping.ResourceMappingManager;
import org.telnerex.ui.VSSProjectSetCapability;

/**
 * The team repository provider of projects shared with VSS. A project's configuration
 * (vssDataDir, username, password, vssProject) and mappings are kept as persistent properties of
 * the project.
 */
public class TelneRexProvider extends RepositoryProvider {
    public static final String ID = "org.telnerex.core.TelneRexProvider";

    /**
     * @return the provider of the resource's project when it is shared with VSS, else null
     */
    public static TelneRexProvider getProvider(IResource resource) {
        // RepositoryProvider.getProvider gives null unless the project is mapped to this
        // provider's ID.
        return resource == null ? null : (TelneRexProvider) RepositoryProvider.getProvider(resource.getProject(), ID);
    }

    public String getID() {
        return ID;
    }

    /**
     * Sharing and unsharing change nothing here; the configuration is written separately through
     * storeConfiguration.
     */
    public void configureProject() {
    }

    public void deconfigure() {
    }

    private static QualifiedName key(String name) {
        // Properties are keyed under the plug-in id, e.g. ("org.telnerex", "vssDataDir").
        return new QualifiedName(TelneRex.ID, name);
    }

    /**
     * @return a configuration value, e.g. "vssDataDir"; null when none is stored
     */
    public String getConfigurationValue(String name) {
        try {
            return getProject().getPersistentProperty(key(name));
        }
        catch (CoreException e) {
            // The failure is logged and the caller sees null, just as for a value never stored.
            TelneRex.log(e.getStatus().getSeverity(), e.getMessage(), e);
            return null;
        }
    }

    public RepositoryConfiguration getConfiguration() {
        // Three property reads on each call, so a configuration stored moments ago is already
        // seen.
        return new RepositoryConfiguration(getConfigurationValue("vssDataDir"), getConfigurationValue("username"),
                getConfigurationValue("password"));
    }

    public VSSClient getClient() {
        // The client holds only the configuration, so creating one per call keeps no connection or
        // state.
        return new VSSClient(getConfiguration());
    }

    public void storeConfiguration(IProject project, Map configuration) throws TeamException {
        try {
            for (Iterator i = configuration.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                // The raw Map must hold String keys and String values; any other type fails here
                // with ClassCastException.
                project.setPersistentProperty(key((String) entry.getKey()), (String) entry.getValue());
            }
        }
        catch (CoreException e) {
            // The first failing property stops the loop; the properties stored before it stay
            // stored.
            throw TeamException.asTeamException(e);
        }
    }

    public void storeMappings(IProject project, Collection mappings) throws TeamException {
        try {
            ResourceMappingManager.storeMappings(project, mappings);
        }
        catch (CoreException e) {
            throw TeamException.asTeamException(e);
        }
    }

    /**
     * Runs an ss command, e.g. "Checkin", on files, once for each local folder, in that folder:
     * ss takes the local files from the folder it runs in.
     */
    public void run(String command, Collection<IFile> files, String... options) throws TeamException {
        // LinkedHashMap keeps the folders in the order they were first met; files a/X, b/Y and a/Z
        // make two runs, a with [X, Z] and then b with [Y].
        Map<File, List<String>> byFolder = new LinkedHashMap<File, List<String>>();
        for (IFile file : files) {
            byFolder.computeIfAbsent(file.getLocation().toFile().getParentFile(), folder -> new ArrayList<String>())
                    .add(getMappingManager().getVSSPath(file));
        }
        for (Map.Entry<File, List<String>> folder : byFolder.entrySet()) {
            // The client may split each folder's list into several ss calls; a failing folder
            // throws and skips the folders after it.
            getClient().run(folder.getKey(), command, folder.getValue(), options);
        }
    }

    public ResourceMappingManager getMappingManager() {
        return new ResourceMappingManager(getProject());
    }

    public ResourceState getState(IResource resource) {
        // Each call gives a new state whose caches start empty.
        return new ResourceState(this, resource);
    }

    /**
     * @return where the project is in VSS, e.g. "$/proj"
     */
    public String getDecorationProjectLocation() {
        return getMappingManager().getVSSPath(getProject());
    }

    /**
     * The provider's type (plugin.xml typeClass); Team Project Set export asks it for the project
     * set capability.
     */
    public static class Type extends RepositoryProviderType {
        /**
         * A new capability on each call.
         */
        public ProjectSetCapability getProjectSetCapability() {
            return new VSSProjectSetCapability();
        }
    }
}
