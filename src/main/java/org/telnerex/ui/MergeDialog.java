/*
 * Shows a compare input in a resizable, maximizable modal dialog. Building the dialog area runs
 * the input to compute the diff and then places its viewer. OK first saves what was merged and
 * closes only when the save succeeds.
 */
package org.telnerex.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.telnerex.Policy;
import org.telnerex.core.compare.CompareInput;

/**
 * A modal dialog that shows a compare input; OK saves what was merged into the local file.
 */
public class MergeDialog extends Dialog {
    private final CompareInput _input;

    /**
     * @return the dialog's return code, OK or CANCEL
     */
    public static int openDialog(Shell shell, CompareInput input) {
        // Blocks until the dialog closes, because the dialog is modal.
        return new MergeDialog(shell, input).open();
    }

    protected MergeDialog(Shell shell, CompareInput input) {
        super(shell);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
        _input = input;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(_input.getTitle());
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        try {
            // Running the input computes its diff through prepareInput; createContents below shows
            // the result. A failure shows an error, and the dialog still opens.
            _input.run(new NullProgressMonitor());
        }
        catch (InvocationTargetException e) {
            UIUtils.openError(getParentShell(), Policy.bind("merge.title"), null, e);
        }
        catch (InterruptedException e) {
            // cancelled: the viewer stays empty
        }
        _input.createContents(composite).setLayoutData(new GridData(GridData.FILL_BOTH));
        return composite;
    }

    protected Point getInitialSize() {
        // A fixed starting size of 900 by 600 pixels gives the two panes room; the shell can be
        // resized from there.
        return new Point(900, 600);
    }

    protected void okPressed() {
        try {
            _input.saveChanges(new NullProgressMonitor());
        }
        catch (CoreException e) {
            UIUtils.openError(getShell(), Policy.bind("merge.title"), null, e);
            // The dialog stays open on a failed save, so the merged text is not lost and OK can be
            // tried again.
            return;
        }
        super.okPressed();
    }
}
