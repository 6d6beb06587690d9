/*
 * Drives the share wizard: a settings page for the VSS database and project, then a page of folder
 * mappings. On Finish the settings page is completed, the project is attached to the provider, and
 * the configuration and mappings are stored on the project. When no mapping was entered, the whole
 * project is mapped to the VSS project from the settings. init must run before addPages, because
 * both pages are built for _project.
 */
package org.telnerex.ui;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.mapping.ResourceMapping;

/**
 * Team > Share Project... > VSS: the VSS settings, then the mappings; Finish shares the project.
 */
public class ConfigurationWizard extends Wizard implements IConfigurationWizard {
    private IProject _project;
    private WizardSettingsPage _mainPage;
    private WizardMappingsPage _mappingsPage;

    public void init(IWorkbench workbench, IProject project) {
        _project = project;
        setWindowTitle("Share Project with VSS");
    }

    public void addPages() {
        _mainPage = new WizardSettingsPage(_project, "settings", "VSS Settings",
                "Choose the VSS database and the VSS project to share the project with.",
                TelneRex.getImageDescriptor("dialog_title_image"));
        addPage(_mainPage);
        _mappingsPage = new WizardMappingsPage(_project, "mappings", "VSS Mappings",
                "Map the folders of the project to VSS projects.", TelneRex.getImageDescriptor("dialog_title_image"), this);
        addPage(_mappingsPage);
    }

    public WizardSettingsPage getMainPage() {
        return _mainPage;
    }

    /**
     * @return the project itself mapped to the chosen VSS project
     */
    public ResourceMapping getDefaultMapping() {
        // Maps "/", the project itself, to the vssProject value of the settings page.
        return new ResourceMapping("/", (String) _mainPage.getConfiguration().get("vssProject"));
    }

    /**
     * Maps the project to the provider and stores the settings and the mappings; the default
     * mapping when the mappings page holds none.
     */
    public boolean performFinish() {
        Collection mappings = _mappingsPage.getMappings();
        if (mappings.isEmpty()) {
            // Example: settings with "$/Web" and an empty list store the single line "/ TAB
            // $/Web".
            mappings = Collections.singletonList(getDefaultMapping());
        }
        try {
            // The settings page finishes before anything is stored, so the configuration read
            // below holds its final values.
            _mainPage.finish(null);
            RepositoryProvider.map(_project, TelneRexProvider.ID);
            // The provider is fetched only after map has attached it to the project.
            TelneRexProvider provider = TelneRexProvider.getProvider((IResource) _project);
            provider.storeConfiguration(_project, _mainPage.getConfiguration());
            provider.storeMappings(_project, mappings);
            return true;
        }
        catch (TeamException e) {
            UIUtils.openError(getShell(), Policy.bind("error.general"), null, e);
            // Returning false keeps the wizard open after the error is shown, so the user can
            // correct the entries and try again.
            return false;
        }
    }
}
