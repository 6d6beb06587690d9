package org.telnerex.ui.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;
import org.telnerex.Policy;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.tree.VSSResource;
import org.telnerex.ui.UIUtils;

/**
 * View part that shows the repository tree of one project. Its pop-up menu hands the Eclipse
 * resources mapped from the selected repository entries to contributed actions, not the entries
 * themselves.
 */
public final class VSSTreeView extends ViewPart
{
	/** Provider of the shown resources */
	private TelneRexProvider _provider;

	public static final String VSS_TREE_VIEW = "org.telnerex.ui.tree.VSSTreeView";

	// ///////////////////////////////////////////
	// Member Variables
	//

	final VSSTree _vssTree;

	private IAction _collapseAllAction;

	// ///////////////////////////////////////////
	// Member Methods
	//

	public VSSTreeView()
	{
		_vssTree = new VSSTree(true);
	}

	private void createToolbar()
	{
		IToolBarManager mgr= getViewSite().getActionBars().getToolBarManager();

		_collapseAllAction= new CollapseAllAction(Policy.bind("CollapseAllAction.title"));
		_collapseAllAction.setToolTipText(Policy.bind("CollapseAllAction.toolTip"));
		_collapseAllAction.setImageDescriptor(UIUtils.getPlattformImageDescriptor("elcl16/collapseall.png"));
		mgr.add(_collapseAllAction);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent)
	{
		_vssTree.createContents(parent);
		createToolbar();
		// adds the pop up menu to the tree view
		MenuManager menuMgr= new MenuManager();
		// The menu is emptied before every showing, so the listener rebuilds the standard groups
		// each time; createStandardGroups only adds them to an empty menu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr)
			{
				// The groups must exist before fillContextMenu and before contributions are
				// placed, because contributions target these ids, for example "additions".
				createStandardGroups(mgr);
				fillContextMenu(mgr);
			}
		});
		Menu menu= menuMgr.createContextMenu(_vssTree.getTree());
		_vssTree.getTree().setMenu(menu);
		
		SelectionHandler handler = new SelectionHandler();
		_vssTree.getTreeViewer().addSelectionChangedListener(handler);
		
		// The handler is the selection provider here, so object contributions see the converted
		// IResource selection rather than VSSResource items.
		getSite().registerContextMenu(menuMgr, handler);		
	}

	protected void fillContextMenu(IMenuManager mgr)
	{
		// empty for now
	}

	/**
	 * Show the resource
	 * 
	 * @param resource
	 *            IProject or IFolder representing a resource in the repository.
	 */
	public void showResource(IResource resource)
	{
		// A resource without a provider leaves the view, its provider and its selection as they
		// were.
		TelneRexProvider provider = TelneRexProvider.getProvider(resource);
		if (provider != null)
		{
			_provider = provider;
			setTitle(resource);
			_vssTree.setResource(resource);
		}
	}

	/**
	 * Sets the title on the view page
	 * 
	 * @param resource
	 */
	private void setTitle(IResource resource)
	{
		setPartName(Policy.bind("VSSTreeView.title", _provider.getDecorationProjectLocation()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#setFocus()
	 */
	public void setFocus()
	{
	}

	/**
	 * Creates standard global groups for pop-up menus. If the menu is not empty,
	 * it will do nothing.
	 * 
	 * @param menu
	 *            Pop-up menu.
	 */
	public static void createStandardGroups(IMenuManager menu)
	{
		// Guard so that a menu which already has items does not get a second set of groups.
		if (!menu.isEmpty()) { return; }

		menu.add(new Separator("group.new"));
		menu.add(new GroupMarker("group.goto"));
		menu.add(new GroupMarker("group.open"));
		menu.add(new Separator("group.show"));
		menu.add(new Separator("group.build"));
		menu.add(new Separator("group.reorganize"));
		menu.add(new GroupMarker("group.generate"));
		menu.add(new Separator("group.search"));
		menu.add(new Separator("additions")); //$NON-NLS-1$
		menu.add(new Separator("group.viewerSetup"));
		menu.add(new Separator("group.properties"));
	}

	// ///////////////////////////////////////////
	// Inner Classes
	//

	private class CollapseAllAction extends Action
	{

		public CollapseAllAction(String title)
		{
			super(title);
		}

		public void run()
		{
			if (VSSTreeView.this._vssTree != null)
			{
				VSSTreeView.this._vssTree.getTreeViewer().collapseAll();
			}
		}
	}


	
    /**
	 * Converts the selection containing <code>VSSResource</code>
	 * to one containing Eclipse (local) resources. Other object types
	 * and resources without a local mapping are skipped.
	 * 
	 * @param selection
	 * @return The converted selection or <code>null</code> if the
	 * selection is not structured or no provider is set.
	 */
	protected IStructuredSelection convertSelection(ISelection selection)
	{
		// Returns null when no provider is set or the selection is not structured. setSelection
		// ignores null, so listeners keep the previous selection.
		if (selection instanceof IStructuredSelection && _provider != null)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object[] items = structuredSelection.toArray();
			List resourceItems = new ArrayList(items.length);
			for (int i = 0; i < items.length; i++)
			{
				Object object = items[i];
				if (object instanceof VSSResource)
				{
					// Entries with no local mapping and non-VSSResource items are dropped, so the
					// result may be empty. Order follows the tree selection.
					IResource resource = _provider.getMappingManager().getResource(((VSSResource)object).getVSSPath());
					if (resource != null)
					{
						resourceItems.add(resource);
					}
				}
			}
			return new StructuredSelection(resourceItems);
		}
		return null;
	}

	private class SelectionHandler implements ISelectionChangedListener, ISelectionProvider
	{
		
		private final Collection _selectionChangedListeners = new ArrayList(1);
		/**
		 * Stays null until the first structured selection is converted, so getSelection may return
		 * null.
		 */
		private IStructuredSelection _selection;
		
		public SelectionHandler()
		{
			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		 */
		public void selectionChanged(SelectionChangedEvent event)
		{
			setSelection(convertSelection(event.getSelection()));			
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
		 */
		public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
			_selectionChangedListeners.add(listener);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
		 */
		public ISelection getSelection()
		{

			return _selection;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
		 */
		public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
			_selectionChangedListeners.remove(listener);			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
		 */
		public void setSelection(ISelection selection)
		{
			// Null and non-structured selections are ignored without notifying listeners.
			if (selection instanceof IStructuredSelection)
			{
				_selection = (IStructuredSelection) selection;
				fireSelectionChanged();
			}			
		}

		private void fireSelectionChanged()
		{

			if (_selectionChangedListeners.size() > 0)
			{
				// One event object is shared by all listeners.
				SelectionChangedEvent event = new SelectionChangedEvent(this, _selection);
				for (Iterator i = _selectionChangedListeners.iterator(); i.hasNext();)
				{
					// Listeners must not add or remove listeners from inside the callback, since
					// the list is iterated directly.
					ISelectionChangedListener listener = (ISelectionChangedListener) i.next();
					listener.selectionChanged(event);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose()
	{
		// The tree is disposed before the part itself.
		if (_vssTree != null)
		{
			_vssTree.dispose();
		}
		super.dispose();
	}

}
