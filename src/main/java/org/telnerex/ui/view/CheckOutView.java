/*
 * Shows open checkouts as ResourceState rows in an SWT table through a TableViewer, with
 * CheckOutViewProvider serving as content provider, label provider and input, and
 * CheckOutViewSorter ordering the rows. The sort column, sort direction, filter choice and column
 * widths live in the "checkOutView" dialog-settings section: they are read when the sort actions
 * are constructed and when the controls and menus are built, and written back from saveState.
 * createPartControl has to run before anything that touches _checkoutViewer, and fillActionBars
 * before saveSettings or updateSortingState, because those use the direction and filter actions it
 * creates. The context menu is refilled from the fixed _contextMenu array each time it is shown,
 * after the selected rows are converted to local resources.
 */
package org.telnerex.ui.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.ResourceState;
import org.telnerex.ui.ActionAdaptor;
import org.telnerex.ui.actions.CheckInAction;
import org.telnerex.ui.actions.MergeAction;
import org.telnerex.ui.actions.RefreshAction;
import org.telnerex.ui.actions.ReplaceCompareAction;
import org.telnerex.ui.actions.UndoCheckOutAction;

/**
 * A view of the open checkouts
 * 
 *  
 */
public class CheckOutView extends ViewPart
{
	// settings
	private static final int FILTER_CHECK_OUTS_OTHER = 3;


	/**
	 * Stored filter codes are 2 for my checkouts and 3 for other users' checkouts; saveSettings
	 * stores -1 for no filter, which matches neither code, so no filter is applied on restore.
	 */
	private static final int FILTER_CHECK_OUTS_MY = 2;


	private static final String FILTER_CHECK_OUTS = "filterCheckOuts";


	private static final String SORT_DIRECTION = "sortDirection";


	private static final String CHECK_OUT_VIEW_SECTION = "checkOutView";


	private static final String SORT_BY_SETTING = "sortBy";


	/**
	 * Suffixed with the column index, e.g. "tagWidth_6" holds the saved width of the COMMENT
	 * column.
	 */
	private static final String TAG_WIDTH = "tagWidth_";

	/**
	 * These indices are positions in columnHeaders and columnLayouts and are stored as each
	 * TableColumn's data, so a clicked header yields the sort column directly.
	 */
	public static final int IMAGE = 0;


	public static final int RESOURCE = 1;


	public static final int IN_FOLDER = 2;


	public static final int TYPE = 3;


	public static final int USER = 4;


	public static final int SINCE = 5;


	public static final int COMMENT = 6;


	public static final int VERSION = 7;

	private static final String[] columnHeaders = {"CheckOutView.image", "CheckOutView.resource",
			"CheckOutView.inFolder", "CheckOutView.type", "CheckOutView.user", "CheckOutView.since",
			"CheckOutView.comment", "CheckOutView.version" };


	/**
	 * Only the first, image column is fixed at 19 pixels and not resizable; getColumnData and
	 * saveSettings use the resizable flag to skip it.
	 */
	private static final ColumnLayoutData[] columnLayouts = {new ColumnPixelData(19, false), // no resize
			new ColumnWeightData(200, 100), new ColumnWeightData(250), new ColumnWeightData(40, 20),
			new ColumnWeightData(75, 40), new ColumnWeightData(75, 40), new ColumnWeightData(150),
			new ColumnWeightData(75, 25) };

	// instance data
	protected TableViewer _checkoutViewer; // gui list of resources

	/**
	 * Serves as the viewer's content provider, label provider and input, and is destroyed and
	 * disposed in dispose.
	 */
	private CheckOutViewProvider _checkoutProvider;

	private SortDirectionAction _sortAscendingAction;

	private SortDirectionAction _sortDescendingAction;

	private FilterAction _showOnlyFilesCheckedOutToMeAction;

	private FilterAction _showOnlyFilesCheckedOutToOthersAction;

