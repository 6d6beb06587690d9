/*
 * Shows a modal dialog whose VSSTree lists only VSS projects, starting from the root "$/" of the
 * database that the given configuration names. A path given through setSelection before the dialog
 * opens is preselected. Pressing OK replaces it with the highlighted project, or keeps it when
 * nothing is highlighted, and getSelection then returns that path.
 */
package org.telnerex.ui.tree;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.VSSClient;
import org.telnerex.core.tree.VSSResource;

/**
 * Lets the user pick a VSS project of the database that the configuration names.
 */
public class VSSFolderSelectionDialog extends Dialog {
    private final RepositoryConfiguration _configuration;
    /**
     * false hides files, so only projects can be picked.
     */
    private final VSSTree _tree = new VSSTree(false);
    /**
     * Holds the preset path before the dialog opens and the chosen path after OK.
     */
    private String _selection;

    /**
     * @param project the project the folder is for; it need not be shared yet
     */
    public VSSFolderSelectionDialog(Shell shell, IProject project, RepositoryConfiguration configuration) {
        super(shell);
        _configuration = configuration;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Choose VSS Project");
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // The tree is created inside the standard dialog area before its size hints and input are
        // set.
        _tree.createContents(composite);
        GridData data = new GridData(GridData.FILL_BOTH);
        // These hints give an initial size of about 50 characters by 20 lines, independent of the
        // tree's content.
        data.widthHint = convertWidthInCharsToPixels(50);
        data.heightHint = convertHeightInCharsToPixels(20);
        _tree.getTree().setLayoutData(data);
        // A new client is built from the configuration, so the project does not need to be shared.
        _tree.setInput(new VSSClient(_configuration), "$/");
        // Only a path starting with "$/" is preselected; the true argument asks the viewer to
        // reveal it.
        if (_selection != null && _selection.startsWith("$/")) {
            _tree.getTreeViewer().setSelection(new StructuredSelection(new VSSResource(_selection, true)), true);
        }
        return composite;
    }

    /**
     * @param path the VSS path selected when the dialog opens
     */
    public void setSelection(String path) {
        // Has an effect only before the dialog opens, because createDialogArea reads it just once.
        _selection = path;
    }

    /**
     * @return the chosen VSS path
     */
    public String getSelection() {
        return _selection;
    }

    protected void okPressed() {
        Object selected = ((IStructuredSelection) _tree.getTreeViewer().getSelection()).getFirstElement();
        // With nothing highlighted, the preset path stays as the result.
        if (selected != null) {
            _selection = ((VSSResource) selected).getVSSPath();
        }
        super.okPressed();
    }
}
