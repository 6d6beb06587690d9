/*
 * Polls VSS for the latest version of each file under every shared project's mappings, and reports
 * to one listener what changed since the previous look. A background Job chains itself: each run
 * calls update and then start, and start reads the preferences again to schedule the next look or
 * to stop. The last seen versions live in a static map keyed by project; update, which is
 * synchronized, replaces a project's entry after a successful look. Removed files and new files
 * with no local resource are mapped back to file handles through the project's mapping manager.
 */
package org.telnerex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.TeamException;
import org.telnerex.TelneRex;
import org.telnerex.core.mapping.ResourceMapping;
import org.telnerex.core.mapping.ResourceMappingManager;

/**
 * Tells its listener what changed in VSS. The status updater looks at the mapped VSS projects of
 * the shared projects every statusUpdaterIntervall minutes while useStatusUpdater is set, and
 * reports the files added, updated (given a new version) or removed since its last look.
 */
public class VSSResourceChangeTracker {
    public interface VSSResourceChangeListener {
        /**
         * @param entries the ResourceChangeEntries of one look
         */
        void resourcesChanged(Collection entries);
    }

    /**
     * Only one listener at a time: register replaces any earlier one.
     */
    private static VSSResourceChangeListener _listener;

    /** the latest version of each file at the last look, by project and VSS path */
    private static final Map<IProject, Map<String, Integer>> _versions = new HashMap<IProject, Map<String, Integer>>();

    /**
     * After each look it reschedules itself through start, so turning useStatusUpdater off ends
     * the chain after the current run.
     */
    private static final Job STATUS_UPDATER = new Job("VSS status update") {
        protected IStatus run(IProgressMonitor monitor) {
            update();
            start();
            return Status.OK_STATUS;
        }
    };

    public static void register(VSSResourceChangeListener listener) {
        _listener = listener;
    }

    public static void deregister() {
        _listener = null;
    }

    /**
     * Schedules the next look of the status updater as the preferences say, or stops it. The
     * first look, which only takes note, comes at once.
     */
    public static void start() {
        IPreferenceStore store = TelneRex.getInstance().getPreferenceStore();
        // Cancelling first drops any pending look, so the new delay counts from now.
        STATUS_UPDATER.cancel();
        if (store.getBoolean("useStatusUpdater")) {
            // The default interval of 10 gives 600000 ms; the first look waits 0.
            STATUS_UPDATER.schedule(_versions.isEmpty() ? 0 : store.getInt("statusUpdaterIntervall") * 60000L);
        }
    }

    /**
     * Looks at VSS once and reports the changes since the last look. The first look of a project
     * only takes note; a project whose look fails is left for the next one.
     */
    public static synchronized void update() {
        List<ResourceChangeEntry> entries = new ArrayList<ResourceChangeEntry>();
        Date now = new Date();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            TelneRexProvider provider = TelneRexProvider.getProvider((IResource) project);
            if (provider == null) {
                continue;
            }
            // Versions from all of the project's mappings are merged; a path seen under two
            // mappings keeps the value read last.
            Map<String, Integer> versions = new HashMap<String, Integer>();
            try {
                for (ResourceMapping mapping : ResourceMappingManager.getMappings(project)) {
                    versions.putAll(provider.getClient().versions(mapping.getVSSPath()));
                }
            }
            catch (TeamException e) {
                TelneRex.log(e);
                // The old map is kept, so the next successful look is compared with the last look
                // that worked.
                continue;
            }
            // put returns the previous look; when it is null this is the project's first look,
            // which only records versions.
            Map<String, Integer> last = _versions.put(project, versions);
            if (last == null) {
                continue;
            }
            for (Map.Entry<String, Integer> file : versions.entrySet()) {
                Integer before = last.get(file.getKey());
                // E.g. a file at version 3 before and 4 now is UPDATED, a path with no earlier
                // entry is ADDED; a lower version is not reported.
                if (before == null || before.intValue() < file.getValue().intValue()) {
                    add(entries, before == null ? ResourceChangeEntry.ADDED : ResourceChangeEntry.UPDATED, provider, file.getKey(), now);
                }
            }
            for (String path : last.keySet()) {
                if (!versions.containsKey(path)) {
                    add(entries, ResourceChangeEntry.REMOVED, provider, path, now);
                }
            }
        }
        // Nothing is sent when nothing changed. When the job runs the look, the listener is called
        // on the job's thread, not the UI thread.
        if (!entries.isEmpty() && _listener != null) {
            _listener.resourcesChanged(entries);
        }
    }

    /**
     * Adds an entry for the local file at the VSS path, when its folder is in the project.
     */
    private static void add(List<ResourceChangeEntry> entries, int kind, TelneRexProvider provider, String vssPath, Date now) {
        // A file that does not exist locally gives null here, and a handle is then built from its
        // folder instead.
        IResource resource = provider.getMappingManager().getResource(vssPath);
        if (resource == null) {
            IResource folder = provider.getMappingManager().getResource(vssPath.substring(0, vssPath.lastIndexOf('/')));
            if (folder instanceof IContainer) {
                // For "$/proj/src/New.java" the folder comes from "$/proj/src" and the handle is
                // its "New.java", which need not exist.
                resource = ((IContainer) folder).getFile(new Path(vssPath.substring(vssPath.lastIndexOf('/') + 1)));
            }
        }
        if (resource != null) {
            entries.add(new ResourceChangeEntry(kind, resource, now));
        }
    }
}
