package org.telnerex.ui;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.internal.ui.wizards.TypedElementSelectionValidator;
import org.eclipse.jdt.internal.ui.wizards.TypedViewerFilter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.compare.CompareInput;
import org.telnerex.core.compare.FileInput;
import org.telnerex.ui.tree.VSSFolderSelectionDialog;

/**
 * Static helpers for dialogs, dialog-setting histories and wizard header widgets.
 */
public final class UIUtils {
    /**
     * Bit flag for openDialog's flags; it is tested with a bitwise AND, so it can be combined with
     * other bits.
     */
    public static final int PERFORM_SYNC_EXEC = 1;

    /**
     * Upper bound on the number of entries addToHistory keeps.
     */
    private static final int COMBO_HISTORY_LENGTH = 10;

    /**
     * These values are the button indexes openQuestion returns, so they must match the order of
     * the labels passed to its dialog.
     */
    public static final int YES = 0;
    public static final int YES_TO_ALL = 1;
    public static final int NO = 2;
    public static final int NO_TO_ALL = 3;

    /**
     * Opens a dialog with yes to all and no to all option.
     * @param parent parent
     * @param title title
     * @param message message
     * @return one of (YES, YES_TO_ALL, NO, NO_TO_ALL)
     */
    public static int openQuestion(Shell parent, String title, String message) {
        // The labels are ordered YES, YES_TO_ALL, NO, NO_TO_ALL to match the constants, and the
        // last argument makes Yes the default button.
        MessageDialog dialog =
                new MessageDialog(
                        parent,
                        title,
                        null,
                        message,
                        MessageDialog.QUESTION,
                        new String[] {
                                IDialogConstants.YES_LABEL,
                                IDialogConstants.YES_TO_ALL_LABEL,
                                IDialogConstants.NO_LABEL,
                                IDialogConstants.NO_TO_ALL_LABEL },
                        YES);
        // Blocks until the dialog closes and returns the index of the pressed button.
        return dialog.open();
    }

    public static void displayError(
            final String title,
            final String message,
            IStatus status) {

        // A fallback error status is built when none is given, so the dialog always receives one.
        final IStatus status2;
        if (status != null) {
            status2 = status;
        }
        else {
            status2 = new Status(
                    IStatus.ERROR,
                    "org.telnerex",
                    100,
                    "",
                    null);
        }

        // Shown asynchronously, so this can be called from any thread and returns before the
        // dialog appears.
        TelneRex.runAsync(new Runnable() {
            public void run() {
                ErrorDialog.openError(TelneRex.getInstance().getShell(),
                        title,
                        message,
                        status2);
            }
        });
    }

    /**
     * Chooses a folder path within the given project.
     * @param shell
     * @param project
     * @param initSelection
     * @return The path relative to the project or null if user canceled.
     */
    public static String chooseProjectPath(Shell shell, IProject project,
            IResource initSelection) {
        // Only a single project or folder is accepted; the false flag disallows multiple
        // selection.
        ISelectionStatusValidator validator = new TypedElementSelectionValidator(
                new Class[] {
                        IProject.class,
            IFolder.class
                }, false);
        IWorkspaceRoot root = project.getWorkspace().getRoot();

        IProject[] allProjects = root.getProjects();
        if (allProjects == null) {
            return null;
        }

        // Every other project is rejected by the filter, so the tree shows only the given project
        // and its folders.
        ArrayList rejectedElements = new ArrayList(allProjects.length);
        for (int i = 0; i < allProjects.length; i++) {
            if (!allProjects[i].equals(project)) {
                rejectedElements.add(allProjects[i]);
            }
        }
        ViewerFilter filter = new TypedViewerFilter(new Class[] {
                IProject.class,
          IFolder.class
        }, rejectedElements.toArray());

        // Create label provider
        ILabelProvider lp = new WorkbenchLabelProvider();
        // Create content provider.
        ITreeContentProvider cp = new WorkbenchContentProvider();
        ElementTreeSelectionDialog dialog =
                new ElementTreeSelectionDialog(shell, lp, cp);
        dialog.setTitle("Choose folder");
        dialog.setValidator(validator);
        dialog.setMessage("Choose folder");
        dialog.addFilter(filter);
        dialog.setInput(root);
        dialog.setInitialSelection(initSelection);
        if (dialog.open() == IDialogConstants.OK_ID) {
            // Confirming with nothing selected is treated like a cancel.
            if (dialog.getFirstResult() == null) {
                return null;
            }
            // Example: project "/proj" and chosen folder "/proj/src/main" give "/proj/src/main/",
            // and cutting the project prefix yields "/src/main/". Choosing the project itself
            // yields "/". The result always starts and ends with a slash.
            String path = ((IContainer) dialog.getFirstResult()).getFullPath()
                + "/";
            return path.substring(project.getFullPath().toString().length());
        }

        return null;
    }

