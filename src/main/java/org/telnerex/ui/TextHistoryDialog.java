/*
 * A modal dialog that asks for one line of text in an editable combo, with earlier entries offered
 * from a named dialog-settings history. The area is built through protected hooks: message, combo,
 * error label. A subclass can replace or extend any one of them. Each edit revalidates and enables
 * or disables OK. OK stores the raw text for getValue and puts it on top of the history when the
 * dialog has one.
 */
package org.telnerex.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a text in an editable combo that offers the texts entered before. OK puts the text on
 * top of the history (when the dialog has one) and keeps it for getValue.
 */
public class TextHistoryDialog extends Dialog {
    /**
     * Protected so subclasses can read or fill the combo from their own hooks.
     */
    protected Combo _textCombo;
    private final String _title;
    private final Image _titleImage;
    private final String _message;
    private final String _initialValue;
    private final String _historyName;
    private Label _errorLabel;
    private String _value;

    /**
     * @param historyName the dialog settings entry of the history, null for none
     */
    public TextHistoryDialog(Shell parentShell, String title, Image titleImage, String message, String initialValue,
            String historyName) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        _title = title;
        _titleImage = titleImage;
        _message = message;
        _initialValue = initialValue;
        _historyName = historyName;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(_title);
        shell.setImage(_titleImage);
    }

    protected Control createDialogArea(Composite parent) {
        // The hooks receive both the outer parent and the area composite; the default ones add
        // their widgets only to the composite.
        Composite composite = (Composite) super.createDialogArea(parent);
        addMainDialogArea(parent, composite);
        return composite;
    }

    protected void addMainDialogArea(Composite parent, Composite composite) {
        addMessage(parent, composite);
        _textCombo = createEditableCombo(composite);
        addErrorLabel(parent, composite);
    }

    protected void addMessage(Composite parent, Composite composite) {
        if (_message != null) {
            Label label = new Label(composite, SWT.WRAP);
            label.setText(_message);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            // The width hint gives the wrapping label the standard minimum message width; without
            // a hint a wrapping label would not wrap.
            data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
        }
    }

    /**
     * The combo starts with the initial value and lists the history; each change validates.
     */
    protected Combo createEditableCombo(Composite parent) {
        Combo combo = new Combo(parent, SWT.DROP_DOWN);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // With a null history name no history is read and the list stays empty.
        String[] history = _historyName == null ? null : UIUtils.getDialogSettings().getArray(_historyName);
        if (history != null) {
            combo.setItems(history);
        }
        combo.setText(_initialValue == null ? "" : _initialValue);
        // The listener is added after setText, so the initial text does not call validateInput
        // while the OK button, which the button bar creates after this area, does not exist yet.
        combo.addModifyListener(e -> validateInput());
        return combo;
    }

    protected void addErrorLabel(Composite parent, Composite composite) {
        _errorLabel = new Label(composite, SWT.NONE);
        _errorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * OK is enabled while a text is entered.
     */
    protected void validateInput() {
        // Whitespace alone counts as no text.
        boolean valid = _textCombo.getText().trim().length() > 0;
        _errorLabel.setText(valid ? "" : "Enter a text.");
        getButton(IDialogConstants.OK_ID).setEnabled(valid);
    }

    protected void okPressed() {
        // The value is kept untrimmed; the history gets it only when it is not empty.
        _value = _textCombo.getText();
        if (_historyName != null && _value.length() > 0) {
            // Saved only on OK, so cancelled entries never reach the history.
            UIUtils.addToHistoryAndSave(_historyName, _value);
        }
        super.okPressed();
    }

    /**
     * @return the text entered, null until OK was pressed
     */
    public String getValue() {
        return _value;
    }
}
