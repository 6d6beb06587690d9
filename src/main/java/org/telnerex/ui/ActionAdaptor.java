/*
 * Lets a view's own menu reuse an action delegate written for the resource context menu. It passes
 * this action as the IAction, so the delegate can enable or disable the menu entry, and it
 * forwards selection changes and runs to the delegate.
 */
package org.telnerex.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IActionDelegate;

/**
 * An action of a view's menu that hands the selection and run to an action delegate, the same
 * one the resource context menu uses.
 */
public class ActionAdaptor extends Action {
    private final IActionDelegate _delegate;

    public ActionAdaptor(IActionDelegate delegate, String label) {
        super(label);
        _delegate = delegate;
    }

    public ActionAdaptor(IActionDelegate delegate, String label, ImageDescriptor image) {
        this(delegate, label);
        setImageDescriptor(image);
    }

    public ActionAdaptor(IActionDelegate delegate, String label, String actionDefinitionId) {
        this(delegate, label);
        setActionDefinitionId(actionDefinitionId);
    }

    public void selectionChanged(ISelection selection) {
        // The delegate learns the selection only through this call, so the view must forward each
        // selection before run is invoked.
        _delegate.selectionChanged(this, selection);
    }

    public void run() {
        _delegate.run(this);
    }
}
