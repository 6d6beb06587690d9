/*
 * Opens the merge dialog for the first selected file of a shared project, merging in the latest
 * VSS version fetched into a temporary folder by getLatest.
 */
package org.telnerex.ui.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.telnerex.Policy;
import org.telnerex.ui.UIUtils;

/**
 * Merges the latest version in VSS into the selected local file, in the merge dialog.
 */
public class MergeAction extends VSSAction {
    public void run(IAction action) {
        for (IResource resource : getSelectedResources()) {
            // Folders are skipped, and the loop returns after the first file, so any further
            // selected files are ignored.
            if (resource instanceof IFile) {
                try {
                    UIUtils.openMergeDialog((IFile) resource, getLatest((IFile) resource), getShell());
                }
                catch (CoreException e) {
                    UIUtils.openError(getShell(), Policy.bind("merge.menu"), null, e);
                }
                return;
            }
        }
    }
}
