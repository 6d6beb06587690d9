/*
 * The services that a settings or mappings page needs from whatever hosts it: reporting
 * completeness and errors, a shell for its dialogs, and a VSS configuration.
 */
package org.telnerex.ui;

import org.eclipse.swt.widgets.Shell;
import org.telnerex.core.RepositoryConfiguration;

/**
 * What a SettingsPage or MappingsPage asks of the wizard or property page that hosts it.
 */
public interface PageCallbackHandler {
    void setPageComplete(boolean complete);

    void setErrorMessage(String message);

    Shell getShell();

    /**
     * @return the configuration to reach VSS with, or null when the host has none to offer
     */
    RepositoryConfiguration getConfiguration();
}
