/*
 * Builds a workbench preference page with three tabs. The first holds general check boxes, a
 * status-updater interval and two comment templates, the second an editable list of past comments,
 * and the third an editable list of known labels. createContents builds every widget before
 * initializeValues loads them from the plug-in's preference store and from the dialog settings, so
 * the controls must exist before any value is read. performDefaults refills the store-backed
 * widgets from the store's defaults. performOk writes every widget back, rewrites both histories
 * in the dialog settings and saves the preferences, while validate keeps the page invalid unless
 * the interval is a whole number from 1 to 1440.
 */
package org.telnerex.ui;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.ui.util.TabFolderLayout;

/**
 * The preference page for the VSS plug-in
 */
public final class PreferencePage extends org.eclipse.jface.preference.PreferencePage
        implements IWorkbenchPreferencePage {
    /**
     * Longest comment text shown in the comments list; fillComments cuts longer entries to 40
     * characters plus "..." but keeps the full text on the item.
     */
    private static final int MAX_CHARS_SHOWN = 40;

    // controls
    private Button _numberCheckedOut;
    private Button _recursiveOperation;
    private Button _useMoveDeleteHook;
    private Button _useComments;
    private Button _useCheckOutComments;
    protected Text _addTemplate;
    protected Text _checkinTemplate;
    /**
     * Its items are HistoryListItem instances, so each one carries the full comment text next to
     * its possibly shortened display name.
     */
    protected HistoryEditor _commentsHistory;
    /**
     * Read-only preview that shows the full text of the comment selected in _commentsHistory.
     */
    protected Text _commentsText;
    private HistoryEditor _labelsHistory;
    private Button _confirmUndoCheckout;
    protected Button _useStatusUpdater;
    protected Text _statusUpdaterIntervall;
    public PreferencePage() {
        super();
    }

    public PreferencePage(String title) {
        super(title);
    }

    public PreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    /**
     * Tabs are added in the order general settings, comments history, labels history; each tab's
     * control is built with the folder as parent before it is attached to its item.
     */
    @Override
	protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        // Create a tab folder for the page
        TabFolder folder = new TabFolder(composite, SWT.NONE);
        folder.setLayout(new TabFolderLayout());
        data = new GridData(GridData.FILL_BOTH);
        folder.setLayoutData(data);
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(Policy.bind("preference.generalSettings"));
        item.setControl(createGeneralSettings(folder));
        item = new TabItem(folder, SWT.NONE);
        item.setText(Policy.bind("preference.commentsHistory"));
        item.setControl(createCommentsHistory(folder));
        item = new TabItem(folder, SWT.NONE);
        item.setText(Policy.bind("preference.labelsHistory"));
        item.setControl(createLabelsHistory(folder));
        // Must follow the three tab builders, because it writes into every control field they
        // create and would hit null fields if called earlier.
        initializeValues();

        // Size the page to fit its content
        composite.pack();
        return composite;
    }

    /**
     * Builds the labels tab; the editor holds plain ListItem entries whose names saveLabels later
     * writes under "knownLabels".
     */
    private Control createLabelsHistory(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Group group = new Group(composite, SWT.NONE);
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(Policy.bind("preference.labelsHistory.title"));
        Composite historyComposite = new Composite(group, SWT.NONE);
        historyComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The empty label text gives this list no caption, unlike the comments list.
        _labelsHistory = new HistoryEditor("labels", "", historyComposite);
        return composite;
    }

    /**
     * Builds the comments tab: a four-line read-only preview above a history list whose items keep
     * the full comment text.
     */
    private Composite createCommentsHistory(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Group group = new Group(composite, SWT.NONE);
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(Policy.bind("preference.commentsHistory.title"));
        _commentsText = new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL
                | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = convertHeightInCharsToPixels(4);
        _commentsText.setLayoutData(data);
        Composite historyComposite = new Composite(group, SWT.NONE);
        historyComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        _commentsHistory = new HistoryEditor("comments", Policy
                .bind("preference.commentsHistory.list"), historyComposite);
        // Selecting an entry shows its full stored text in the preview, because the list may show
        // only a shortened form; a default selection such as a double-click takes the same path.
        _commentsHistory.addSelectionListener(new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
			public void widgetSelected(SelectionEvent e) {
                int index = _commentsHistory.getSelectionIndex();
                // An index of -1 is treated as no selection and leaves the preview text unchanged.
                if (index > -1) {
                    _commentsText
                            .setText(((HistoryListItem) _commentsHistory.getItem(index)).getData());
                }
            }
        });
        return composite;
    }

    /**
     * Builds the general tab: one group with the plug-in check boxes and the status-updater row,
     * then a second group with the two comment templates.
     */
    protected Composite createGeneralSettings(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Group group = new Group(composite, SWT.NONE);
        group.setText(Policy.bind("preference.generalSettingsPlugin"));
        group.setLayout(new GridLayout());
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = GridData.BEGINNING;
        group.setLayoutData(data);

        _numberCheckedOut = createCheckBox(group, Policy.bind("preference.showNumCheckedOut"));
        _recursiveOperation = createCheckBox(group, Policy.bind("preference.assumeRecursive"));
        _useMoveDeleteHook = createCheckBox(group, Policy.bind("preference.moveDeleteHook"));
        _useComments = createCheckBox(group, Policy.bind("preference.askComments"));
        // Ties the enabled state of both template fields to this box when the user clicks it.
        _useComments.addSelectionListener(new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent e) { /* do nothing */
            }

            @Override
			public void widgetSelected(SelectionEvent e) {
                if (((Button) e.getSource()).getSelection()) {
                    _addTemplate.setEnabled(true);
                    _checkinTemplate.setEnabled(true);
                } else {
                    _addTemplate.setEnabled(false);
                    _checkinTemplate.setEnabled(false);
                }
            }
        });
        _useCheckOutComments = createCheckBox(group, Policy
                .bind("preference.askCheckOutComments"));
        _confirmUndoCheckout = createCheckBox(group, Policy
                .bind("preference.confirmCheckout"));

        // The interval row sits inside the same group, below the check boxes.
        createStatusUpdateSettings(group);

        // The group variable is reused for the second, templates group.
        group = new Group(composite, SWT.NONE);
        group.setText(Policy.bind("preference.templates"));
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The template fields are assigned only here, after the listener above was registered;
        // that listener runs only on later user clicks, by which time both fields exist.
        _addTemplate = createText(group, Policy.bind("preference.addCommentTemplate"));
        _checkinTemplate = createText(group, Policy.bind("preference.checkinCommentTemplate"));
        return composite;
    }

    /**
     * Builds a three-column row of check box, narrow interval field and trailing label, with zero
     * spacing and margins so it lines up with the check boxes above it.
     */
    private void createStatusUpdateSettings(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        _useStatusUpdater = createCheckBox(composite, Policy.bind("preference.useStatusUpdater"));
        _useStatusUpdater.addSelectionListener(new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
			public void widgetSelected(SelectionEvent e) {
                // The interval field is editable only while the box is checked.
                _statusUpdaterIntervall.setEnabled(_useStatusUpdater.getSelection());
            }
        });
        _statusUpdaterIntervall = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData data = new GridData();
        // Sizes the field to about three average character widths.
        data.widthHint = convertWidthInCharsToPixels(3);
        _statusUpdaterIntervall.setLayoutData(data);
        // Every change re-runs validate, including the programmatic setText calls in
        // initializeValues and performDefaults, since SWT sends modify events for those too.
        _statusUpdaterIntervall.addModifyListener(new ModifyListener() {
            @Override
			public void modifyText(ModifyEvent e) {
                validate();
            }
        });

        Label label = new Label(composite, SWT.NONE);
        label.setText(Policy.bind("preference.statusUpdaterIntervall"));
    }

    /**
     * Sets the page's error message and validity from the interval text. Empty text gives error1.
     * Text that does not parse gives error3 with the trimmed text, and numbers outside 1 to 1440
     * give error2 with the text and 1440. Anything else clears the error and marks the page valid.
     * Examples: " 15 " trims to 15 and is valid, "0" gets error2, and "abc" gets error3. Emptiness
     * is tested before trimming, so "  " reaches parseInt and gets error3.
     */
    protected void validate() {
        String str = _statusUpdaterIntervall.getText();
        if (str != null && str.length() != 0) {
            str = str.trim();
            try {
                int i = Integer.parseInt(str);
                if (i < 1 || i > 1440) {
                    setErrorMessage(Policy.bind("preference.statusUpdaterIntervall.error2",
                            str, new Integer(1440)));
                    setValid(false);
                } else {
                    setErrorMessage(null);
                    setValid(true);
                }
            } catch (NumberFormatException ex) {
                setErrorMessage(Policy.bind("preference.statusUpdaterIntervall.error3", str));
                setValid(false);
            }
        } else {
            setErrorMessage(Policy.bind("preference.statusUpdaterIntervall.error1"));
            setValid(false);
        }
    }

    /**
     * Utility method that creates a check button instance and sets the default
     * layout data.
     * 
     * @param group
     *            the composite in which to create the check box
     * @param label
     *            the label for the check box
     * @return Returns the new checkbox instance.
     */
    private Button createCheckBox(Composite group, String label) {
        // SWT.CHECK makes a check box; callers read its state with getSelection.
        Button button = new Button(group, SWT.CHECK | SWT.LEFT);
        button.setText(label);
        GridData data = new GridData();
        data.horizontalSpan = 1;
        button.setLayoutData(data);
        return button;
    }

    /**
     * Puts a label above a four-line wrapping text field in a zero-margin one-column composite and
     * returns only the text field, so callers that enable or disable it leave the label alone.
     */
    private Text createText(Composite parent, String label) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label l = new Label(composite, SWT.NONE);
        l.setText(label);

        Text t = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = convertHeightInCharsToPixels(4);
        t.setLayoutData(data);
        return t;
    }

    /**
     * Makes getPreferenceStore return the plug-in singleton's store, so loading, defaults and
     * saving all use the same store.
     */
    @Override
	protected IPreferenceStore doGetPreferenceStore() {
        return TelneRex.getInstance().getPreferenceStore();
    }

    /**
     * Restores only the store-backed widgets; the comment and label histories keep their current
     * entries.
     */
    @Override
	protected void performDefaults() {
        super.performDefaults();

        // store default values in UI
        IPreferenceStore store = getPreferenceStore();
        _numberCheckedOut.setSelection(store
                .getDefaultBoolean("showNumberCheckedOut"));
        _recursiveOperation.setSelection(store
                .getDefaultBoolean("assumeRecursiveOperation"));
        _useMoveDeleteHook.setSelection(store
                .getDefaultBoolean("useMoveDeleteHook"));
        _useComments.setSelection(store
                .getDefaultBoolean("useComments"));
        _useCheckOutComments.setSelection(store
                .getDefaultBoolean("useCheckOutComments"));
        _confirmUndoCheckout.setSelection(store
                .getDefaultBoolean("confirmUndoCheckout"));

        _addTemplate.setText(store.getDefaultString("addTemplate"));
        _checkinTemplate.setText(store.getDefaultString("checkinTemplate"));

        _useStatusUpdater.setSelection(store
                .getDefaultBoolean("useStatusUpdater"));
        // Set directly because setSelection does not fire the selection listener that would
        // otherwise enable or disable the field.
        _statusUpdaterIntervall.setEnabled(_useStatusUpdater.getSelection());
        // This setText triggers validate through the modify listener, so the page's validity
        // follows the default value.
        _statusUpdaterIntervall.setText(Integer.toString(store
                .getDefaultInt("statusUpdaterIntervall")));
    }

    /**
     * Writes every store-backed value, then rewrites both histories, then saves to disk; returning
     * true lets the dialog close.
     */
    @Override
	public boolean performOk() {
        // store changed values in preference store
        IPreferenceStore store = getPreferenceStore();
        store.setValue("showNumberCheckedOut", _numberCheckedOut
                .getSelection());
        store.setValue("assumeRecursiveOperation", _recursiveOperation
                .getSelection());
        store.setValue("useMoveDeleteHook", _useMoveDeleteHook
                .getSelection());
        store.setValue("useComments", _useComments.getSelection());
        store.setValue("useCheckOutComments", _useCheckOutComments
                .getSelection());
        store.setValue("confirmUndoCheckout", _confirmUndoCheckout
                .getSelection());
        store.setValue("addTemplate", _addTemplate.getText());
        store.setValue("checkinTemplate", _checkinTemplate
                .getText());

        store.setValue("useStatusUpdater", _useStatusUpdater
                .getSelection());
        // Trimmed the same way validate trims, so a value like " 30 " that passed validation
        // parses here as 30.
        store.setValue("statusUpdaterIntervall", Integer
                .parseInt(_statusUpdaterIntervall.getText().trim()));
        saveComments();
        saveLabels();

        // save changed values to disk
        TelneRex.getInstance().savePluginPreferences();

        return true;
    }

    /**
     * Clears the "comments" history and re-adds each item's full text in list order, so entries
     * removed in the editor stay removed and shortened display names are never stored.
     */
    private void saveComments() {
        UIUtils.clearSettings("comments");
        SelectionList.ListItem[] items = _commentsHistory.getItems();
        for (int i = 0; i < items.length; i++) {
            UIUtils.addToHistoryAndSave("comments", ((HistoryListItem) items[i]).getData());
        }
    }

    /**
     * Same clear-then-refill approach under "knownLabels", using item names, since label entries
     * carry no separate data; ProjectSetExportDialog passes this same key to its base dialog.
     */
    private void saveLabels() {
        UIUtils.clearSettings("knownLabels");
        SelectionList.ListItem[] items = _labelsHistory.getItems();
        for (int i = 0; i < items.length; i++) {
            UIUtils.addToHistoryAndSave("knownLabels", items[i].getName());
        }
    }

    /** Fills the controls with the known values */
    private void initializeValues() {
        // load values from preference store
        IPreferenceStore store = getPreferenceStore();
        // Loads the current stored values, not the defaults; performDefaults mirrors this block
        // with the getDefault methods.
        _numberCheckedOut.setSelection(store
                .getBoolean("showNumberCheckedOut"));
        _recursiveOperation.setSelection(store
                .getBoolean("assumeRecursiveOperation"));
        _useMoveDeleteHook.setSelection(store
                .getBoolean("useMoveDeleteHook"));
        _useComments.setSelection(store.getBoolean("useComments"));
        _useCheckOutComments.setSelection(store
                .getBoolean("useCheckOutComments"));
        _confirmUndoCheckout.setSelection(store
                .getBoolean("confirmUndoCheckout"));
        _addTemplate.setText(store.getString("addTemplate"));
        _checkinTemplate
                .setText(store.getString("checkinTemplate"));
        _useStatusUpdater
                .setSelection(store.getBoolean("useStatusUpdater"));
        // Set explicitly for the same reason as in performDefaults: setSelection fires no
        // selection event.
        _statusUpdaterIntervall.setEnabled(_useStatusUpdater.getSelection());
        _statusUpdaterIntervall.setText(Integer.toString(store
                .getInt("statusUpdaterIntervall")));

        // The histories come from the dialog settings rather than the preference store.
        fillComments();
        fillLabels();
    }

    /**
     * Adds each stored label as a plain list item; a null settings object, a missing array or a
     * null entry each add nothing.
     */
    private void fillLabels() {
        IDialogSettings settings = UIUtils.getDialogSettings();
        if (settings != null) {
            String[] labels = settings.getArray("knownLabels");
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    String label = labels[i];
                    if (label != null) {
                        _labelsHistory.add(label);
                    }
                }
            }
        }
    }

    /**
     * Adds each stored comment with a display name of at most MAX_CHARS_SHOWN characters. For
     * example, a 50-character comment appears as its first 40 characters followed by "...", while
     * the item keeps all 50 for the preview and for saveComments.
     */
    private void fillComments() {
        IDialogSettings settings = UIUtils.getDialogSettings();
        if (settings != null) {
            String[] comments = settings.getArray("comments");
            if (comments != null) {
                for (int i = 0; i < comments.length; i++) {
                    String data = comments[i];
                    if (data != null) {
                        String value = data;
                        if (value.length() > MAX_CHARS_SHOWN) {
                            value = value.substring(0, MAX_CHARS_SHOWN) + "...";
                        }
                        _commentsHistory.add(value, data);
                    }
                }
            }
        }
    }

    /**
     * Nothing to set up here; the store is reached through doGetPreferenceStore when needed.
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * List item pairing a display name with the full comment text it stands for.
     */
    private static class HistoryListItem extends SelectionList.ListItem {
        private String _data;

        public HistoryListItem(String name, String data) {
            super(name);
            _data = data;
        }

        public String getData() {
            return _data;
        }
    }

    /**
     * List editor with only a remove button; entries come from fillComments and fillLabels, never
     * from the user.
     */
    private class HistoryEditor extends SelectionList {
        public HistoryEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }

        /**
         * Used for comments, where display name and full text differ; the one-argument add below
         * is used for labels.
         */
        public void add(String value, String data) {
            super.add(new HistoryListItem(value, data));
        }

        @Override
		protected void enableRemove() {
            // Enables remove without looking at the selection.
            _removeButton.setEnabled(true);
        }

        @Override
		protected ListItem getNewInputObject() {
            // Null because this editor offers no add button.
            return null;
        }

        @Override
		protected void createButtons(Composite buttonBox) {
            // Creates only the remove button, with "ListEditor.remove" passed to createPushButton.
            _removeButton = createPushButton(buttonBox, "ListEditor.remove");
        }

        void add(String value) {
            super.add(new ListItem(value));
        }
    }
}
