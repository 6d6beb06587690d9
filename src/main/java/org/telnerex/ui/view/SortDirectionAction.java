package org.telnerex.ui.view;

import org.eclipse.jface.action.Action;

/**
 * <code>SortDirectionAction</code> provides sorting direction behaviour for <code>CheckOutView</code>
 */

public class SortDirectionAction extends Action {
    /**
     * Reference to the <code>CheckOutView</code>
     */
    private final CheckOutView _view;

    /**
     * Sort direction to be applied
     */
    private final boolean _direction;


    /**
     * direction is the value passed to setReverse on the sorter. isCurrent sets whether the item
     * starts out checked.
     */
    public SortDirectionAction(
        final String label,
        final CheckOutView view,
        final boolean direction,
        final boolean isCurrent) {
        super(label);
        _view = view;
        _direction = direction;
        super.setChecked(isCurrent);
    }


    /**
     * The table is refreshed only when the direction actually changes. The menu check marks are
     * updated either way.
     */
    public void run() {
        CheckOutViewSorter sorter = (CheckOutViewSorter) _view.getTableViewer().getSorter();
        if (sorter.isReverse() != _direction) {
            sorter.setReverse(_direction);
            _view.getTableViewer().refresh(false);
        }

        // update sorting menu state according to the change
        _view.updateSortingState();
    }


    public boolean getDirection() {
        return _direction;
    }
}
