/*
 * Shows resource change events reported by VSSResourceChangeTracker as a table, newest first, kept
 * to at most 100 rows. Each batch passed to resourcesChanged is handled on the UI thread via
 * TelneRex.runAsync. Each ResourceChangeEntry is wrapped in a LogEntry, which looks up the
 * resource's last VersionState once, when it is built. The entry is prepended to _entries and
 * added to the TableViewer, then the oldest rows beyond the limit are trimmed from both. init must
 * store the memento before createPartControl builds the columns, since restored widths are read
 * from it, and saveState writes them back. Selecting a row fills the status line, opening a row
 * opens an editor, and the context menu hands the selected resources to a compare action.
 */
package org.telnerex.ui.view;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.ResourceChangeEntry;
import org.telnerex.core.ResourceState;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.VSSResourceChangeTracker;
import org.telnerex.core.VersionState;
import org.telnerex.ui.ActionAdaptor;
import org.telnerex.ui.actions.ReplaceCompareAction;

public class LogView extends ViewPart implements VSSResourceChangeTracker.VSSResourceChangeListener {
    /**
     * Each row pairs a header text with default layout data; the row index must match the case
     * numbers in LogViewerTableLabelProvider.getColumnText and the tagWidth_ keys saved in the
     * memento.
     */
    private static final Object[][] COLUMNS = new Object[][] {
        { "Log Time", new ColumnWeightData(100, 100) },
        { "Kind", new ColumnWeightData(40, 60) },
        { "Resource", new ColumnWeightData(200, 100) },
        { "In Folder", new ColumnWeightData(100, 50) },
            { "Update Time", new ColumnWeightData(100, 100) },
            { "VSS Action", new ColumnWeightData(100, 100) },
        { "Username", new ColumnWeightData(50, 80) },
        { "Version", new ColumnWeightData(40, 60) },
            { "Comment", new ColumnWeightData(100, 100) },
    };

