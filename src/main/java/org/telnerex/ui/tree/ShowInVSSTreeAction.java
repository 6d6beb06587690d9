/*
 * Opens or activates the VSS Tree view from a context menu and points it at the first selected
 * element. The workbench first hands this action the part through setActivePart and the element
 * through selectionChanged, and run then uses both.
 */
package org.telnerex.ui.tree;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.telnerex.Policy;
import org.telnerex.ui.UIUtils;

/**
 * "Show in VSS Tree" on a shared project: opens the VSS Tree view on it.
 */
public class ShowInVSSTreeAction implements IObjectActionDelegate {
    private IWorkbenchPart _part;
    private IResource _resource;

    public void setActivePart(IAction action, IWorkbenchPart part) {
        // The part is kept for its site, which supplies both the page for showView and the shell
        // for errors.
        _part = part;
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Only the first element counts. A non-structured selection, or an element that is not a
        // resource, leaves null.
        _resource = selection instanceof IStructuredSelection
                ? Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class) : null;
    }

    public void run(IAction action) {
        // showView opens the view or brings it forward, and the returned part is cast to
        // VSSTreeView before it is shown the resource.
        try {
            ((VSSTreeView) _part.getSite().getPage().showView(VSSTreeView.VSS_TREE_VIEW)).showResource(_resource);
        }
        catch (PartInitException e) {
            UIUtils.openError(_part.getSite().getShell(), Policy.bind("error.general"), null, e);
        }
    }
}
