/*
 * Drives the TelneRex Check Outs view and log view inside a running workbench against a VSS
 * database built once for the whole class. createDatabase makes $/views with five files, shares it
 * as a project and checks files out as two users; this database state is shared by every test and
 * never reset between them. The helpers open and refresh the view, read table rows as pipe-joined
 * strings, find actions by label through nested menus, select a row before running a context-menu
 * entry, and answer modal dialogs through a timer scheduled before the blocking action runs.
 */
package org.telnerex.ui.view;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Combo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.VSSResourceChangeTracker;
import org.telnerex.tests.Vss;
import org.telnerex.ui.UiTest;

public class ViewsTest {
    private static Vss _vss;
    private static IProject _project;
    /**
     * Working folder returned by add, used as the local folder for the "other" user so its
     * checkouts stay out of the project.
     */
    private static File _others;

    /** $/views holds a.txt to e.txt; "me" has a, c and d checked out, "other" b */
    @BeforeClass
    public static void createDatabase() throws Exception {
        _vss = new Vss();
        _vss.ss("Create", "$/views");
        _others = _vss.add("$/views", "a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
        _project = _vss.share("views", "$/views");
        // Local folder option built from the project location, so files checked out by "me" land
        // in the shared project.
        String local = "-GL" + _project.getLocation().toOSString();
        // The comment "mine" is what checkOutsViewListsSortsAndFilters expects at the end of
        // a.txt's row.
        _vss.ss("Checkout", "$/views/a.txt", "-Yme", "-Cmine", local);
        _vss.ss("Checkout", "$/views/c.txt", "-Yme", local);
        _vss.ss("Checkout", "$/views/d.txt", "-Yme", local);
        _vss.ss("Checkout", "$/views/b.txt", "-Yother", "-GL" + _others);
    }

    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static CheckOutView checkOuts() throws Exception {
        CheckOutView view = (CheckOutView) page().showView("org.telnerex.ui.view.CheckOutView");
        // Refreshing after showView makes the table reflect ss commands run since the view was
        // last shown.
        view.getCheckoutProvider().refresh();
        return view;
    }

    /** the column texts of each row of a table, from the first column on */
    private static List<String> rows(Table table, int first) {
        List<String> rows = new ArrayList<String>();
        for (TableItem item : table.getItems()) {
            StringBuilder row = new StringBuilder();
            // A separator goes only before columns after the first, so column texts x, y and z
            // give "x|y|z".
            for (int i = first; i < table.getColumnCount(); i++) {
                row.append(i > first ? "|" : "").append(item.getText(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** the action with that label in a menu or below it */
    private static IAction action(IContributionManager menu, String label) {
        for (IContributionItem item : menu.getItems()) {
            if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().equals(label)) {
                return ((ActionContributionItem) item).getAction();
            }
            // Searches depth-first, and the first match wins; the submenu is searched a second
            // time to return the result, and null means no item had that label.
            if (item instanceof MenuManager && action((MenuManager) item, label) != null) {
                return action((MenuManager) item, label);
            }
        }
        return null;
    }

    private static void check(CheckOutView view, String label) {
        IAction action = action(view.getViewSite().getActionBars().getMenuManager(), label);
        // Calling run directly does not toggle a checkable action the way a menu click does, so
        // the state is flipped first to mimic the click.
        action.setChecked(!action.isChecked());
        action.run();
    }

    /** runs an entry of the Check Outs view's context menu on the row of the file */
    private static void runOnRow(CheckOutView view, String file, String label) {
        Table table = view.getTableViewer().getTable();
        for (int i = 0; i < table.getItemCount(); i++) {
            // Every matching row is selected in turn, so the last match wins; if no row matches,
            // the earlier selection stays.
            if (table.getItem(i).getText(CheckOutView.RESOURCE).equals(file)) {
                view.getTableViewer().setSelection(new StructuredSelection(
                        table.getItem(i).getData()));
            }
        }
        // A fresh menu is filled by the view, so its entries follow the selection just set.
        MenuManager menu = new MenuManager();
        view.fillContextMenu(menu);
        action(menu, Policy.bind(label)).run();
    }

    /** answers the next dialog: sets the text of its combo, when given, and presses the button */
    private static void answer(String text, String button) {
        Display display = Display.getCurrent();
        // The callback fires once the event loop spins, which is inside the modal dialog opened by
        // the next action, so answer must be called before runOnRow.
        display.timerExec(700, () -> {
            Shell shell = display.getActiveShell();
            if (text != null) {
                // Only the first Combo of the dialog is set.
                UiTest.find(shell, Combo.class).get(0).setText(text);
            }
            UiTest.press(shell, button);
        });
    }

    private static String status(String file) throws Exception {
        return _vss.ss("Status", "$/views/" + file);
    }

    @Test
    public void checkOutsViewListsSortsAndFilters() throws Exception {
        CheckOutView view = checkOuts();
        Table table = view.getTableViewer().getTable();
        List<String> rows = rows(table, CheckOutView.RESOURCE);
        // Only rows in the /views folder are kept, so checkouts elsewhere in the database don't
        // shift the indices.
        rows.removeIf(row -> !row.contains("|/views|"));
        // In the default order a.txt comes before b.txt; its row ends with the comment "mine" and
        // version 1.
        assertTrue(rows.toString(), rows.get(0).startsWith("a.txt|/views|txt|me|"));
        assertTrue(rows.toString(), rows.get(0).endsWith("|mine|1"));
        assertTrue(rows.toString(), rows.get(1).startsWith("b.txt|/views|txt|other|"));

        // Sorting by checkoutee in descending order puts "other" before "me", so b.txt leads.
        check(view, Policy.bind("sort.byCheckoutee"));
        check(view, Policy.bind("sort.descending"));
        assertEquals("b.txt", table.getItem(0).getText(CheckOutView.RESOURCE));
        check(view, Policy.bind("sort.byResource"));
        check(view, Policy.bind("sort.ascending"));
        assertEquals("a.txt", table.getItem(0).getText(CheckOutView.RESOURCE));

        check(view, Policy.bind("filter.onlyOtherCheckouts"));
        assertEquals(Arrays.asList("other"), Arrays.asList(Arrays.stream(table.getItems()).map(i -> i.getText(CheckOutView.USER)).distinct().toArray()));
        check(view, Policy.bind("filter.onlyMyCheckouts"));
        assertEquals(Arrays.asList("me"), Arrays.asList(Arrays.stream(table.getItems()).map(i -> i.getText(CheckOutView.USER)).distinct().toArray()));
        // Toggling the filter a second time brings rows of more than one file back into the table.
        check(view, Policy.bind("filter.onlyMyCheckouts"));
        assertTrue(table.getItemCount() >= 2);
    }

    @Test
    public void checkInWithACommentMakesANewVersion() throws Exception {
        // With comments on, the check-in opens a dialog whose combo takes the comment.
        TelneRex.getInstance().getPreferenceStore().setValue("useComments", true);
        // New content, so the check-in makes version 2.
        Files.writeString(_project.getFile("c.txt").getLocation().toFile().toPath(), "c.txt 2\n");
        CheckOutView view = checkOuts();
        answer("checked in by the test", "OK");
        runOnRow(view, "c.txt", "checkIn.menu");
        // -#1 limits the history to the latest entry.
        assertTrue(_vss.ss("History", "$/views/c.txt", "-#1").contains("Version 2"));
        assertTrue(_vss.ss("History", "$/views/c.txt", "-#1").contains("Comment: checked in by the test"));
        assertTrue(status("c.txt").contains("No checked out files"));
        // The view is not refreshed here, so the row must vanish through the view's own update
        // after the check-in.
        assertTrue(rows(view.getTableViewer().getTable(), CheckOutView.RESOURCE).stream().noneMatch(r -> r.startsWith("c.txt")));
    }

    @Test
    public void undoCheckOutAnsweredNoKeepsTheCheckOut() throws Exception {
        TelneRex.getInstance().getPreferenceStore().setValue("confirmUndoCheckout", true);
        CheckOutView view = checkOuts();
        // The button text includes its mnemonic ampersand.
        answer(null, "&No");
        runOnRow(view, "d.txt", "undoCheckOut.menu");
        // Status still lists d.txt, so the checkout was kept.
        assertTrue(status("d.txt").contains("$/views/d.txt"));
    }

    @Test
    public void compareOpensTheLocalFileAndTheLatestVersion() throws Exception {
        CheckOutView view = checkOuts();
        runOnRow(view, "a.txt", "compare.menu");
        // Drains pending events so the compare editor is open before it is read.
        while (Display.getCurrent().readAndDispatch()) {
        }
        CompareEditorInput input = (CompareEditorInput) page().getActiveEditor().getEditorInput();
        ICompareInput result = (ICompareInput) input.getCompareResult();
        ITypedElement left = result.getLeft();
        ITypedElement right = result.getRight();
        assertEquals("a.txt", left.getName());
        assertEquals("a.txt", right.getName());
        // The right side holds the latest database version, which is still the first one.
        assertEquals("a.txt 1\n", new String(((IStreamContentAccessor) right).getContents().readAllBytes()));
        // Editors are closed without saving so that later tests do not find a compare editor
        // active.
        page().closeAllEditors(false);
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        assertTrue(commands.getCommand("org.telnerex.core.compareWithLatestRemote").isDefined()
                && commands.getCommand("org.telnerex.core.compareWithRemote").isDefined());
    }

    @Test
    public void statusUpdaterReportsANewVersionInTheLogView() throws Exception {
        LogView log = (LogView) page().showView("org.telnerex.ui.logview");
        // This update runs before the check-in so that the second update reports just e.txt's new
        // version, which is why exactly one log row is expected.
        VSSResourceChangeTracker.update();
        _vss.ss("Checkout", "$/views/e.txt", "-Yother", "-GL" + _others);
        Files.writeString(new File(_others, "e.txt").toPath(), "e.txt 2\n");
        _vss.ss("Checkin", "$/views/e.txt", "-Yother", "-Cnew e", "-GL" + _others);
        VSSResourceChangeTracker.update();
        while (Display.getCurrent().readAndDispatch()) {
        }
        // Column 0 is skipped.
        List<String> rows = rows(log._logViewer.getTable(), 1);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Updated|e.txt|/views|"));
        assertTrue(rows.get(0), rows.get(0).endsWith("|Checked in $/views|other|2|new e"));

        // The toolbar's "Clear Log" action must empty the log table.
        action(log.getViewSite().getActionBars().getToolBarManager(), "Clear Log").run();
        assertEquals(0, log._logViewer.getTable().getItemCount());
    }
}
