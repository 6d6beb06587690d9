/*
 * Wraps a SettingsPage in a wizard page and relays its callbacks to the page. Completion state,
 * error messages and the shell go straight to this page. When settings are requested, they are
 * rebuilt from SettingsPage's own configuration map. finish stores the entered widget values.
 */
package org.telnerex.ui;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.telnerex.core.RepositoryConfiguration;

public class WizardSettingsPage extends WizardPage  {

    /**
     * Owns the settings controls and the configuration map that getConfiguration returns.
     */
    private final SettingsPage _settingsPage;

    /**
     * @param name the name of the page
     * @param title the title for this wizard page,
     *        or null if none
     * @param titleImage the image descriptor for the title of this wizard page,
     *        or null if none
     */
    public WizardSettingsPage(
            IProject project,
            String name,
            String title,
            String description,
            ImageDescriptor titleImage) {
        super(name, title, titleImage);

        _settingsPage = new SettingsPage(project, new PageCallbackHandler() {
            public void setPageComplete(boolean complete) {
                WizardSettingsPage.this.setPageComplete(complete);
            }

            public void setErrorMessage(String message) {
                WizardSettingsPage.this.setErrorMessage(message);
            }

            public Shell getShell() {
                return WizardSettingsPage.this.getShell();
            }
            public RepositoryConfiguration getConfiguration() {
                // Goes through this page's getConfiguration, which reads the map back from
                // SettingsPage.
                Map config = WizardSettingsPage.this.getConfiguration();
                // Each call builds a new RepositoryConfiguration from the keys vssDataDir,
                // username and password.
                return new RepositoryConfiguration(
                        (String) config.get("vssDataDir"),
                        (String) config.get("username"),
                        (String) config.get("password"));
            }
        });

        setDescription(description);
        setTitle(title);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */

    public void createControl(Composite parent) {
        setControl(_settingsPage.createControl(parent));
    }

    public void finish(IProgressMonitor monitor) {
        // Saves the values entered in the settings widgets when the wizard finishes.
        _settingsPage.saveWidgetValues();
    }

    /**
     * Returns whatever map SettingsPage supplies; the handler above reads its keys.
     */
    public Map getConfiguration() {
        return _settingsPage.getConfiguration();
    }
}
