/*
 * Compares the first selected file of a shared project against its latest VSS version in a compare
 * editor. The local file is the editable left side, and the fetched copy is the read-only right
 * side. The copy is read with the local file's charset, and its extension is used as the content
 * type.
 */
package org.telnerex.ui.actions;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.telnerex.Policy;
import org.telnerex.core.compare.CompareInput;
import org.telnerex.core.compare.FileInput;
import org.telnerex.ui.UIUtils;

/**
 * Opens a compare editor of the selected local file with its latest version in VSS; changes can
 * be copied into the local file.
 */
public class ReplaceCompareAction extends VSSAction {
    public void run(IAction action) {
        for (IResource resource : getSelectedResources()) {
            if (resource instanceof IFile) {
                IFile file = (IFile) resource;
                try {
                    CompareConfiguration configuration = new CompareConfiguration();
                    // Only the left, local side is editable, so changes can be copied into the
                    // workspace file but not into the VSS copy.
                    configuration.setLeftEditable(true);
                    configuration.setLeftLabel(Policy.bind("merge.local.file", file.getFullPath()));
                    configuration.setRightLabel(Policy.bind("merge.latest.version", file.getName()));
                    CompareInput input = new CompareInput(configuration, Policy.bind("compare.menu") + ": " + file.getName());
                    // The fetched copy is decoded with the workspace file's charset, so both sides
                    // use the same encoding.
                    FileInput latest = new FileInput(getLatest(file), file.getCharset());
                    // The extension serves as the content type, which selects the compare viewer;
                    // it may be null for a file without an extension.
                    latest.setType(file.getFileExtension());
                    input.setLeft(new ResourceNode(file));
                    input.setRight(latest);
                    CompareUI.openCompareEditor(input);
                }
                catch (CoreException e) {
                    UIUtils.openError(getShell(), Policy.bind("compare.menu"), null, e);
                }
                // Returns after the first file, whether or not it failed; later selections are
                // ignored.
                return;
            }
        }
    }
}
