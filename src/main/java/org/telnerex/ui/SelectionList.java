/*
 * Provides an abstract preference field editor that shows ListItem objects in a single-selection
 * SWT table, optionally with check boxes, next to a column of Add and Remove buttons. Subclasses
 * supply new items through getNewInputObject; one shared selection listener routes clicks on the
 * buttons and the table to addPressed, removePressed and selectionChanged. Each TableItem carries
 * its ListItem as data, and getItems copies the table's check state back into those objects.
 * doLoad, doLoadDefault and doStore do nothing, so filling and reading the list is left to callers
 * of add, removeAll and getItems.
 */
package org.telnerex.ui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public abstract class SelectionList extends FieldEditor
{
   /**
    * Set to null when the table is disposed; setFocus checks for that, while the other table
    * methods expect a live table.
    */
   Table _table;

   protected Composite _buttonBox;

   protected Button _addButton;

   protected Button _removeButton;

   private SelectionListener _selectionListener;

   private boolean _checkable;

   protected SelectionList(String name, String labelText, Composite parent)
   {
      this(name, labelText, parent, false);
   }

   /**
    * _checkable is assigned before createControl because FieldEditor.createControl calls
    * doFillIntoGrid, which reads it to choose the table style.
    */
   protected SelectionList(String name, String labelText, Composite parent, boolean checkable)
   {
      init(name, labelText);
      _checkable = checkable;
      createControl(parent);
   }

   /**
    * Stops presenting the default value even when the subclass returns null and nothing is added.
    */
   protected void addPressed()
   {
      setPresentsDefaultValue(false);
      ListItem input = getNewInputObject();
      if (input != null)
      {
         add(input);
         selectionChanged();
      }
   }

   protected abstract ListItem getNewInputObject();

   /**
    * The label spans the whole row and the table all but one column, leaving the last column for
    * the button box.
    */
   protected void adjustForNumColumns(int numColumns)
   {
      Control control = getLabelControl();
      ((GridData) control.getLayoutData()).horizontalSpan = numColumns;
      ((GridData) _table.getLayoutData()).horizontalSpan = numColumns - 1;

   }

   protected void createButtons(Composite buttonBox)
   {
      _addButton = createPushButton(buttonBox, "ListEditor.add");
      _removeButton = createPushButton(buttonBox, "ListEditor.remove");
   }

   /**
    * The key is looked up in JFaceResources for the button text; the button is 14 vertical dialog
    * units high and at least 61 horizontal units wide, or its natural width if that is larger.
    */
   protected Button createPushButton(Composite parent, String key)
   {
      Button button = new Button(parent, SWT.PUSH);
      button.setText(JFaceResources.getString(key));

      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.heightHint = convertVerticalDLUsToPixels(button, 14);
      int widthHint = convertHorizontalDLUsToPixels(button, 61);
      data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
      button.setLayoutData(data);

      button.addSelectionListener(getSelectionListener());

      return button;
   }

   /**
    * Creates the single listener shared by both buttons and the table; getSelectionListener calls
    * this lazily, so the listener exists before the first widget registers it.
    */
   public void createSelectionListener()
   {
      _selectionListener = new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
            Widget widget = event.widget;
            if (widget == _addButton)
               addPressed();
            else if (widget == _removeButton)
               removePressed();
            else if (widget == _table)
               selectionChanged();
         }
      };
   }

   protected void doFillIntoGrid(Composite parent, int numColumns)
   {
      // With an empty label text no label control is created at all.
      if (getLabelText().length() > 0)
      {
         Control control = getLabelControl(parent);
         GridData gd = new GridData();
         gd.horizontalSpan = numColumns;
         control.setLayoutData(gd);
      }

      // SWT.SINGLE keeps at most one selected row, which add and removePressed use as their
      // position; SWT.CHECK is added only for checkable lists.
      _table = new Table(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | (_checkable ? SWT.CHECK : 0));
      _table.addSelectionListener(getSelectionListener());
      _table.addDisposeListener(new DisposeListener()
      {
         public void widgetDisposed(DisposeEvent event)
         {
            _table = null;
         }
      });

      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.verticalAlignment = GridData.FILL;
      // Example: with numColumns 3 the table spans 2 columns and the button box takes the third.
      gd.horizontalSpan = numColumns - 1;
      gd.grabExcessHorizontalSpace = true;
      gd.grabExcessVerticalSpace = true;
      _table.setLayoutData(gd);

      // Building the button box also creates the buttons and calls selectionChanged, which reads
      // _table and _removeButton, so this has to come after the table is built.
      _buttonBox = getButtonBoxControl(parent);
      gd = new GridData();
      gd.verticalAlignment = GridData.BEGINNING;
      _buttonBox.setLayoutData(gd);
   }

   protected void doLoad()
   {
   }

   protected void doLoadDefault()
   {
   }

   protected void doStore()
   {}

   /**
    * Builds the box once and reuses it afterwards, with checkParent verifying the parent on reuse;
    * the dispose listener clears the cached fields so a later call builds a new box.
    */
   public Composite getButtonBoxControl(Composite parent)
   {
      if (_buttonBox == null)
      {
         _buttonBox = new Composite(parent, SWT.NULL);
         GridLayout layout = new GridLayout();
         layout.marginWidth = 0;
         _buttonBox.setLayout(layout);
         createButtons(_buttonBox);
         _buttonBox.addDisposeListener(new DisposeListener()
         {
            public void widgetDisposed(DisposeEvent event)
            {
               _addButton = null;
               _removeButton = null;
               _buttonBox = null;
            }
         });
      }
      else
      {
         checkParent(_buttonBox, parent);
      }

      // Refreshes the Remove button's enabled state on both the build and the reuse path.
      selectionChanged();
      return _buttonBox;
   }

   public int getNumberOfControls()
   {
      return 2;
   }

   private SelectionListener getSelectionListener()
   {
      if (_selectionListener == null)
         createSelectionListener();
      return _selectionListener;
   }

   public int getItemCount()
   {
      return _table.getItemCount();
   }

   /**
    * Rows created by add carry the ListItem itself as data, so this returns those same objects,
    * with their check flag overwritten in place by each row's current check state.
    */
   public ListItem[] getItems()
   {
      TableItem[] tableItems = _table.getItems();
      if (tableItems == null || tableItems.length == 0)
      {
         return new ListItem[0];
      }

      ListItem[] result = new ListItem[tableItems.length];
      for (int i = 0; i < tableItems.length; i++)
      {
         result[i] = (ListItem) (tableItems[i].getData());
         result[i].setChecked(tableItems[i].getChecked());
      }
      return result;
   }

   public void removeAll()
   {
      _table.removeAll();
   }

   public void add(ListItem input)
   {
      // New rows go just below the selected row, or at the top when nothing is selected. Example:
      // with row 2 selected the item is inserted at index 3; with no selection the index is -1 and
      // becomes 0.
      int index = _table.getSelectionIndex();
      if (index >= 0)
      {
         index++;
      }
      else
      {
         index = 0;
      }
      TableItem item = new TableItem(_table, SWT.NONE, index);
      item.setChecked(input.isChecked());
      item.setText(input.getName());
      item.setData(input);
   }

   /**
    * Derived from the Add button, so null before the button box exists or after it has been
    * disposed.
    */
   protected Shell getShell()
   {
      if (_addButton == null)
      {
         return null;
      }
      return _addButton.getShell();
   }

   /**
    * Removes only the selected row; with no selection the table is untouched, but the value still
    * stops presenting the default.
    */
   protected void removePressed()
   {
      setPresentsDefaultValue(false);
      int index = _table.getSelectionIndex();
      if (index >= 0)
      {
         _table.remove(index);
         selectionChanged();
      }
   }

   public void addSelectionListener(SelectionListener listener)
   {
      _table.addSelectionListener(listener);
   }

   protected void selectionChanged()
   {
      enableRemove();
   }

   /**
    * Remove is enabled exactly when a row is selected.
    */
   protected void enableRemove()
   {
      int index = _table.getSelectionIndex();
      _removeButton.setEnabled(index >= 0);
   }

   public void setFocus()
   {
      if (_table != null)
      {
         _table.setFocus();
      }
   }

   public void remove(int i)
   {
      _table.remove(i);
   }

   /**
    * Value object for one row, holding a display name and a check flag; getItems refreshes the
    * flag from the table.
    */
   public static class ListItem
   {
      private boolean _isChecked;
      private String _name;

      public ListItem(String name)
      {
         this(name, false);
      }

      public ListItem(String name, boolean isChecked)
      {
         _name = name;
         _isChecked = isChecked;
      }

      public String getName()
      {
         return _name;
      }
      
      public boolean isChecked()
      {
         return _isChecked;
      }
      
      public void setChecked(boolean isChecked)
      {
         _isChecked = isChecked;
      }
      
      public void setName(String name)
      {
         _name = name;
      }
   }
   
   /**
    * Returns the ListItem stored on the row; index must lie between 0 and getItemCount() - 1,
    * since Table.getItem throws for any other value.
    */
   public ListItem getItem(int index)
   {
      return (ListItem)_table.getItem(index).getData();
   }
   
   protected int getSelectionIndex()
   {
      return _table.getSelectionIndex();
   }
}
