/*
 * Builds a property page that hands its editing to a MappingsPage, filled from
 * ResourceMappingManager.getMappings for the project behind the selected element. The MappingsPage
 * reports completeness, error messages and the shell back through an anonymous
 * PageCallbackHandler, and completeness becomes the page's validity through setValid. On OK, the
 * mappings the MappingsPage holds are read and passed to the provider's storeMappings inside a
 * workspace operation started by UIUtils.run. createContents has to run first for _page to be set;
 * while _page is null, performOk returns true without storing anything.
 */
package org.telnerex.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.dialogs.PropertyPage;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.WorkspaceSyncModifyOperation;
import org.telnerex.core.mapping.ResourceMappingManager;

/**
 * Property page for editing the resource mappings of the selected element's project. It shows
 * controls only when the project has a provider from TelneRexProvider.getProvider.
 */
public class PropertyMappingsPage extends PropertyPage
{
   /**
    * Stays null when the project has no provider, and performOk relies on that to skip storing.
    */
   protected MappingsPage _page;

   /**
    * Uses the element itself when it is a resource, otherwise its IResource adapter; returns null
    * when the element is neither a resource nor adapts to one.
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
      // The provider lookup alone decides whether the page gets controls: with null,
      // createContents returns null and _page is never assigned.
      RepositoryProvider provider = TelneRexProvider.getProvider(prj);
      if (provider != null)
      {
         _page = new MappingsPage(prj, new PageCallbackHandler()
         {
            public void setPageComplete(boolean complete)
            {
               PropertyMappingsPage.this.setPageComplete(complete);
            }

            public void setErrorMessage(String message)
            {
               PropertyMappingsPage.this.setErrorMessage(message);
            }

            public Shell getShell()
            {
               return PropertyMappingsPage.this.getShell();
            }

            public RepositoryConfiguration getConfiguration()
            {
               return null;
            }
         });
         
         // The control returned here, not the trailing label, is what createContents hands back as
         // the page's contents.
         c = _page.createControl(parent);
         
         _page.addMappings(ResourceMappingManager.getMappings(prj));
         
         // Adds an empty label filling two grid columns below the mappings controls; its GridData
         // only takes effect when parent is laid out by a GridLayout.
         Label label = new Label(parent, SWT.NONE);
         GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
         gridData.horizontalSpan = 2;
         label.setLayoutData(gridData);
      }
      
      
      return c;
   }

   /**
    * The project is looked up again on every call, so exec in performOk reads it afresh rather
    * than keeping a copy.
    */
   protected IProject getProject()
   {
      IResource res = getSelectedElement();
      return res.getProject();
   }

   /**
    * Turns the callback's completeness into PropertyPage validity, which controls whether the
    * dialog lets the user press OK.
    */
   protected void setPageComplete(boolean complete)
   {
      setValid(complete);
   }
   
   /**
    * Stores the edited mappings inside a WorkspaceSyncModifyOperation. A TeamException is logged
    * and shown to the user but does not propagate out of exec. Without a provider the page has no
    * controls and nothing to store.
    */
   public boolean performOk()
   {
      // With a page present, the result is whatever UIUtils.run returns for the operation, run
      // against this page's shell.
      return _page == null || UIUtils.run(new WorkspaceSyncModifyOperation(getProject())
      {
         public void exec(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException
         {
            try
            {
               // The cast requires the project's provider to be a TelneRexProvider.
               TelneRexProvider provider = (TelneRexProvider)TelneRexProvider.getProvider(PropertyMappingsPage.this.getProject());
               Collection mappings = _page.getMappings();
               provider.storeMappings(PropertyMappingsPage.this.getProject(), mappings);
            }
            catch (TeamException e)
            {
               TelneRex.log(e);
               // The title comes from the "internalError" key through Policy.bind; the exception's
               // message and status supply the details, and exec then returns normally.
               UIUtils.displayError(Policy.bind("internalError"), e.getMessage(),  e.getStatus());
            }
         }
      }, getShell());
   }

}
