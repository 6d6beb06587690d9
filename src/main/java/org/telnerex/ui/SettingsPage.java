/*
 * Builds and validates the VSS settings fields: three combos with history (database folder, user
 * name, VSS project) and a password field. Each combo is filled from the values entered last, or
 * for an existing share from the provider's stored values. Any edit revalidates and reports the
 * error and the page's completeness to the host. saveWidgetValues remembers the entries, except
 * the password, for the next share, and getConfiguration returns all four values as a map.
 */
package org.telnerex.ui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.TelneRexProvider;

/**
 * The VSS settings of a project: database folder, user name, password and VSS project. A new
 * share starts from the values entered last; a shared project shows what it has stored.
 */
public class SettingsPage {
    /**
     * The index of each key is also the index of its combo and label, so 0 is the database folder,
     * 1 the user name and 2 the VSS project; browse and validate rely on these positions.
     */
    private static final String[] KEYS = { "vssDataDir", "username", "vssProject" };

    private final IProject _project;
    private final PageCallbackHandler _handler;
    private final boolean _newShare;
    /** vssDataDir, username, vssProject */
    private final Combo[] _combos = new Combo[KEYS.length];
    private Text _password;

    public SettingsPage(IProject project, PageCallbackHandler handler) {
        this(project, handler, true);
    }

    /**
     * @param newShare fill the fields from the values entered last, not from the project
     */
    public SettingsPage(IProject project, PageCallbackHandler handler, boolean newShare) {
        _project = project;
        _handler = handler;
        _newShare = newShare;
    }

    public Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Three columns: label, field, and either a Browse button or an empty label, so every row
        // fills the grid.
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        String[] labels = { "VSS database folder:", "User name:", "VSS project:" };
        TelneRexProvider provider = TelneRexProvider.getProvider((IResource) _project);
        for (int i = 0; i < KEYS.length; i++) {
            new Label(composite, SWT.NONE).setText(labels[i]);
            _combos[i] = new Combo(composite, SWT.DROP_DOWN);
            _combos[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            String[] history = UIUtils.getDialogSettings().getArray(KEYS[i]);
            if (history != null) {
                _combos[i].setItems(history);
            }
            // The newest history entry is the default for a new share.
            String value = history != null && history.length > 0 ? history[0] : null;
            if (!_newShare && provider != null) {
                // For a project already shared, the stored value replaces the history default,
                // even when the stored value is null and the field ends up empty.
                value = provider.getConfigurationValue(KEYS[i]);
            }
            _combos[i].setText(value == null ? "" : value);
            // The listener is added after setText, so filling the fields does not call validate
            // before combo 2 exists. validate reads combos 0 and 2.
            _combos[i].addModifyListener(e -> validate());
            // The user-name row gets no Browse button. Its third cell is filled with an empty
            // label, and the password row is inserted right after it with another empty label
            // closing the row.
            if (i == 1) {
                new Label(composite, SWT.NONE);
                new Label(composite, SWT.NONE).setText("Password:");
                _password = new Text(composite, SWT.BORDER | SWT.PASSWORD);
                _password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                // A new share always starts with an empty password; only an existing share shows
                // its stored one.
                String password = _newShare || provider == null ? null : provider.getConfigurationValue("password");
                _password.setText(password == null ? "" : password);
                new Label(composite, SWT.NONE);
            }
            else {
                // Copied into a final variable so the listener can pass the row index; only rows 0
                // and 2 reach this branch.
                final int field = i;
                Button browse = new Button(composite, SWT.PUSH);
                browse.setText("Browse...");
                browse.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        browse(field);
                    }
                });
            }
        }
        validate();
        return composite;
    }

    private void browse(int field) {
        String path;
        if (field == 0) {
            DirectoryDialog dialog = new DirectoryDialog(_handler.getShell());
            dialog.setFilterPath(_combos[0].getText());
            path = dialog.open();
        }
        else {
            // The VSS chooser starts at the project typed so far and reaches VSS with the folder,
            // user and password as they are in the fields.
            path = UIUtils.chooseVSSPath(_handler.getShell(), _project, _combos[2].getText(), getRepositoryConfiguration());
        }
        // A cancelled chooser returns null and leaves the field unchanged.
        if (path != null) {
            _combos[field].setText(path);
        }
    }

    private RepositoryConfiguration getRepositoryConfiguration() {
        // The fields are read untrimmed here, unlike in getConfiguration.
        return new RepositoryConfiguration(_combos[0].getText(), _combos[1].getText(), _password.getText());
    }

    /**
     * The page is complete when the database folder holds a VSS database and a VSS project is
     * given.
     */
    private void validate() {
        String dataDir = _combos[0].getText().trim();
        String message = null;
        if (dataDir.length() == 0) {
            message = "Enter the VSS database folder.";
        }
        else if (!new File(dataDir, "srcsafe.ini").isFile()) {
            message = "No VSS database (srcsafe.ini) in " + dataDir + ".";
        }
        else if (!_combos[2].getText().startsWith("$/")) {
            message = "Enter the VSS project, starting with $/.";
        }
        // A null message clears the host's error line, and the page is then complete.
        _handler.setErrorMessage(message);
        _handler.setPageComplete(message == null);
    }

    /**
     * Remembers the entered values (not the password) for the next share.
     */
    public void saveWidgetValues() {
        for (int i = 0; i < KEYS.length; i++) {
            UIUtils.addToHistoryAndSave(KEYS[i], _combos[i].getText().trim());
        }
    }

    /**
     * @return vssDataDir, username, password and vssProject
     */
    public Map getConfiguration() {
        Map<String, String> configuration = new HashMap<String, String>();
        for (int i = 0; i < KEYS.length; i++) {
            configuration.put(KEYS[i], _combos[i].getText().trim());
        }
        // The password is the only value not trimmed.
        configuration.put("password", _password.getText());
        return configuration;
    }
}
