/*
 * Wraps work that changes a project's files on disk into a workspace operation. A subclass puts
 * that work in exec, and execute runs it and then refreshes the whole project tree, so the
 * workspace sees every file the work added, changed or removed.
 */
package org.telnerex.core;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Runs exec with the project locked (with what refreshing it needs), then brings the workspace in step with what VSS wrote into
 * the project's folders.
 */
public abstract class WorkspaceSyncModifyOperation extends WorkspaceModifyOperation {
    private final IProject _project;

    public WorkspaceSyncModifyOperation(IProject project) {
        // The project's refresh rule is the scheduling rule, so the refreshLocal that follows exec
        // runs under the rule the operation already holds.
        super(project.getWorkspace().getRuleFactory().refreshRule(project));
        _project = project;
    }

    /**
     * Final, so a subclass cannot run its work without the refresh that follows it.
     */
    @Override
    protected final void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException,
            InterruptedException {
        exec(monitor);
        _project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }

    public abstract void exec(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
