/*
 * Drives SelectionList directly on an SWT table inside a throwaway shell. It checks where add
 * inserts rows and that getItems reads the check marks back from the table.
 */
package org.telnerex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;
import org.telnerex.ui.SelectionList;

public class SelectionListTest {
    /**
     * JUnit creates a new instance for each test method, so these initializers make a fresh shell
     * per test, and dispose closes it afterwards.
     */
    private final Shell _shell = new Shell();
    private final Composite _parent = new Composite(_shell, 0);

    @After
    public void dispose() {
        _shell.dispose();
    }

    private SelectionList create(boolean checkable) {
        // The anonymous subclass only fills in getNewInputObject, returning null; these tests add
        // items by calling add directly.
        return new SelectionList("list", "List", _parent, checkable) {
            protected ListItem getNewInputObject() {
                return null;
            }
        };
    }

    /** the parent holds the label, the table and the button box */
    private Table table() {
        return (Table) _parent.getChildren()[1];
    }

    @Test
    public void insertsAfterTheSelectedRowOrAtTheTop() {
        SelectionList list = create(false);
        list.add(new SelectionList.ListItem("a"));
        list.add(new SelectionList.ListItem("b"));
        // With no row selected, add puts the new row at the top, so b comes before a.
        assertEquals("b", list.getItem(0).getName());
        table().setSelection(0);
        // With row 0 (b) selected, c goes right after it, giving b, c, a; removing index 1 then
        // leaves b, a.
        list.add(new SelectionList.ListItem("c"));
        assertEquals("c", list.getItem(1).getName());
        assertEquals("a", list.getItem(2).getName());
        list.remove(1);
        assertEquals(2, list.getItemCount());
        assertEquals("a", list.getItem(1).getName());
    }

    @Test
    public void getItemsReadsBackTheCheckState() {
        SelectionList list = create(true);
        list.add(new SelectionList.ListItem("a", true));
        list.add(new SelectionList.ListItem("b", false));
        // Row 0 holds b, the item added last, and its false flag is flipped on the widget. This
        // shows that getItems reads the check state from the table, not from the items' initial
        // flags.
        table().getItem(0).setChecked(true);
        table().getItem(1).setChecked(false);
        SelectionList.ListItem[] items = list.getItems();
        assertEquals("b", items[0].getName());
        assertTrue(items[0].isChecked());
        assertFalse(items[1].isChecked());
    }
}
