/*
 * Holds the shared base of the VSS resource actions. It tracks the current structured selection
 * and reduces it to resources of shared projects. It asks VSS which of them are checked out to the
 * configured user, fetches the latest version of a file, and runs ss commands grouped by project.
 * After running commands it refreshes the Check Outs view. Subclasses call getSelectedResources or
 * getCheckedOutFiles first and then run, which depends on the files belonging to shared projects.
 */
package org.telnerex.ui.actions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.telnerex.TelneRex;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.WorkspaceSyncModifyOperation;
import org.telnerex.ui.UIUtils;
import org.telnerex.ui.view.CheckOutView;

/**
 * What the VSS actions on selected resources share. They stand in the resource context menu and,
 * through ActionAdaptor, in the views. A folder means the files below it when the preference
 * assumeRecursiveOperation is set, else the files in it.
 */
public abstract class VSSAction implements IObjectActionDelegate {
    /**
     * Must match the view id used by refreshCheckOutView's findView lookup.
     */
    public static final String CHECK_OUT_VIEW = "org.telnerex.ui.view.CheckOutView";

    /**
     * Starts as the empty selection, so the actions see no resources before the first
     * selectionChanged call.
     */
    private IStructuredSelection _selection = StructuredSelection.EMPTY;

    public void setActivePart(IAction action, IWorkbenchPart part) {
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Other selection kinds are ignored, and the previous structured selection stays in
        // effect.
        if (selection instanceof IStructuredSelection) {
            _selection = (IStructuredSelection) selection;
        }
    }

    protected Shell getShell() {
        return TelneRex.getInstance().getShell();
    }

    /**
     * @return the selected resources of shared projects
     */
    protected List<IResource> getSelectedResources() {
        List<IResource> resources = new ArrayList<IResource>();
        for (Object element : _selection.toList()) {
            IResource resource = Adapters.adapt(element, IResource.class);
            // Elements that do not adapt to a resource, or that belong to a project without a
            // TelneRexProvider, are dropped.
            if (resource != null && TelneRexProvider.getProvider(resource) != null) {
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * @return the selected files that are checked out to the current user, and those of the
     *         selected folders; null after showing why VSS could not tell
     */
    protected List<IFile> getCheckedOutFiles(String title) {
        try {
            return getCheckedOutFiles();
        }
        catch (TeamException e) {
            UIUtils.openError(getShell(), title, null, e);
            return null;
        }
    }

    private List<IFile> getCheckedOutFiles() throws TeamException {
        // The preference is passed straight to status: true reports check-outs at any depth below
        // a folder, false only those directly in it.
        boolean recursive = TelneRex.getInstance().getPreferenceStore().getBoolean("assumeRecursiveOperation");
        // The LinkedHashSet drops a file reported twice, e.g. when both it and its folder are
        // selected, and it keeps the order in which files were first found.
        Set<IFile> files = new LinkedHashSet<IFile>();
        for (IResource resource : getSelectedResources()) {
            TelneRexProvider provider = TelneRexProvider.getProvider(resource);
            String vssPath = provider.getMappingManager().getVSSPath(resource);
            // Resources with no VSS mapping are skipped rather than failing the whole lookup.
            if (vssPath == null) {
                continue;
            }
            for (String[] checkOut : provider.getClient().status(vssPath, recursive)) {
                IResource local = provider.getMappingManager().getResource(checkOut[0]);
                // The first element of each status entry is mapped back to a workspace resource.
                // The second is compared with the configured user name, ignoring case. Folders and
                // unmapped paths are dropped.
                if (local instanceof IFile && checkOut[1].equalsIgnoreCase(provider.getConfiguration().getUsername())) {
                    files.add((IFile) local);
                }
            }
        }
        return new ArrayList<IFile>(files);
    }

    /**
     * Gets the latest version of a file from VSS into a temporary folder.
     */
    protected static File getLatest(IFile file) throws TeamException {
        TelneRexProvider provider = TelneRexProvider.getProvider(file);
        try {
            // Each call creates a new temporary directory with the prefix "telnerex" and lets the
            // client write the file there.
            return provider.getClient().get(provider.getMappingManager().getVSSPath(file), 0,
                    Files.createTempDirectory("telnerex").toFile());
        }
        catch (IOException e) {
            // The IOException from creating the directory is wrapped in an ERROR status so callers
            // handle just TeamException.
            throw new TeamException(new Status(IStatus.ERROR, TelneRex.ID, 0, e.getMessage(), e));
        }
    }

    /**
     * Runs an ss command on the files, project by project, brings the workspace in step and
     * refreshes the Check Outs view. A failure is shown.
     */
    protected void run(final String command, List<IFile> files, final String... options) {
        // The files are grouped by project in order of first appearance, so each project's
        // provider gets one call with all of its files.
        Map<IProject, List<IFile>> byProject = new LinkedHashMap<IProject, List<IFile>>();
        for (IFile file : files) {
            byProject.computeIfAbsent(file.getProject(), project -> new ArrayList<IFile>()).add(file);
        }
        for (final Map.Entry<IProject, List<IFile>> project : byProject.entrySet()) {
            // Runs one workspace operation per project. The project is passed to
            // WorkspaceSyncModifyOperation, and UIUtils.run shows any failure.
            UIUtils.run(new WorkspaceSyncModifyOperation(project.getKey()) {
                public void exec(IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                        TelneRexProvider.getProvider((IResource) project.getKey()).run(command, project.getValue(), options);
                    }
                    catch (TeamException e) {
                        // The TeamException is wrapped as InvocationTargetException, the only
                        // checked exception exec may throw.
                        throw new InvocationTargetException(e);
                    }
                }
            }, getShell());
        }
        // The view is refreshed once, after all projects have been processed, even if some of them
        // failed.
        refreshCheckOutView();
    }

    protected static void refreshCheckOutView() {
        IWorkbenchWindow window = TelneRex.getInstance().getWorkbench().getActiveWorkbenchWindow();
        // Each link may be null, for example when there is no active window or page; then nothing
        // is refreshed.
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        IViewPart view = page == null ? null : page.findView(CHECK_OUT_VIEW);
        if (view instanceof CheckOutView) {
            ((CheckOutView) view).getCheckoutProvider().refresh();
        }
    }
}
