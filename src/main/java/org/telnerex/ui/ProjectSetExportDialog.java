/*
 * Asks whether to export user name and password and which label to export, offering earlier labels
 * from the "knownLabels" history in an editable combo. okPressed copies both choices into fields,
 * and the getters return them after the dialog closes.
 */
package org.telnerex.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProjectSetExportDialog extends TextHistoryDialog {
    private boolean _exportUserName;
    private String _exportLabel;
    private Button _userNameButton;

    public String getExportLabel() {
        return _exportLabel;
    }

    public boolean isExportUserName() {
        return _exportUserName;
    }

    public ProjectSetExportDialog(Shell parentShell, String title, String message) {
        super(parentShell, title, null, message, "", "knownLabels");
    }

    /**
     * Lays out two label-and-control rows in a two-column grid about 300 dialog units wide,
     * between the message and the error label.
     */
    @Override
	protected void addMainDialogArea(Composite parent, Composite composite) {
        addMessage(parent, composite);
        Composite composite2 = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        composite2.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = convertHorizontalDLUsToPixels(300);
        composite2.setLayoutData(data);
        new Label(composite2, SWT.NONE).setText("Export Username/Password: ");
        _userNameButton = new Button(composite2, SWT.CHECK);
        new Label(composite2, SWT.NONE).setText("Export Label: ");
        _textCombo = createEditableCombo(composite2);

        addErrorLabel(parent, composite);
    }

    @Override
	protected void validateInput() {
        // OK is always enabled, so any label text, including an empty one, is accepted.
        getButton(IDialogConstants.OK_ID).setEnabled(true);
    }

    @Override
	protected void okPressed() {
        // The checkbox and the label are read before delegating, so their values remain available
        // to callers after the dialog is closed.
        _exportUserName = _userNameButton.getSelection();
        _exportLabel = _textCombo.getText();
        super.okPressed();
    }

    @Override
	protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Called after super because the OK button exists only once the base class has created the
        // buttons.
        validateInput();
    }
}
