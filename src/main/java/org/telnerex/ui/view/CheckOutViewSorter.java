/*
 * Orders the ResourceState rows of the check-out table for a JFace viewer. The column and
 * direction live in mutable fields, which the view can change through the setters before it sorts
 * again. compare uses a typed comparison for two columns. Every other column falls back to
 * comparing the provider's cell text with the comparator inherited from ViewerSorter.
 */
package org.telnerex.ui.view;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.telnerex.core.ResourceState;

/**
 * Sorts the Check Outs view by one column, ascending or reversed: by time for Since, by number
 * for Version, else by the column's text.
 */
public class CheckOutViewSorter extends ViewerSorter {
    private final CheckOutViewProvider _provider;
    private int _sortColumn;
    private boolean _reverse;

    public CheckOutViewSorter(CheckOutViewProvider provider, int sortColumn, boolean reverse) {
        _provider = provider;
        _sortColumn = sortColumn;
        _reverse = reverse;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        ResourceState s1 = (ResourceState) e1;
        ResourceState s2 = (ResourceState) e2;
        int result;
        if (_sortColumn == CheckOutView.SINCE) {
            Date d1 = s1.getCheckOutTime();
            Date d2 = s2.getCheckOutTime();
            // A missing check-out time on either side counts as equal, so such a row ties with
            // every other row. Otherwise the dates compare in time order.
            result = d1 == null || d2 == null ? 0 : d1.compareTo(d2);
        }
        else if (_sortColumn == CheckOutView.VERSION) {
            result = Integer.compare(s1.getCheckOutVersion(), s2.getCheckOutVersion());
        }
        else {
            result = getComparator().compare(_provider.getColumnText(e1, _sortColumn), _provider.getColumnText(e2, _sortColumn));
        }
        // Reversing negates the finished column result, so a tie from a null time stays 0 in both
        // directions.
        return _reverse ? -result : result;
    }

    public int getSortColumn() {
        return _sortColumn;
    }

    public void setSortColumn(int sortColumn) {
        _sortColumn = sortColumn;
    }

    public boolean isReverse() {
        return _reverse;
    }

    public void setReverse(boolean reverse) {
        _reverse = reverse;
    }
}
