/*
 * Builds a two-way compare of any two typed elements for the compare editor or a dialog. When
 * setLeft receives a workspace file (a ResourceNode), it wraps the file in a node the merge viewer
 * may edit. saveChanges then writes that node's buffered content back into the file. setLeft and
 * setRight must be called before the input is run, because prepareInput reads both fields.
 */
package org.telnerex.core.compare;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compares its left side with its right one. A workspace file on the left can be edited, and
 * saving writes it back.
 */
public class CompareInput extends CompareEditorInput {
    private ITypedElement _left;
    private ITypedElement _right;

    public CompareInput(CompareConfiguration configuration, String title) {
        super(configuration);
        setTitle(title);
    }

    public void setLeft(ITypedElement left) {
        // Only a ResourceNode is rewrapped; any other element stays read-only on the left, and
        // saveChanges then writes nothing.
        _left = left instanceof ResourceNode ? new EditableNode(((ResourceNode) left).getResource()) : left;
    }

    public void setRight(ITypedElement right) {
        _right = right;
    }

    protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // There is no parent and no common ancestor, and the kind is always CHANGE, so the pair is
        // shown as changed whether or not the contents differ.
        return new DiffNode(null, Differencer.CHANGE, null, _left, _right);
    }

    public void saveChanges(IProgressMonitor monitor) throws CoreException {
        // Super has the viewers store their edits first; only then does the node hold the merged
        // bytes that are written below.
        super.saveChanges(monitor);
        if (_left instanceof EditableNode) {
            EditableNode node = (EditableNode) _left;
            ((IFile) node.getResource()).setContents(new ByteArrayInputStream(node.getContent()), true, true, monitor);
            // Clears the dirty flag after the write succeeds; when setContents throws, the input
            // stays dirty.
            setDirty(false);
        }
    }

    /**
     * A workspace file whose content the merge viewer may change.
     */
    private static class EditableNode extends ResourceNode implements IEditableContent {
        EditableNode(IResource resource) {
            super(resource);
        }

        public boolean isEditable() {
            return true;
        }

        /**
         * Returns dest unchanged, so the viewer's own content handling is the only path by which
         * edits reach this node.
         */
        public ITypedElement replace(ITypedElement dest, ITypedElement src) {
            return dest;
        }
    }
}
