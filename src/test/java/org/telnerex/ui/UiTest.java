/*
 * Widget helpers used by the other UI tests, plus tests of the preference page and the merge
 * dialog. find walks a control tree and press fires a button's Selection listeners directly, so
 * tests drive dialogs without real mouse events. The preference test seeds the preference store
 * and the comment history, then follows the page through loading, validation, storing and
 * defaults. The merge test answers a modal dialog from a display timer.
 */
package org.telnerex.ui;

import java.io.ByteArrayInputStream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.telnerex.Policy;
import org.telnerex.TelneRex;

public class UiTest {
    /** the widgets of a kind below a control */
    public static <T> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The control is checked before its children, so results come parents first; other tests
        // rely on this order when they pick widgets by index.
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** presses the button with that label in the shell */
    public static void press(Shell shell, String label) {
        for (Button button : find(shell, Button.class)) {
            if (button.getText().equals(label)) {
                // notifyListeners sends the event without a real click, so the button need not be
                // visible or focused; given a null event, SWT creates one.
                button.notifyListeners(SWT.Selection, null);
                return;
            }
        }
        // Only the first button with exactly that text is pressed, mnemonic ampersands included;
        // none at all fails the test.
        throw new AssertionError("no button " + label);
    }

    @Test
    public void preferencePageLoadsValidatesAndStores() {
        IPreferenceStore store = TelneRex.getInstance().getPreferenceStore();
        // Stores 25 and turns the status updater on, so the page has non-default values to load.
        store.setValue("statusUpdaterIntervall", 25);
        store.setValue("useStatusUpdater", true);
        // The history is cleared first, and the page then lists older comment at row 0.
        UIUtils.clearSettings("comments");
        UIUtils.addToHistoryAndSave("comments", "older comment");
        UIUtils.addToHistoryAndSave("comments", "newer comment");
        Shell shell = new Shell();
        PreferencePage page = new PreferencePage();
        page.createControl(shell);
        assertEquals("25", page._statusUpdaterIntervall.getText());
        assertTrue(page._useStatusUpdater.getSelection());
        SelectionList comments = page._commentsHistory;
        assertEquals("older comment", comments.getItem(0).getName());

        // Each text change revalidates at once. Empty, non-numeric and out-of-range values each
        // give their own message, and the out-of-range message takes 1440 as its upper bound.
        page._statusUpdaterIntervall.setText("");
        assertEquals(Policy.bind("preference.statusUpdaterIntervall.error1"), page.getErrorMessage());
        page._statusUpdaterIntervall.setText("ten");
        assertEquals(Policy.bind("preference.statusUpdaterIntervall.error3", "ten"), page.getErrorMessage());
        page._statusUpdaterIntervall.setText("0");
        assertEquals(Policy.bind("preference.statusUpdaterIntervall.error2", "0", 1440), page.getErrorMessage());
        assertFalse(page.isValid());
        page._statusUpdaterIntervall.setText("1440");
        assertNull(page.getErrorMessage());
        assertTrue(page.isValid());

        // Surrounding spaces are accepted, and performOk stores 1440 as an int.
        page._statusUpdaterIntervall.setText(" 1440 ");
        assertTrue(page.isValid());
        // Removing row 0 drops older comment, so saving leaves only newer comment in the dialog
        // settings.
        comments.remove(0);
        page.performOk();
        assertEquals(1440, store.getInt("statusUpdaterIntervall"));
        assertArrayEquals(new String[] { "newer comment" }, UIUtils.getDialogSettings().getArray("comments"));

        // The defaults are an interval of 10 with the updater off, which also disables the
        // interval field.
        page.performDefaults();
        assertEquals("10", page._statusUpdaterIntervall.getText());
        assertFalse(page._useStatusUpdater.getSelection());
        assertFalse(page._statusUpdaterIntervall.getEnabled());
        shell.dispose();
    }

    @Test
    public void mergeDialogShowsTheLocalFileAndTheLatestVersion() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("merge");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("m.txt");
        file.create(new ByteArrayInputStream("local line\n".getBytes()), true, null);
        // The latest version is a plain temporary file outside the workspace, while the local side
        // is a workspace file.
        File latest = Files.createTempFile("latest", ".txt").toFile();
        Files.writeString(latest.toPath(), "latest line\n");
        List<String> texts = new ArrayList<String>();
        Display display = Display.getCurrent();
        // openMergeDialog blocks in its own event loop, so the check is queued on a 1500 ms timer.
        // The timer finds the dialog by its title, copies the StyledText contents and presses
        // Cancel.
        display.timerExec(1500, () -> {
            for (Shell shell : display.getShells()) {
                if (Policy.bind("merge.title").equals(shell.getText())) {
                    for (StyledText text : find(shell, StyledText.class)) {
                        texts.add(text.getText());
                    }
                    press(shell, "Cancel");
                }
            }
        });
        // Cancel makes the dialog return Window.CANCEL, and the timer has filled texts by the time
        // it returns.
        assertEquals(Window.CANCEL, UIUtils.openMergeDialog(file, latest, display.getActiveShell()));
        assertTrue(texts.toString(), texts.contains("local line\n"));
        assertTrue(texts.toString(), texts.contains("latest line\n"));
    }
}
