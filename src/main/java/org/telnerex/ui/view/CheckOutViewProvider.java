/*
 * Feeds CheckOutView both its rows and its cell texts. getElements reads the check-outs of all
 * shared projects from VSS once and caches them in _states until refresh or destroy clears the
 * cache. clear instead keeps an empty list, so the view stays empty without a VSS call.
 * getColumnText maps each ResourceState field to the column index constants of CheckOutView.
 */
package org.telnerex.ui.view;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.ResourceState;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.mapping.ResourceMapping;
import org.telnerex.core.mapping.ResourceMappingManager;
import org.telnerex.ui.UIUtils;

/**
 * The rows of the Check Outs view: the ResourceStates of the checked-out files of all shared
 * projects, read from VSS when first shown and on refresh, one text per column of CheckOutView.
 */
public class CheckOutViewProvider extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider {
    /**
     * The short date and time format is shared by all rows for the SINCE column.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private final TableViewer _viewer;
    /** null until read from VSS */
    private List<ResourceState> _states;

    public CheckOutViewProvider(TableViewer viewer, CheckOutView view) {
        _viewer = viewer;
    }

    public Object[] getElements(Object input) {
        // Reads VSS only when nothing is cached, so repeated viewer refreshes reuse the list until
        // refresh resets it.
        if (_states == null) {
            _states = read();
        }
        return _states.toArray();
    }

    /**
     * @return the check-outs below the mapped VSS projects of all shared projects
     */
    private List<ResourceState> read() {
        List<ResourceState> states = new ArrayList<ResourceState>();
        // A resource found under more than one mapping is listed once, with the state from the
        // first mapping that reported it.
        Set<IResource> found = new HashSet<IResource>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            TelneRexProvider provider = TelneRexProvider.getProvider((IResource) project);
            // Projects that are not shared are skipped.
            if (provider == null) {
                continue;
            }
            for (ResourceMapping mapping : ResourceMappingManager.getMappings(project)) {
                try {
                    // Always recursive, whatever assumeRecursiveOperation says, so everything
                    // below each mapped VSS project is listed.
                    for (String[] checkOut : provider.getClient().status(mapping.getVSSPath(), true)) {
                        IResource local = provider.getMappingManager().getResource(checkOut[0]);
                        // Check-outs that do not map to a workspace resource are left out.
                        if (local != null && found.add(local)) {
                            states.add(new ResourceState(provider, local, checkOut));
                        }
                    }
                }
                catch (TeamException e) {
                    TelneRex.log(e);
                    UIUtils.displayError(Policy.bind("error.general"), e.getMessage(), e.getStatus());
                }
            }
        }
        return states;
    }

    /**
     * Reads the check-outs from VSS again.
     */
    public void refresh() {
        // Clearing the cache first makes the following viewer refresh call getElements, which
        // reads VSS again.
        _states = null;
        _viewer.refresh();
    }

    /**
     * Empties the view until the next refresh.
     */
    public void clear() {
        // An empty list rather than null, so getElements shows no rows and does not read VSS.
        _states = new ArrayList<ResourceState>();
        _viewer.refresh();
    }

    public void destroy() {
        // Drops the cache without touching the viewer, so the next getElements reads VSS again.
        _states = null;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        // Only the IMAGE column gets an icon, the same shared file image for every row.
        return columnIndex == CheckOutView.IMAGE
                ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE) : null;
    }

    public String getColumnText(Object element, int columnIndex) {
        ResourceState state = (ResourceState) element;
        IResource local = state.getLocal();
        switch (columnIndex) {
            case CheckOutView.RESOURCE:
                return local.getName();
            case CheckOutView.IN_FOLDER:
                // Shows the full workspace path of the parent folder, e.g. /app/src for
                // /app/src/Main.java.
                return local.getParent().getFullPath().toString();
            case CheckOutView.TYPE:
                // Files without an extension get an empty string instead of null.
                return local.getFileExtension() == null ? "" : local.getFileExtension();
            case CheckOutView.USER:
                return state.getCheckOutToUsername();
            case CheckOutView.SINCE:
                // A missing check-out time shows as an empty cell.
                return state.getCheckOutTime() == null ? "" : DATE_FORMAT.format(state.getCheckOutTime());
            case CheckOutView.COMMENT:
                return state.getCheckOutComment();
            case CheckOutView.VERSION:
                return Integer.toString(state.getCheckOutVersion());
            default:
                return "";
        }
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