	/**
	 * Built during construction, so each action's checked state comes from the stored sort column;
	 * with nothing stored, only the RESOURCE action starts checked. COMMENT and VERSION have no
	 * menu entry but can still be sorted by clicking their headers.
	 */
	private final SortByAction[] _sortByActions = {
			new SortByAction(Policy.bind("sort.byResource"), this, RESOURCE, isSetting(SORT_BY_SETTING, RESOURCE)),

			new SortByAction(Policy.bind("sort.byFolder"), this, IN_FOLDER, isSetting(SORT_BY_SETTING, IN_FOLDER)),

			new SortByAction(Policy.bind("sort.byType"), this, TYPE, isSetting(SORT_BY_SETTING, TYPE)),

			new SortByAction(Policy.bind("sort.byCheckoutee"), this, USER, isSetting(SORT_BY_SETTING, USER)),

			new SortByAction(Policy.bind("sort.since"), this, SINCE, isSetting(SORT_BY_SETTING, SINCE)),

	};

	/**
	 * Created once per view and re-added on every menu show; fillContextMenu adds the Separator as
	 * a contribution item and every other entry as an action, and updateSelection feeds the
	 * current selection to each ActionAdaptor.
	 */
	private final Object[] _contextMenu = {
			new ActionAdaptor(new RefreshAction(), Policy.bind("refresh.menu"), //$NON-NLS-1$
					TelneRex.getImageDescriptor("refresh_image")),
			new ActionAdaptor(new CheckInAction(), Policy.bind("checkIn.menu"), //$NON-NLS-1$
					TelneRex.getImageDescriptor("checkin_image")),
					new ActionAdaptor(new UndoCheckOutAction(), Policy.bind("undoCheckOut.menu")),
					new Separator(),
			new ActionAdaptor(new ReplaceCompareAction(), Policy.bind("compare.menu"), "org.telnerex.core.compareWithLatestRemote"), //$NON-NLS-1$
			new ActionAdaptor(new MergeAction(), Policy.bind("merge.menu")),
	};

	// instance methods

	private boolean isSetting(String settingName, int sortColumn)
	{
		// getInt throws NumberFormatException when the stored value is missing or not an integer;
		// in that case RESOURCE counts as the stored column. Example: with an empty section,
		// isSetting(SORT_BY_SETTING, RESOURCE) is true and isSetting(SORT_BY_SETTING, USER) is
		// false.
		try
		{
			if (getDialogSettings().getInt(settingName) == sortColumn) { return true; }
			return false;
		}
		catch (NumberFormatException e)
		{
			// the default is RESOURCE, so if anything wrong, return true with RESOURCE
			if (sortColumn == RESOURCE) { return true; }
			return false;
		}
	}

	/**
	 * A missing boolean reads as false, so with nothing stored the ascending action (value false)
	 * starts checked.
	 */
	private boolean isSetting(String settingName, boolean value)
	{
		if (getDialogSettings().getBoolean(settingName) == value) { return true; }
		return false;
	}

	/**
	 * Creates the section on first use, so callers always get a non-null section.
	 */
	private IDialogSettings getDialogSettings()
	{
		IDialogSettings settings = TelneRex.getInstance().getDialogSettings().getSection(CHECK_OUT_VIEW_SECTION);
		if (settings == null)
		{
			settings = TelneRex.getInstance().getDialogSettings().addNewSection(CHECK_OUT_VIEW_SECTION);
		}
		return settings;
	}

	private void saveSetting(String settingName, int value)
	{
		IDialogSettings settings = getDialogSettings();
		settings.put(settingName, value);
	}

	private void saveSetting(String settingName, boolean value)
	{
		IDialogSettings settings = getDialogSettings();
		settings.put(settingName, value);
	}

