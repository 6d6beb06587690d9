/*
 * Gives every child of a composite the composite's whole client area, so the pages lie on top of
 * each other. The composite's preferred size is the largest width and largest height over all the
 * children, computed separately.
 */
package org.telnerex.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out the pages of a tab folder: each fills the folder, which is as large as its largest page.
 */
public class TabFolderLayout extends Layout {
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Point size = new Point(0, 0);
        Control[] children = composite.getChildren();
        for (int i = 0; i < children.length; i++) {
            // Children are measured without hints, so each reports its own preferred size.
            Point child = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
            size.x = Math.max(size.x, child.x);
            // Width and height are maxed separately. For example, pages of 200x100 and 150x300
            // give 200x300.
            size.y = Math.max(size.y, child.y);
        }
        if (wHint != SWT.DEFAULT) {
            // A given hint overrides the measured size: a wHint of 400 with the pages above gives
            // 400x300.
            size.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            size.y = hHint;
        }
        return size;
    }

    protected void layout(Composite composite, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        Control[] children = composite.getChildren();
        for (int i = 0; i < children.length; i++) {
            // All children get the same bounds, overlapping one another in the client area.
            children[i].setBounds(area);
        }
    }
}
