/*
 * Tests the VSS tree view and the VSS folder chooser against a database with $/tree, $/tree/sub,
 * $/tree/a.txt and a sibling $/other, with the project 'tree' shared to $/tree. The view test
 * shows the project, checks the tree contents and converts VSS selections back to workspace
 * resources. The dialog test preselects a folder, moves the selection up one level and confirms
 * it.
 */
package org.telnerex.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.tree.VSSResource;
import org.telnerex.tests.Vss;
import org.telnerex.ui.UiTest;

public class VSSTreeTest {
    private static Vss _vss;
    private static IProject _project;

    @BeforeClass
    public static void createDatabase() throws Exception {
        _vss = new Vss();
        _vss.ss("Create", "$/tree");
        _vss.ss("Create", "$/tree/sub");
        _vss.ss("Create", "$/other");
        _vss.add("$/tree", "a.txt");
        _project = _vss.share("tree", "$/tree");
    }

    @Test
    public void viewShowsTheProjectsVSSTreeAndSelectsLocalResources() throws Exception {
        VSSTreeView view = (VSSTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(VSSTreeView.VSS_TREE_VIEW);
        view.showResource(_project);
        assertEquals("VSS Tree $/tree", view.getPartName());
        // Expands every node so the child TreeItems exist to be read.
        view._vssTree.getTreeViewer().expandAll();
        TreeItem root = view._vssTree.getTree().getItem(0);
        assertEquals("tree", root.getText());
        // Folders are listed before files, so sub comes ahead of a.txt.
        assertEquals("[sub, a.txt]", Arrays.toString(Arrays.stream(root.getItems()).map(TreeItem::getText).toArray()));

        // The selection mixes an existing file, a path with no local resource and a folder; the
        // path without a resource is left out of the converted list.
        StructuredSelection selection = new StructuredSelection(new Object[] { new VSSResource("$/tree/a.txt", false),
                new VSSResource("$/tree/gone.txt", false), new VSSResource("$/tree/sub", true) });
        assertEquals(Arrays.asList(_project.getFile("a.txt"), _project.getFolder("sub")),
                view.convertSelection(selection).toList());

        // a resource without a provider leaves the shown tree and its selections as they were
        view.showResource(ResourcesPlugin.getWorkspace().getRoot().getProject("unshared-tree"));
        assertEquals("VSS Tree $/tree", view.getPartName());
        // The earlier selection still converts to the same two resources.
        assertEquals(2, view.convertSelection(selection).size());
    }

    @Test
    public void folderDialogReturnsTheChosenVSSProject() {
        VSSFolderSelectionDialog dialog = new VSSFolderSelectionDialog(Display.getCurrent().getActiveShell(), _project,
                new RepositoryConfiguration(_vss.dir.getPath(), "me", ""));
        // A non-blocking open lets the test read and change the tree, and setSelection before open
        // decides which item starts selected.
        dialog.setBlockOnOpen(false);
        dialog.setSelection("$/tree/sub");
        dialog.open();
        Tree tree = UiTest.find(dialog.getShell(), Tree.class).get(0);
        assertEquals("sub", tree.getSelection()[0].getText());
        // Selecting the parent of sub chooses $/tree, and pressing OK keeps it, so getSelection
        // still returns it after the dialog has closed.
        tree.setSelection(tree.getSelection()[0].getParentItem());
        UiTest.press(dialog.getShell(), "OK");
        assertEquals("$/tree", dialog.getSelection());
    }
}
