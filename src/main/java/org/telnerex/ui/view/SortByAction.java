package org.telnerex.ui.view;

import org.eclipse.jface.action.Action;

/**
 * <code>SortByAction</code> provides column sorting menu item behaviour for <code>CheckOutView</code>
 */
public class SortByAction extends Action {
    /**
     * Reference to the <code>CheckOutView</code>
     */
    private final CheckOutView _view;

    /**
     * Column number to be sorted
     */
    private final int _columnNumber;

    /**
     * initialState sets whether this column's menu item starts out checked.
     */
    public SortByAction(final String label, final CheckOutView view, final int columnNumber, final boolean initialState) {
        super(label);
        _view = view;
        _columnNumber = columnNumber;
        setChecked(initialState);
    }

    /**
     * The table is refreshed only when the column actually changes. The menu check marks are
     * updated either way.
     */
    public void run() {
        CheckOutViewSorter sorter = (CheckOutViewSorter) _view.getTableViewer().getSorter();
        if (sorter.getSortColumn() != _columnNumber) {
            sorter.setSortColumn(_columnNumber);
            _view.getTableViewer().refresh(false);
        }
        // update sorting menu state according to the change
        _view.updateSortingState();
    }

    /**
     * Checks this item only when it represents the given column, so exactly one column item ends
     * up checked.
     */
    public void setChecked(final int columnNumber) {
        setChecked(columnNumber == _columnNumber);
    }

    public int getColumnNumber() {
        return _columnNumber;
    }
}
