/*
 * Wraps a MappingsPage in a wizard page and relays its callbacks to the page and the owning
 * configuration wizard. Completion state, error messages and the shell go straight to this page.
 * Repository settings are read from the wizard's main page configuration map each time they are
 * requested. Each time the page is shown, its mapping list is reset to the wizard's single default
 * mapping.
 */
package org.telnerex.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.telnerex.core.RepositoryConfiguration;

/**
 * A wizard mapping page with a MappingsPage class used.
 */
public class WizardMappingsPage extends WizardPage {
    /**
     * Builds the mapping controls and holds the mappings that getMappings returns.
     */
    private final MappingsPage _mappingsPage;
    /**
     * Read by the callback handler at call time, so the assignment made after the handler is
     * created is still seen once the constructor returns.
     */
    final ConfigurationWizard _configWizard;

    /**
     * @param name
     *            the name of the page
     * @param title
     *            the title for this wizard page, or null if none
     * @param titleImage
     *            the image descriptor for the title of this wizard page, or
     *            null if none
     */
    public WizardMappingsPage(
            IProject project,
            String name,
            String title,
            String description,
            ImageDescriptor titleImage,
            ConfigurationWizard configWizard) {
        super(name, title, titleImage);

        setDescription(description);
        setTitle(title);
        // Starts complete; afterwards MappingsPage decides through the handler's setPageComplete.
        setPageComplete(true);

        _mappingsPage = new MappingsPage(project, new PageCallbackHandler() {
            public void setPageComplete(boolean complete) {
                WizardMappingsPage.this.setPageComplete(complete);
            }

            public void setErrorMessage(String message) {
                WizardMappingsPage.this.setErrorMessage(message);
            }

            public Shell getShell() {
                return WizardMappingsPage.this.getShell();
            }
            public RepositoryConfiguration getConfiguration() {
                // Built anew on every call from the map keys vssDataDir, username and password, so
                // edits on the main page are picked up.
                Map config = _configWizard
                        .getMainPage().getConfiguration();
                return new RepositoryConfiguration(
                        (String) config.get("vssDataDir"),
                        (String) config.get("username"),
                        (String) config.get("password"));
            }
        });

        _configWizard = configWizard;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */

    public void createControl(Composite parent) {
        setControl(_mappingsPage.createControl(parent));
        // Hides the page right after its control exists; with false, setVisible adds no mappings.
        setVisible(false);
    }

    /**
     * Does nothing; mappings are only read through getMappings.
     */
    public void finish(IProgressMonitor monitor) {
    }

    public Collection getMappings() {
        return _mappingsPage.getMappings();
    }

    public void addMappings(Collection mappings) {
        // Clearing first makes this replace the list rather than append to it.
        _mappingsPage.clearMappings();
        _mappingsPage.addMappings(mappings);
    }

    public void setVisible(boolean visible) {
        // Mappings edited on an earlier visit are discarded and replaced by the wizard's default
        // mapping alone.
        if (visible) {
            Collection col = new ArrayList(1);
            col.add(_configWizard.getDefaultMapping());
            addMappings(col);
        }
        super.setVisible(visible);
    }

}
