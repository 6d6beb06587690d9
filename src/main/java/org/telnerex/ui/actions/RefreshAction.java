/*
 * Refreshes every selected shared resource in the workspace to full depth and then reloads the
 * Check Outs view.
 */
package org.telnerex.ui.actions;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.telnerex.Policy;
import org.telnerex.ui.UIUtils;

/**
 * Reads the VSS state of the selected resources again: the workspace and the Check Outs view.
 */
public class RefreshAction extends VSSAction {
    public void run(IAction action) {
        try {
            for (IResource resource : getSelectedResources()) {
                // A CoreException stops the loop at that resource, and later resources are not
                // refreshed.
                resource.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
        }
        catch (CoreException e) {
            UIUtils.openError(getShell(), Policy.bind("refresh.menu"), null, e);
        }
        // Runs even after an error, so the view is reloaded in any case.
        refreshCheckOutView();
    }
}
