/*
 * Builds a property page around a SettingsPage for the project behind the selected element,
 * created only when TelneRexProvider.getProvider finds a provider for that project. The
 * SettingsPage gets an anonymous PageCallbackHandler that forwards completeness, error messages
 * and the shell to this page, and completeness becomes page validity through setValid. On OK, the
 * widget values are first saved into the SettingsPage, then its configuration map goes to the
 * provider's storeConfiguration inside a workspace operation started by UIUtils.run.
 */
package org.telnerex.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.dialogs.PropertyPage;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.WorkspaceSyncModifyOperation;

public class PropertySettingsPage extends PropertyPage
{
   /**
    * Null until createContents finds a provider; performOk treats null as nothing to save and
    * returns true.
    */
   protected SettingsPage _settings;
   
   /**
    * Resolves the element the same way as the mappings page: the element itself if it is a
    * resource, else its IResource adapter, else null.
    */
   protected final IResource getSelectedElement() 
   {
      IResource resource = null;
      
      IAdaptable element = getElement();
      if (element instanceof IResource)
      {
         resource = (IResource)element; 
      }
      else
      {
         Object adapter = element.getAdapter(IResource.class);
         if (adapter instanceof IResource)
         {
            resource = (IResource)adapter; 
         }
      }
      
      return resource;
   }

   protected Control createContents(Composite parent)
   {
      Control c = null;
      IProject prj = getProject();
      RepositoryProvider provider = TelneRexProvider.getProvider(prj);
      if (provider != null)
      {
         _settings = new SettingsPage(prj, new PageCallbackHandler()
         {
            public void setPageComplete(boolean complete)
            {
               PropertySettingsPage.this.setPageComplete(complete);
            }

            public void setErrorMessage(String message)
            {
               PropertySettingsPage.this.setErrorMessage(message);
            }

            public Shell getShell()
            {
               return PropertySettingsPage.this.getShell();
            }

            public RepositoryConfiguration getConfiguration()
            {
               return null;
            }
         }, false);
         
         // Unlike the mappings page, nothing is loaded into the controls here and no filler label
         // is added.
         c = _settings.createControl(parent);
      }
      return c;
   }

   protected IProject getProject()
   {
      IResource res = getSelectedElement();
      return res.getProject();
   }

   protected void setPageComplete(boolean complete)
   {
      setValid(complete);
   }

    /**
     * Saves the settings inside a WorkspaceSyncModifyOperation. A TeamException is logged and
     * displayed rather than thrown out of exec. Without a provider the page has no controls and
     * nothing to save.
     */
    public boolean performOk()
    {
        return _settings == null || UIUtils.run(new WorkspaceSyncModifyOperation(getProject()) {
        	
            public void exec(final IProgressMonitor monitor) throws InterruptedException, InvocationTargetException
            {
				try {
					// Runs before getConfiguration, so the map read next is taken after the widget
					// values have been saved.
					_settings.saveWidgetValues();
					// The cast requires the project's provider to be a TelneRexProvider.
					TelneRexProvider provider = (TelneRexProvider)TelneRexProvider.getProvider(PropertySettingsPage.this.getProject());
	                Map config = _settings.getConfiguration();
	                provider.storeConfiguration(PropertySettingsPage.this.getProject(), config);
				} catch (TeamException e) {
                	// A TeamException is logged and shown under the "internalError" title, and
                	// exec then returns normally instead of passing it on.
                	TelneRex.log(e);
                    UIUtils.displayError(Policy.bind("internalError"), e.getMessage(), e.getStatus());
                }
            }
        }, getShell());

    }

}