    /**
     * Datetime formatter *
     */
    private static final DateFormat DATE_TIME_INSTANCE = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT);
    /**
     * Caps both how many entries one batch may add and how many rows the table keeps overall.
     */
    private static final int MAX_LINES = 100;

    /**
     * PREFIX used for column widths
     */
    private static final String TAG_WIDTH = "tagWidth_";

    /**
     * Log Entries
     */
    protected final LinkedList<LogEntry> _entries = new LinkedList<>();

    /**
     * Created in createPartControl; every method touching the table assumes that has already run.
     */
    protected TableViewer _logViewer;

    /**
     * Memento for "saving/restore state" of that logview
     */
    private IMemento _memento;

    /**
     * All widget work is inside the posted Runnable, so the tracker's call returns without
     * touching the table itself.
     */
    public void resourcesChanged(final Collection entries) {
        TelneRex.runAsync(new Runnable() {
            public void run() {
                // Redraw is off while a batch is added and trimmed, so the table repaints once
                // instead of once per row.
                _logViewer.getTable().setRedraw(false);

                int count = 0;
                // Only the first 100 entries in the batch's iteration order are taken; a batch of
                // 150 adds 100 and ignores the remaining 50.
                for (Iterator iterator = entries.iterator(); iterator.hasNext() && count < MAX_LINES; count++) {
                    ResourceChangeEntry entry = (ResourceChangeEntry) iterator.next();
                    LogEntry logEntry = new LogEntry(entry);
                    appendToLog(logEntry);
                }
                checkLineCount();

                // appendToLog prepends, so the first element is the last entry appended in this
                // batch.
                _logViewer.reveal(_entries.getFirst());
                _logViewer.getTable().setRedraw(true);
                getViewSite().getWorkbenchWindow().getActivePage().bringToTop(LogView.this);
            }

        });
    }

    /**
     * _entries is kept newest first so that removeLast in removeLines drops the oldest; the row
     * order shown comes from LogViewSorter, not from this insertion order.
     */
    protected void appendToLog(final LogEntry entry) {
        // addFirst - from the beginning of the _entries
        _entries.addFirst(entry);
        _logViewer.add(entry);
    }

    /**
     * Example: 100 rows plus a batch of 30 gives 130 entries, so removeLines drops the 30 oldest
     * from both the list and the table.
     */
    protected void checkLineCount() {
        if (_entries.size() > MAX_LINES) {
            removeLines();
        }
    }

    /**
     * Context Menu Items
     */
    private final Object[] _contextMenu = new Object[] {
        new ActionAdaptor(new ReplaceCompareAction(), Policy.bind("compare.menu"), "org.telnerex.core.compareWithRemote"),
    };

    /**
     * Called every time the menu opens, because the menu manager empties the menu first, so the
     * selection is pushed to the actions before they are added again.
     */
    protected void fillContextMenu(final IMenuManager manager) {
        updateSelection();
        for (int i = 0; i < _contextMenu.length; i++) {
            Object menuItem = _contextMenu[i];
            if (menuItem instanceof IContributionItem)
                manager.add((IContributionItem) menuItem);
            else
                manager.add((IAction) menuItem);
        }
    }

    /**
     * Passes the resources of the selected log entries to the context menu actions
     */
    private void updateSelection() {
        // Converts the selected LogEntry rows into their resources, the element type the context
        // menu actions receive.
        List resources = new ArrayList();
        IStructuredSelection selection = (IStructuredSelection) _logViewer.getSelection();
        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
            LogEntry entry = (LogEntry) iterator.next();
            resources.add(entry.getResource());
        }
        selection = new StructuredSelection(resources);
        for (int index = 0; index < _contextMenu.length; index++) {
            Object menuItem = _contextMenu[index];
            // Only ActionAdaptor items get the new selection; other menu items are added
            // unchanged.
            if (menuItem instanceof ActionAdaptor) {
                ActionAdaptor actionAdaptor = (ActionAdaptor) menuItem;
                actionAdaptor.selectionChanged(selection);
            }
        }
    }

    /**
     * Widths may come from the memento via getColumnData, but the resizable flag is always taken
     * from the defaults in COLUMNS.
     */
    private void createColumns(final Table table) {
        TableLayout layout = new TableLayout();
        table.setLayout(layout);
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText((String) COLUMNS[i][0]);
            ColumnLayoutData columnLayout = getColumnData(i);
            layout.addColumnData(columnLayout);
            column.setResizable(((ColumnLayoutData) COLUMNS[i][1]).resizable);
        }
    }

    public void createPartControl(final Composite parent) {
        //FillLayout is used to create the layout
        parent.setLayout(new FillLayout());
        // SWT.SINGLE keeps the selection to at most one row, which is what gotoResource and the
        // status message expect.
        final Table table = new Table(parent,
            SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        _logViewer = new TableViewer(table);
        //Selection Listener
        _logViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
                updateStatusMessage((IStructuredSelection) event.getSelection());
            }
        });

        _logViewer.addOpenListener(new IOpenListener() {
            public void open(final OpenEvent event) {
                gotoResource();
            }
        });

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        createColumns(table);
        // Newest entries are shown at the top; see LogViewSorter.
        _logViewer.setSorter(new LogViewSorter());
        //don't use a delegating label provider
        _logViewer.setLabelProvider(new LogViewerTableLabelProvider());
        getViewSite().getActionBars().getToolBarManager().add(new ClearAction());
        
        // Registered only once the viewer exists, since a notification posts work that uses
        // _logViewer; dispose deregisters.
        VSSResourceChangeTracker.register(this); 
        createActions();
    }

    private void createActions() {
        MenuManager menuMgr = new MenuManager();
        // With remove-all-when-shown, the menu is rebuilt from scratch by fillContextMenu before
        // each display.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(final IMenuManager mgr) {
                fillContextMenu(mgr);
            }
        });
        Table table = _logViewer.getTable();
        Menu menu = menuMgr.createContextMenu(table);
        table.setMenu(menu);
    }

    public void dispose() {
        VSSResourceChangeTracker.deregister();
        super.dispose();
    }

    /**
     * Shared short date and time format, used for both the Log Time and Update Time columns and
     * the status text.
     */
    String format(final Date date) {
        return DATE_TIME_INSTANCE.format(date);
    }

    /**
     * Builds the status line text as kind, name and, when a version is known, modification time,
     * user and comment, for example "Updated, A.java, <time>, <user> - <comment>"; newlines in the
     * comment are flattened so the text stays on one line.
     */
    private String format(final LogEntry entry) {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(getKind(entry.getKind())).append(", ");
        buffer.append(entry.getResource().getName());
        VersionState versionState = entry.getVersionState();
        if (versionState != null) {
            buffer.append(", ").append(format(versionState.getModificationTime())).append(", ").append(
                versionState.getUserName());
            if (versionState.getComment() != null && versionState.getComment().length() > 0) {
                buffer.append(" - ").append(replaceNewLine(versionState.getComment()));
            }
        }
        return buffer.toString();
    }

    /**
     * The array is sized to the selection and filled in iteration order, so it is empty when
     * nothing is selected.
     */
    private IResource[] getSelected() {
        IStructuredSelection selection = (IStructuredSelection) _logViewer.getSelection();
        IResource[] resources = new IResource[selection.size()];
        int index = 0;
        for (Iterator iterator = selection.iterator(); iterator.hasNext(); index++) {
            LogEntry entry = (LogEntry) iterator.next();
            resources[index] = entry.getResource();
        }
        return resources;
    }

    /**
     * Acts only when exactly one resource is selected and it is a file; folders and projects are
     * ignored.
     */
    protected void gotoResource() {
        IResource[] resources = getSelected();

        if (resources.length != 1) {
            return;
        }

        IResource resource = resources[0];
        if (resource instanceof IFile) {
            IWorkbenchPage page = this.getSite().getPage();

            try {
                //Opening an editor on the resource
                IDE.openEditor(page, (IFile) resource, true);
            } catch (PartInitException ex) {
                String title = Policy.bind("goto.errorMessage.title"); //$NON-NLS-1$
                String message = Policy.bind("goto.errorMessage.message", resource.getFullPath()); //$NON-NLS-1$
                // The PartInitException is wrapped in an ERROR status so the dialog can show its
                // message and details.
                ErrorDialog.openError(
                    page.getWorkbenchWindow().getShell(),
                    title,
                    message,
                    new Status(IStatus.ERROR, "org.telnerex", 100, ex.getMessage(), ex));
            }
        }
    }

    /**
     * A width saved under tagWidth_<index> replaces the default weight with a fixed pixel width;
     * for example, a saved tagWidth_2 of 250 makes the Resource column 250 pixels wide, keeping
     * the default resizable flag.
     */
    private ColumnLayoutData getColumnData(final int columnIndex) {
        ColumnLayoutData data = (ColumnLayoutData) COLUMNS[columnIndex][1];
        if (_memento != null) {
            Integer columnWidth = _memento.getInteger(TAG_WIDTH + columnIndex);
            if (columnWidth != null) {
                data = new ColumnPixelData(columnWidth.intValue(), data.resizable);
            }
        }
        return data;
    }

    /**
     * Kinds other than ADDED, UPDATED and REMOVED yield an empty string, so the Kind column and
     * the status text show nothing for them.
     */
    String getKind(final int kind) {
        switch (kind) {
            case ResourceChangeEntry.ADDED : {
                return "Added";
            }
            case ResourceChangeEntry.UPDATED : {
                return "Updated";
            }
            case ResourceChangeEntry.REMOVED : {
                return "Removed";
            }
            default : {
                return "";
            }
        }
    }

    /**
     * Returns null when nothing is selected, so updateStatusMessage leaves the status line
     * unchanged.
     */
    private String getStatusMessage(final IStructuredSelection selection) {
        LogEntry entry = (LogEntry) selection.getFirstElement();
        if (entry != null) {
            return format(entry);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IViewPart#init(org.eclipse.ui.IViewSite, org.eclipse.ui.IMemento)
     */
    public void init(final IViewSite site, final IMemento memento) throws PartInitException {
        // The memento may be null, for example when no state was saved; getColumnData then keeps
        // the defaults.
        super.init(site);
        _memento = memento;
    }

    private void removeLines() {
        int numToRemove = _entries.size() - MAX_LINES;
        if (numToRemove <= 0)
            return;
        for (int i = 0; i < numToRemove; i++) {
            Object entry = _entries.removeLast();
            if (entry != null) {
                _logViewer.remove(entry);
            }
        }
    }

    /**
     * Widths are written only if at least one resizable column has a nonzero width, so a table
     * that was never laid out does not overwrite the defaults with zeros; non-resizable columns
     * are never saved.
     */
    public void saveState(final IMemento memento) {
        if (!_logViewer.getTable().isDisposed()) {
            TableColumn[] columns = _logViewer.getTable().getColumns();
            boolean save = false;
            for (int i = 0; i < columns.length; i++) {
                if (!((ColumnLayoutData) COLUMNS[i][1]).resizable)
                    continue;

                if (columns[i].getWidth() != 0) {
                    save = true;
                    break;
                }
            }

            if (save) {
                for (int i = 0; i < columns.length; i++) {
                    if (!((ColumnLayoutData) COLUMNS[i][1]).resizable)
                        continue;

                    memento.putInteger(TAG_WIDTH + i, columns[i].getWidth());
                }
            }
        }
    }

    public void setFocus() {
        // noop
    }

    void updateStatusMessage(final IStructuredSelection selection) {
        String message = getStatusMessage(selection);
        if (message != null) {
            getViewSite().getActionBars().getStatusLineManager().setMessage(message);
        }
    }

    /**
     * A CR LF pair becomes two spaces, not one.
     */
    protected String replaceNewLine(final String string) {
        return string.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Posts the lookup to the UI thread; the active window and its page are both checked because
     * either can be null.
     */
    public static void initialize() {
        TelneRex.runAsync(new Runnable() {
            public void run() {
                IWorkbenchWindow activeWorkbenchWindow = TelneRex.getInstance().getWorkbench().getActiveWorkbenchWindow();

                if (activeWorkbenchWindow != null) {
                    IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
                    if (activePage != null) {
                        activePage.findView("org.telnerex.ui.logview");
                    }
                }
            }
        });
    }

    /**
     * <i>Clear log</i> action. Removes all entries from the LogView table.
     */
    private class ClearAction extends Action {
        public ClearAction() {
            super("Clear Log", TelneRex.getImageDescriptor("action_log_clear"));
            this.setToolTipText("Clear Log");
        }
        
        /**
         * The array of rows is taken before the list is cleared, so the viewer receives every
         * entry to remove.
         */
        public void run() {
            _logViewer.remove(_entries.toArray());
            _entries.clear();
        }
    }
    /**************************************************************************************************
     * LogEntry is a class that will contain a number of log entries of the plugin<br>
     */
    public class LogEntry {
        /**
         * The version state is captured once at construction, so later changes to the resource do
         * not alter an existing row.
         */
        private final ResourceChangeEntry _entry;
        private final VersionState _versionState;

        public LogEntry(final ResourceChangeEntry entry) {
            _entry = entry;
            // getLastVersion calls getKind, which reads _entry, so _entry must be assigned before
            // this line.
            _versionState = getLastVersion(entry.getResource());
        }

        public int getKind() {
            return _entry.getKind();
        }

        /**
         * Get last version of the resource, or null for removed resources
         * 
         * @return VersionState
         */
        private VersionState getLastVersion(final IResource resource) {
            // Removed resources get no version lookup, so columns 4 to 8 stay empty.
            if (getKind() == ResourceChangeEntry.REMOVED) {
                return null;
            }
            // Without a provider for the resource the version state stays null, and columns 4 to 8
            // and the status details stay empty.
            final TelneRexProvider provider = TelneRexProvider.getProvider(resource);
            if(provider != null) {
            	ResourceState state = provider.getState(resource);
            	return state.getLastVersionState();
            }
            
            return null;
        }

        public IResource getResource() {
            return _entry.getResource();
        }

        public Date getTime() {
            return _entry.getTime();
        }

        /**
         * Requires a non-null version state, which removed resources and resources without a
         * provider do not have.
         */
        public int getVersion() {
            return _versionState.getVersionNumber();
        }

        public VersionState getVersionState() {
            return _versionState;
        }
    }

    /**
     * LogViewerTableLabelProvider is used to provide Label of LogView
     */
    public class LogViewerTableLabelProvider extends LabelProvider implements ITableLabelProvider {

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
         */
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
         */
        public String getColumnText(final Object element, final int columnIndex) {
            // A null version state breaks out of the outer switch to the final return, so columns
            // 4 to 8 show an empty string.
            LogEntry entry = (LogEntry) element;
            VersionState versionState;
            switch (columnIndex) {
                //[Log Time]
                case 0 : {
                    return format(entry.getTime());
                }
                //[Kind]
                case 1 : {
                    return getKind(entry.getKind());
                }
                //[Resource]
                case 2 : {
                    return entry.getResource().getName();
                }
                //[In Folder]
                case 3 : {
                    // Shows the parent's workspace path, for example /proj/src for the file
                    // /proj/src/A.java.
                    return entry.getResource().getParent().getFullPath().toString();
                }
                //[Update Time] [VSS Action] [UserName] [Version] [Comment]
                case 4 :
                case 5 :
                case 6 :
                case 7 :
                case 8 : {
                    versionState = entry.getVersionState();
                    if(versionState == null) {
                    	break;
                    }
                    switch(columnIndex)
                    {
                    	//[Update Time]
                        case 4 : {
                            return format(versionState.getModificationTime());
                        }
                    	//[VSS Action]
                    	case 5 : {
                            return versionState.getAction();
                    	}
                    	//[UserName]
                        case 6 : {
                            return versionState.getUserName();
                        }
                    	//[Version]
                        case 7 : {
                            return Integer.toString(versionState.getVersionNumber());
                        }
                    	//[Comment]
                        case 8 : {
                            // A null or empty comment falls through to the inner default, which
                            // breaks into the outer default and returns an empty string.
                            if ((versionState.getComment() != null) && (versionState.getComment().length() > 0))
                                return replaceNewLine(versionState.getComment());
                        }
                        default:{
                        	break;
                        }
                    }
                }
                default : {
                    return "";
                }
            }
            return "";
        }
    }
    /*************************************************************************************************
     * LogViewSorter sorts the LogView entries, newest first<br>
     */
    public static class LogViewSorter extends ViewerSorter {
        public LogViewSorter() {
        }
        /**
         * Compares entries by time, newest first <br>
         * return: greater than 0 or less than 0, never 0
         */
        public int compare(final Viewer viewer, final Object e1, final Object e2) {
            LogEntry entry1 = (LogEntry) e1;
            LogEntry entry2 = (LogEntry) e2;
            // The arguments are swapped to sort newest first: if e1 is older, the result is
            // positive and e1 sorts after e2.
            int comp = entry2.getTime().compareTo(entry1.getTime());
            if (comp == 0) {
                //we want no equality, to prevent duplicate entries from collapsing to one entry
                comp = 1;
            }
            return comp;
        }
    }
}