	private void createActions()
	{
		// build the context menu
		MenuManager menuMgr = new MenuManager();
		// Emptying the menu before each show makes fillContextMenu rebuild it for the current
		// selection instead of piling up duplicate items.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr)
			{
				CheckOutView.this.fillContextMenu(mgr);
			}
		});
		Table table = _checkoutViewer.getTable();
		Menu menu = menuMgr.createContextMenu(table);
		table.setMenu(menu);
	}

	protected void fillContextMenu(IMenuManager manager)
	{
		// Runs first so the actions have seen the current selection before they are added to the
		// menu.
		updateSelection();
		for (int i = 0; i < _contextMenu.length; i++)
		{
			Object menuItem = _contextMenu[i];
			if (menuItem instanceof IContributionItem)
			{
				manager.add((IContributionItem) menuItem);
			}
			else
			{
				manager.add((IAction) menuItem);
			}
		}
	}

	/**
	 * Each selected row is taken to be a ResourceState; its local IResource replaces it in the
	 * selection handed to the actions, so they act on workspace resources rather than table rows.
	 */
	private void updateSelection()
	{
		IStructuredSelection selection = (IStructuredSelection) _checkoutViewer.getSelection();
		List<IResource> resources = new ArrayList<IResource>(selection.size());
		for (Iterator i = selection.iterator(); i.hasNext();)
		{
			resources.add(((ResourceState) i.next()).getLocal());
		}
		selection = new StructuredSelection(resources);
		for (int index = 0; index < _contextMenu.length; index++)
		{
			Object menuItem = _contextMenu[index];
			if (menuItem instanceof ActionAdaptor)
			{
				((ActionAdaptor) menuItem).selectionChanged(selection);
			}
		}
	}

	/**
	 * An empty selection yields an empty array, which gotoResource ignores.
	 */
	private IResource[] getSelected()
	{
		IStructuredSelection selection = (IStructuredSelection) _checkoutViewer.getSelection();
		IResource[] resources = new IResource[selection.size()];
		int j = 0;
		for (Iterator i = selection.iterator(); i.hasNext();)
		{
			ResourceState state = (ResourceState) i.next();
			resources[j++] = state.getLocal();
		}
		return resources;
	}

	public void clear()
	{
		_checkoutProvider.clear();
	}

	public void createPartControl(Composite parent)
	{
		// Create the main viewer.
		parent.setLayout(new FillLayout());
		// MULTI lets several rows be selected, which is why gotoResource checks the selection
		// count.
		Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// One listener is shared by every column; it learns which column was clicked from the
		// event source and that column's data.
		SelectionAdapter columnClicker = new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt)
			{
				// Do the long job later so that we don't prevent the redraw
				TelneRex.runAsync(new Runnable() {
					public void run()
					{
						TableColumn column = (TableColumn) evt.getSource();
						int index = ((Integer) column.getData()).intValue();
						// the image column is not sortable
						if (index != IMAGE)
						{
							((CheckOutViewSorter) _checkoutViewer.getSorter()).setSortColumn(index);
							// false skips label updates; the sorter has already changed, so only
							// the row order needs redoing.
							_checkoutViewer.refresh(false);
						}
					}
				});
			}
		};
		// set columns
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		// Columns are created in index order, so column i, columnHeaders[i] and columnLayouts[i]
		// always describe the same column.
		for (int i = 0; i < columnHeaders.length; i++)
		{
			layout.addColumnData(getColumnData(i));
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setData(new Integer(i));
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(Policy.bind(columnHeaders[i]));
			tc.addSelectionListener(columnClicker);
		}
		_checkoutViewer = new TableViewer(table);
		_checkoutProvider = new CheckOutViewProvider(_checkoutViewer, this);
		_checkoutViewer.setContentProvider(_checkoutProvider);
		_checkoutViewer.setLabelProvider(_checkoutProvider);
		// A missing sort column reads as 1, which is RESOURCE, matching the default used by
		// isSetting. The boolean is the direction flag, with true matching the descending action.
		_checkoutViewer.setSorter(new CheckOutViewSorter(_checkoutProvider, getIntSetting(SORT_BY_SETTING),
				getBoolSetting(SORT_DIRECTION)));
		_checkoutViewer.setInput(_checkoutProvider);
		// Opening a row (for example by double-click) goes to gotoResource, which acts only on a
		// single selected file.
		_checkoutViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event)
			{
				gotoResource();
			}
		});

		// Both calls need _checkoutViewer, so they must come after it is created.
		createActions();
		fillActionBars();
	}

	/**
	 * Fixed columns keep their layout. Otherwise a saved width replaces the weight: "tagWidth_6" =
	 * 180 gives ColumnPixelData(180, true), while a missing entry leaves ColumnWeightData(150). A
	 * saved width of exactly 1 counts as nothing saved.
	 */
	private ColumnLayoutData getColumnData(int colNumber)
	{
		ColumnLayoutData columnData = columnLayouts[colNumber];
		if (!columnData.resizable)
		{
			//image has a fixed size
			return columnData;
		}
		int width = getIntSetting(TAG_WIDTH + colNumber);
		if (width == 1)
		{
			// nothing saved
			return columnData;
		}
		return new ColumnPixelData(width, true);
	}

	private boolean getBoolSetting(String settingName)
	{
		return getDialogSettings().getBoolean(settingName);
	}

	private int getIntSetting(String settingName)
	{
		try
		{
			return getDialogSettings().getInt(settingName);
		}
		catch (NumberFormatException e)
		{
			// 1 is the "nothing saved" marker for widths and also equals RESOURCE for the sort
			// column.
			return 1;
		}
	}

	void fillActionBars()
	{
		IActionBars actionBars = getViewSite().getActionBars();
		IMenuManager menu = actionBars.getMenuManager();
		IMenuManager sortMenu = new MenuManager(Policy.bind("sortByMenu.text"));
		menu.add(sortMenu);
		// Add the sort menu
		for (int i = 0; i < _sortByActions.length; i++)
		{
			SortByAction action = _sortByActions[i];
			sortMenu.add(action);
		}
		// sort direction
		sortMenu.add(new Separator());
		_sortAscendingAction = new SortDirectionAction(Policy.bind("sort.ascending"), this, false,
				isSetting(SORT_DIRECTION, false));
		_sortDescendingAction = new SortDirectionAction(Policy.bind("sort.descending"), this, true,
				isSetting(SORT_DIRECTION, true));
		sortMenu.add(_sortAscendingAction);
		sortMenu.add(_sortDescendingAction);
		// filter menu
		IMenuManager filterMenu = new MenuManager(Policy.bind("filterMenu.text"));
		menu.add(filterMenu);
		ViewerFilter myFilter = new FilterMyCheckOuts();
		ViewerFilter otherFilter = new FilterOtherCheckOuts();
		ViewerFilter filter = null;
		// At most one filter is added at startup, chosen by the stored code; the matching
		// FilterAction below starts checked.
		if (isSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_MY))
		{
			// show checked out to Me
			filter = myFilter;
			_checkoutViewer.addFilter(filter);
		}
		else if (isSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_OTHER))
		{
			// show checked out to others
			filter = otherFilter;
			_checkoutViewer.addFilter(filter);
		}
		_showOnlyFilesCheckedOutToMeAction = new FilterAction(Policy.bind("filter.onlyMyCheckouts"), this, myFilter,
				isSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_MY));
		_showOnlyFilesCheckedOutToOthersAction = new FilterAction(Policy.bind("filter.onlyOtherCheckouts"), this, otherFilter,
				isSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_OTHER));
		filterMenu.add(_showOnlyFilesCheckedOutToMeAction);
		filterMenu.add(_showOnlyFilesCheckedOutToOthersAction);
	}

	/**
	 * Only a single selected IFile opens an editor; folders and multiple selections are ignored. A
	 * failure to open shows an error dialog naming the file's full path.
	 */
	protected void gotoResource()
	{
		IResource[] resources = getSelected();
		// if there is more then 1 selected, do nothing
		if (resources.length != 1) { return; }
		IResource resource = resources[0];
		if (resource instanceof IFile)
		{
			IWorkbenchPage page = getSite().getPage();
			try
			{
				IDE.openEditor(page, (IFile) resource, true);
			}
			catch (PartInitException e)
			{
				ErrorDialog.openError(page.getWorkbenchWindow().getShell(), Policy.bind("goto.errorMessage.title"),
						Policy.bind("goto.errorMessage.message", resource.getFullPath()), new Status(IStatus.ERROR,
								"org.telnerex", 100, e.getMessage(), e));
			}
		}
	}

	public void setFocus()
	{
		// Requires createPartControl to have run, since the viewer is created there.
		_checkoutViewer.getControl().setFocus();
	}

	/*
	 * @see WorkbenchPart#dispose
	 */
	public void dispose()
	{
		// Skipped when the view is disposed before its controls were built, because the provider
		// is created in createPartControl.
		if (_checkoutProvider != null)
		{
			_checkoutProvider.destroy();
			_checkoutProvider.dispose();
		}
		super.dispose();
	}

	/**
	 * Saves the settings of this view persistently
	 */
	private void saveSettings()
	{
		// The first checked sort action wins; if none is checked, the stored sort column is left
		// unchanged.
		for (int i = 0; i < _sortByActions.length; i++)
		{
			SortByAction action = _sortByActions[i];
			if (action.isChecked())
			{
				saveSetting(SORT_BY_SETTING, action.getColumnNumber());
				break;
			}
		}
		if (_sortAscendingAction.isChecked())
		{
			saveSetting(SORT_DIRECTION, false);
		}
		else
		{
			saveSetting(SORT_DIRECTION, true);
		}
		// "My checkouts" takes precedence if both filter actions report checked; with neither
		// checked, -1 is stored so no filter is restored.
		if (_showOnlyFilesCheckedOutToMeAction.isChecked())
		{
			saveSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_MY);
		}
		else if (_showOnlyFilesCheckedOutToOthersAction.isChecked())
		{
			saveSetting(FILTER_CHECK_OUTS, FILTER_CHECK_OUTS_OTHER);
		}
		else
		{
			saveSetting(FILTER_CHECK_OUTS, -1);
		}
		// save column widths
		Table table = _checkoutViewer.getTable();
		// no widths can be read from a disposed table
		if (table.isDisposed()) { return; }
		// See whether any columns are resizable
		TableColumn[] columns = table.getColumns();
		// If every resizable column reports width 0, nothing is written and the previously saved
		// widths are kept.
		boolean shouldSave = false;
		for (int i = 0; i < columns.length; i++)
		{
			if (columnLayouts[i].resizable && columns[i].getWidth() != 0)
			{
				shouldSave = true;
				break;
			}
		}
		if (!shouldSave) { return; }

		// Each resizable column is saved under TAG_WIDTH plus its index; the fixed image column
		// never gets an entry.
		for (int i = 0; i < columns.length; i++)
		{
			if (columnLayouts[i].resizable)
			{
				saveSetting(TAG_WIDTH + i, columns[i].getWidth());
			}
		}
	}

	public TableViewer getTableViewer()
	{
		return _checkoutViewer;
	}

	/**
	 * Brings the menu check marks in line with the sorter's actual column and direction. Only the
	 * first viewer filter is passed to both filter actions; with no filters, their check marks are
	 * left as they are.
	 */
	public void updateSortingState()
	{
		CheckOutViewSorter sorter = (CheckOutViewSorter) _checkoutViewer.getSorter();
		for (int i = 0; i < _sortByActions.length; i++)
		{
			SortByAction sortByAction = _sortByActions[i];
			sortByAction.setChecked(sorter.getSortColumn());
		}
		_sortAscendingAction.setChecked(!sorter.isReverse());
		_sortDescendingAction.setChecked(sorter.isReverse());
		ViewerFilter[] filters = _checkoutViewer.getFilters();
		if (filters.length == 0) { return; }
		_showOnlyFilesCheckedOutToMeAction.setChecked(filters[0]);
		_showOnlyFilesCheckedOutToOthersAction.setChecked(filters[0]);
	}

	public void activate()
	{
		// Brings this view to the top of the active page of its workbench window.
		getViewSite().getWorkbenchWindow().getActivePage().bringToTop(CheckOutView.this);
	}

	private static final class FilterMyCheckOuts extends ViewerFilter
	{
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			final ResourceState state = (ResourceState) element;
			// Keeps only rows checked out to the current user.
			return state.isCheckedOutToCurrentUser();
		}

		public boolean isFilterProperty(Object element, String property)
		{
			// Elements are filtered again when an update reports the "refilter" property.
			return property.equals("refilter");
		}
	}

	private static final class FilterOtherCheckOuts extends ViewerFilter
	{
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			final ResourceState state = (ResourceState) element;
			// if the state is not checked out then the show checked out other filter would
			// filter out files we don't really want to show.
			if (state.isCheckedOut() && !state.isCheckedOutToCurrentUser()) { return true; }
			return false;
		}

		public boolean isFilterProperty(Object element, String property)
		{
			return property.equals("refilter");
		}
	}

	public CheckOutViewProvider getCheckoutProvider()
	{
		return _checkoutProvider;
	}

	public void init(IWorkbenchWindow window)
	{
	}

	public void run(IAction action)
	{

	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	public void saveState(IMemento memento)
	{
		// Writes into the dialog-settings section that createPartControl and the sort actions read
		// from, rather than into the memento.
		saveSettings();
	}

}
