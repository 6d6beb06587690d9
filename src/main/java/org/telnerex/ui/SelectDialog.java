/*
 * Wraps a ListSelectionDialog as a Runnable: run opens the dialog over the given objects, all of
 * them pre-selected, and records the return code and the chosen elements for getDialogResult and
 * getSelectedResources to read. Both getters only reflect a finished run; before one, the result
 * is Window.OK and the selection is null.
 */
package org.telnerex.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.model.AdaptableList;

public class SelectDialog implements Runnable
{
   private ILabelProvider _labelProvider;
   private IStructuredContentProvider _contentProvider;
   private final String _title;
   private final List _saveObjects;
   private int _result = Window.OK;
   private Collection _results;
   private final Shell _shell;
   
   
   public SelectDialog(Shell shell, String title, List saveObjects, IStructuredContentProvider contentProvider, ILabelProvider labelProvider)
   {
      _title = title;
      _saveObjects = saveObjects;
      _shell = shell;
      _contentProvider = contentProvider;
      _labelProvider = labelProvider;
   }

   public void run()
   {
      AdaptableList input = new AdaptableList(_saveObjects);
      ListSelectionDialog dlg = new ListSelectionDialog(_shell, input, _contentProvider, _labelProvider, _title);
      // The same list serves as input and as initial selection, so every object starts checked.
      dlg.setInitialElementSelections(_saveObjects);
      dlg.setTitle(_title);
      _result = dlg.open();
     
      // getResult can be null, for example after the dialog is cancelled; an empty list is stored
      // instead, so callers never receive null after a run.
      Object[] result = dlg.getResult();
      if (result != null)
      {
         _results = Arrays.asList(result);
      }
      else
      {
         _results = Collections.EMPTY_LIST;
      }
   }

   public int getDialogResult()
   {
      return _result;
   }

   public Collection getSelectedResources()
   {
      return _results;
   }
}
