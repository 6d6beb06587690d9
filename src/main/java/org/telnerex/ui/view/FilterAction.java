/*
 * A check-box menu action that puts one ViewerFilter into the Check Outs table or takes it out,
 * then has the view update its sorting state.
 */
package org.telnerex.ui.view;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A filter of the Check Outs view's menu. Checking it makes its filter the view's only one;
 * unchecking it shows all rows.
 */
public class FilterAction extends Action {
    private final CheckOutView _view;
    private final ViewerFilter _filter;

    public FilterAction(String label, CheckOutView view, ViewerFilter filter, boolean checked) {
        super(label, AS_CHECK_BOX);
        _view = view;
        _filter = filter;
        setChecked(checked);
    }

    public void run() {
        // A new array is passed on every run, and an empty array rather than null clears the
        // filtering.
        _view.getTableViewer().setFilters(isChecked() ? new ViewerFilter[] { _filter } : new ViewerFilter[0]);
        _view.updateSortingState();
    }

    /**
     * Checks this action when the filter is its own.
     */
    public void setChecked(ViewerFilter filter) {
        setChecked(filter == _filter);
    }
}