    /**
     * Returns the plugin's "VSSProviderSettings" section, creating it on first use, so the result
     * is never null.
     */
    public static IDialogSettings getDialogSettings() {
        IDialogSettings workbenchSettings =
                TelneRex.getInstance()
                        .getDialogSettings();
        IDialogSettings section =
                workbenchSettings.getSection("VSSProviderSettings");
        if (section == null) {
            section = workbenchSettings.addNewSection("VSSProviderSettings");
        }
        return section;
    }

    /**
     * Executes the given IRunnableWithProgress
     * @param runnable
     * @param shell
     * @return true if the runnable has finished successfully
     */
    public static final boolean run(
            IRunnableWithProgress runnable,
            Shell shell) {
        // Uses the generic error text as the dialog message.
        return run(runnable, shell, null);
    }

    /**
     * Executes the given IRunnableWithProgress
     * @param runnable
     * @param shell
     * @param errorMessage optional error message used if an exception occurrs
     * @return true if the runnable has finished successfully
     */
    public static final boolean run(
            IRunnableWithProgress runnable,
            Shell shell,
            String errorMessage) {
        // The one-element array lets the anonymous runnable hand back its failure. It is read
        // after showWhile returns, because showWhile runs the runnable synchronously on the
        // calling thread.
        final Throwable[] exceptions = new Throwable[1];
        // Run the runnable while showing the busy indicator
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            public void run() {
                try {
                    // No progress is shown, and the null monitor never signals cancellation.
                    runnable.run(new NullProgressMonitor());
                }
                catch (InvocationTargetException ex) {
                    // Unwrapped so the log and the dialog show the real cause rather than the
                    // wrapper.
                    exceptions[0] = ex.getTargetException();
                }
                catch (InterruptedException interEx) {
                    // Interruption counts as a cancel: nothing is logged or shown, and the method
                    // returns true.
                    exceptions[0] = null;
                }
            }
        });

        if (exceptions[0] != null) {
            TelneRex.log(
                    IStatus.ERROR,
                    exceptions[0].getMessage(),
                    exceptions[0]);
            // The title is always the generic error text; the caller's message only replaces the
            // dialog message.
            ErrorDialog.openError(
                    shell,
                    Policy.bind("error.general"),
                    errorMessage == null ? Policy.bind("error.general") : errorMessage,
                    new Status(
                            IStatus.ERROR,
                            "org.telnerex",
                            0,
                            exceptions[0].getMessage(),
                            exceptions[0]));
            return false;
        }
        return true;
    }

    /**
     * Gives the array with strings and the new entry on top and 9 entries lower
     * returns the new array
     * @param history
     * @param newEntry
     * @return the new array. Its maximal length is {@link #COMBO_HISTORY_LENGTH}
     */
    public static String[] addToHistory(String[] history, String newEntry) {
        // Works on a mutable copy and returns a new array, leaving the given array unchanged.
        ArrayList l = new ArrayList(Arrays.asList(history));
        addToHistory(l, newEntry);
        String[] r = new String[l.size()];
        l.toArray(r);
        return r;
    }
    /**
     * Add the given value to the top of the history. All equal entries are removed
     * The length of the new history is limited to {@link #COMBO_HISTORY_LENGTH}
     * @param history
     * @param newEntry
     */
    public static void addToHistory(List history, String newEntry) {
        // An existing equal entry is removed first, so the value moves to the top instead of
        // appearing twice. List.remove(Object) drops only the first match.
        history.remove(newEntry);
        history.add(0, newEntry);

        // Only one entry is trimmed, so the cap holds only when the list had at most
        // COMBO_HISTORY_LENGTH entries beforehand. Example: 10 entries plus a new value give 11,
        // and index 10 is removed. A value that is already present keeps the size at 10.
        if (history.size() > COMBO_HISTORY_LENGTH) {
            history.remove(COMBO_HISTORY_LENGTH);
        }
    }

    /**
     * Adds the given value to the history of the given name and saves it.
     * @param name
     * @param value
     */
    public static void addToHistoryAndSave(
            String name,
            String value) {
        IDialogSettings settings = UIUtils.getDialogSettings();
        if (settings != null) {
            String[] localSettings = settings.getArray(name);
            // A name with no stored history starts from an empty array.
            if (localSettings == null) {
                localSettings = new String[0];
            }
            localSettings = UIUtils.addToHistory(localSettings, value);
            // Replaces the array stored under name with the updated history.
            settings.put(name, localSettings);
        }
    }

    /**
     * Creates a header with a title area and a separator if a message is given.
     * @param composite
     * @param message
     */
    public static void createHeader(Composite composite, String message) {
        // Zero margins and spacing, so the header sits flush against the edges of the parent.
        int margin = 0;
        int spacing = 0;

        Composite titleComposite = new Composite(composite, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginHeight = margin;
        layout.marginWidth = margin;
        layout.verticalSpacing = spacing;
        layout.horizontalSpacing = spacing;
        titleComposite.setLayout(layout);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        titleComposite.setLayoutData(gridData);

        // Without a message the composite is still created, but it stays empty and has no
        // separator.
        if (message != null) {
            // Title Labels
            createTitleArea(titleComposite, message);

            // Horizonzal Separator
            Label titleBarSeparator =
                new Label(titleComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            titleBarSeparator.setLayoutData(gd);
        }
    }

    /**
     * Creates WizardPage title area
     * areas content:
     * Message
     * @param parent
     * @param message
     * @return the composite representing the title area
     */
    public static Composite createTitleArea(
            Composite parent,
            String message) {
        Composite titleArea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        // Two columns: the message label fills the first, and the title image takes the second.
        layout.numColumns = 2;

        Display display = parent.getDisplay();
        // Banner colours from JFace make the header match standard wizard title areas.
        Color background = JFaceColors.getBannerBackground(display);
        Color foreground = JFaceColors.getBannerForeground(display);

        GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL
                | GridData.FILL_BOTH);
        layoutData.verticalAlignment = GridData.CENTER;
        layoutData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;

        titleArea.setLayout(layout);
        titleArea.setLayoutData(layoutData);
        titleArea.setBackground(background);

        CLabel messageLabel = new CLabel(titleArea, SWT.LEFT);

        JFaceColors.setColors(messageLabel, foreground, background);

        messageLabel.setText(message);

        messageLabel.setFont(JFaceResources.getBannerFont());
        GridData gd = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL
                | GridData.FILL_BOTH);
        gd.verticalAlignment = GridData.CENTER;
        gd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;

        messageLabel.setLayoutData(gd);

        // place image in top right corner
        Label titleImage = new Label(titleArea, SWT.LEFT);
        // The image also gets the banner background, so the whole header strip shows one colour.
        titleImage.setBackground(background);
        titleImage.setImage(TelneRex.getImage("dialog_title_image"));
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        titleImage.setLayoutData(gd);

        return titleArea;
    }

    /**
     * Clears all data from history
     * @param name
     */
    public static void clearSettings(String name) {

        IDialogSettings settings = UIUtils.getDialogSettings();
        if (settings != null) {
            // Stores an empty array instead of removing the key, so later reads find an empty
            // history.
            settings.put(name, new String[0]);
        }
    }

    /**
     * Opens a merge wizard.
     * @param file file
     * @param f the latest version of the file
     * @param shell shell
     * @return the return code returned of the MergeDialog
     * @throws CoreException
     */
    public static int openMergeDialog(IFile file, File f, Shell shell)
            throws CoreException {
        final CompareConfiguration configuration = new CompareConfiguration();
        // Both sides are editable so changes can be merged in either direction.
        configuration.setLeftEditable(true);
        configuration.setRightEditable(true);
        configuration
                .setLeftLabel(Policy.bind("merge.local.file", file
                        .getFullPath()));
        // The workspace file's image is used for both sides.
        Image image = CompareUI.getImage(file);
        configuration.setLeftImage(image);
        configuration
                .setRightLabel(Policy.bind(
                        "merge.latest.version",
                        file.getName()));
        configuration.setRightImage(image);

        final CompareInput input =
                new CompareInput(configuration, Policy.bind("merge.title"));

        // The latest version is decoded with the workspace file's charset, so both sides are read
        // with the same encoding. Setting the extension as the type lets compare choose a viewer
        // for that kind of file.
        FileInput latestInput = new FileInput(f, file.getCharset());
        latestInput.setType(file.getFileExtension());
        input.setRight(latestInput);
        // Left is always the local workspace file and right the latest repository version,
        // matching the labels set above.
        input.setLeft(new ResourceNode(file));

        return MergeDialog.openDialog(shell, input);
    }

    /**
     * Finds the deepest existing resource of the project along the given path.
     * @param project
     * @param path
     * @return the found resource or null
     */
    public static IResource findPath(IProject project, IPath path) {
        // Walks up one segment at a time until a member exists. Example: "src/a/B.java" tries
        // "src/a/B.java", then "src/a", then "src". Returns null if none of them exists or the
        // path is empty.
        IPath local = path;
        while (!local.isEmpty()) {
            IResource resource = project.findMember(local);
            if (resource != null) {
                return resource;
            }
            local = local.removeLastSegments(1);
        }

        return null;
    }

    /**
     *
     * @param name
     * @return the image description
     */
    public static ImageDescriptor getPlattformImageDescriptor(String name) {
        // Example: name "obj16/file.gif" resolves to "icons/full/obj16/file.gif" under the
        // org.eclipse.ui install location.
        final String ICONS_PATH = "icons" + "/" + "full" + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        try {
            URL installURL = Platform.getBundle("org.eclipse.ui").getEntry("/"); //$NON-NLS-1$
            URL url = new URL(installURL, ICONS_PATH + name);
            return ImageDescriptor.createFromURL(url);
        }
        catch (MalformedURLException e) {
            // A malformed URL yields the missing-image descriptor instead of null, so callers
            // always get a descriptor.
            return ImageDescriptor.getMissingImageDescriptor();
        }
    }

    /**
     * Lets the user choose a folder in the VSS repository.
     * @param shell
     * @param project
     * @param initSelection initial selection
     * @param configuration
     * @return the selected path or null
     */
    protected static String chooseVSSPath(
            Shell shell,
            IProject project,
            String initSelection,
            RepositoryConfiguration configuration) {
        try {
            // Runtime failures from the dialog are shown to the user and end with null, the same
            // result as a cancel.
            VSSFolderSelectionDialog dialog =
                    new VSSFolderSelectionDialog(
                            shell,
                            project,
                            configuration);
            dialog.setSelection(initSelection);
            if (dialog.open() != IDialogConstants.OK_ID) {
                return null;
            }

            return dialog.getSelection();
        }
        catch (RuntimeException ex) {
            MessageDialog.openError(shell,
                    "Unexpected Error",
                    ex.getMessage() != null
                            ? ex.getMessage()
                            : "Unkown error. Check the log-file for further information.");
        }
        return null;
    }

    public static IStatus openError(
            Shell shell,
            String title,
            String message,
            Throwable t) {
        // With flags 0, the dialog opens directly when a shell is given and otherwise goes through
        // openDialog's fallback.
        return openError(shell, title, message, t, 0);
    }

    /**
     * Logs the exception. Displays the dialog in another thread if the current thread is not the ui thread.
     * @param providedShell
     * @param title
     * @param message
     * @param t
     * @param flags
     * @return Returns the IStatus used to be displayed.
     */
    public static IStatus openError(
            Shell providedShell,
            String title,
            String message,
            Throwable t,
            int flags) {
        final String displayTitle;
        final String displayMessage;
        final IStatus displayStatus;

        // Invocation wrappers are unwrapped. Unchecked targets are rethrown to the caller, and
        // checked ones are handled by recursing with the target.
        if (t instanceof InvocationTargetException) {
            InvocationTargetException e = (InvocationTargetException) t;
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target; // Let runtime exceptions go straight to the handler
            }
            if (target instanceof Error) {
                throw (Error) target; // Let errors go straight to the handler
            }
            return openError(
                    providedShell,
                    title,
                    message,
                    target,
                    flags);
        }

        // CoreException and TeamException carry their own status; other throwables are wrapped in
        // an internal error status.
        IStatus status = null;
        if (t instanceof CoreException) {
            status = ((CoreException) t).getStatus();
        }
        else if (t instanceof TeamException) {
            status = ((TeamException) t).getStatus();
        }
        else if (t instanceof InterruptedException) {
            // Interruption means a cancel: an OK status is returned, and nothing is logged or
            // shown.
            return new Status(IStatus.OK, "org.telnerex", 100, Policy
                    .bind("ok"), null); //$NON-NLS-1$
        }
        else if (t != null) {
            status = new Status(
                    IStatus.ERROR,
                    "org.telnerex",
                    100,
                    Policy.bind(
                            "internal",
                            t),
                    t);
            // Generic throwables get a default title only when the caller gave none.
            if (title == null) {
                title = Policy.bind("SimpleInternal"); //$NON-NLS-1$
            }
        }

        // For build failures the caller's message is replaced with a dedicated build-error text.
        if (status.getCode() == IResourceStatus.BUILD_FAILED) {
            // This error is a reflection of a build error.
            message = Policy.bind("buildError"); //$NON-NLS-1$
        }

        // A multi-status with one child is replaced by that child, so the dialog shows it
        // directly.
        if (status.isMultiStatus() && status.getChildren().length == 1) {
            status = status.getChildren()[0];
        }
        // OK statuses are neither logged nor shown.
        if (status.isOK()) {
            return status;
        }

        // Log the status together with the original exception
        TelneRex.log(
                status.getSeverity(),
                status.getMessage(),
                t);
        // Copied into finals so the anonymous openable can capture them.
        displayTitle = title;
        displayMessage = message;
        displayStatus = status;

        IOpenableInShell openable = new IOpenableInShell() {
            public void open(Shell shell) {
                // A single INFO status appears as a plain information dialog. Anything else,
                // including an INFO multi-status, uses the error dialog.
                if (displayStatus.getSeverity() == IStatus.INFO
                        && !displayStatus.isMultiStatus()) {
                    MessageDialog.openInformation(shell, Policy
                            .bind("information"), displayStatus
                            .getMessage());
                }
                else {
                    ErrorDialog.openError(
                            shell,
                            displayTitle,
                            displayMessage,
                            displayStatus);
                }
            }
        };

        openDialog(providedShell, openable, flags);

        return status;
    }

    /**
     * An object which can be opened in a shell.
     * Used to be forwarded to the actual display thread.
     */
    public static interface IOpenableInShell {
        /**
         * Receives the shell the dialog should be parented to, which may be a temporary shell
         * created by openDialog.
         */
        void open(Shell shell);
    }

    /**
     * Opens the dialog within the ui thread. If the providedShell
     * is null or flags is PERFORM_SYNC_EXEC then the dialog is executed
     * within the ui thread.
     * @param providedShell
     * @param openable
     * @param flags
     */
    public static void openDialog(
            Shell providedShell,
            final IOpenableInShell openable,
            int flags) {
        // Without a shell, the active workbench window's shell is used and synchronous execution
        // is forced.
        if (providedShell == null) {
            IWorkbenchWindow window =
                    TelneRex
                    .getInstance()
                    .getWorkbench()
                    .getActiveWorkbenchWindow();
            if (window != null) {
                providedShell = window.getShell();
                flags |= PERFORM_SYNC_EXEC;
            }
        }
        final Shell shell = providedShell;

        // With no shell at all, a temporary shell is created on the current display and disposed
        // after the dialog closes.
        Runnable outerRunnable = new Runnable() {
            public void run() {
                Shell displayShell;
                if (shell == null) {
                    Display display = Display.getCurrent();
                    displayShell = new Shell(display);
                } else {
                    displayShell = shell;
                }
                openable.open(displayShell);
                if (shell == null) {
                    displayShell.dispose();
                }
            }};
        // The runnable runs directly only when a shell exists and the flag bit is clear. Otherwise
        // it goes through syncExec, which blocks until the dialog closes.
        if (shell != null && (flags & PERFORM_SYNC_EXEC) <= 0) {
            outerRunnable.run();
        } else {
            Display display;
            if (shell == null) {
                // Without a shell, the current thread's display is used, falling back to the
                // default display.
                display = Display.getCurrent();
                if (display == null) {
                    display = Display.getDefault();
                }
            } else {
                display = shell.getDisplay();
            }
            display.syncExec(outerRunnable);
        }
    }
}
