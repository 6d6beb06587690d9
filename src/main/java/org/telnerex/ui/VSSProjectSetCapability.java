/*
 * Builds the Team Project Set references for shared projects. One modal dialog on the UI thread
 * decides, for every project at once, whether the user name and password and a label go into each
 * reference. The dialog and its return code are captured in one-element arrays by the syncExec
 * lambda and read afterwards on the calling thread. Each project's values come from its own
 * TelneRexProvider configuration.
 */
package org.telnerex.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.TeamException;
import org.telnerex.core.TelneRexProvider;

/**
 * Team Project Set export: asks with ProjectSetExportDialog whether to export the user name and
 * password and which label, then writes a reference per project, e.g.
 * "project=app;vssDataDir=/vss/db;vssProject=$/app;username=me;password=;label=REL_1".
 */
public class VSSProjectSetCapability extends ProjectSetCapability {
    public String[] asReference(IProject[] projects, ProjectSetSerializationContext context, IProgressMonitor monitor)
            throws TeamException {
        // One-element arrays let the lambda hand back the dialog and its result, because a lambda
        // cannot assign local variables.
        ProjectSetExportDialog[] dialog = new ProjectSetExportDialog[1];
        // Starts as CANCEL, so the export counts as cancelled unless the dialog really returns OK.
        int[] result = { Window.CANCEL };
        // syncExec blocks until the dialog closes on the UI thread, so result[0] and dialog[0] are
        // set before they are read below.
        Display.getDefault().syncExec(() -> {
            dialog[0] = new ProjectSetExportDialog((Shell) context.getShell(),
                    "Export Team Project Set", "Export the VSS settings of " + projects.length + " project(s).");
            result[0] = dialog[0].open();
        });
        if (result[0] != Window.OK) {
            // Throwing aborts the whole export; no references are returned.
            throw new TeamException("Export cancelled");
        }
        String[] references = new String[projects.length];
        for (int i = 0; i < projects.length; i++) {
            TelneRexProvider provider = TelneRexProvider.getProvider((IResource) projects[i]);
            StringBuilder reference = new StringBuilder("project=").append(projects[i].getName());
            reference.append(";vssDataDir=").append(provider.getConfigurationValue("vssDataDir"));
            reference.append(";vssProject=").append(provider.getConfigurationValue("vssProject"));
            // The user name and password are written together or not at all.
            if (dialog[0].isExportUserName()) {
                reference.append(";username=").append(provider.getConfigurationValue("username"));
                reference.append(";password=").append(provider.getConfigurationValue("password"));
            }
            String label = dialog[0].getExportLabel();
            // A null or empty label adds no label entry, so that reference ends after vssProject
            // or password.
            if (label != null && label.length() > 0) {
                reference.append(";label=").append(label);
            }
            references[i] = reference.toString();
        }
        return references;
    }
}
