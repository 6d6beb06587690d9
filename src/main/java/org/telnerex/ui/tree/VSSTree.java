/*
 * Wraps a JFace TreeViewer whose one root is a VSS project path. Children are listed from VSS
 * through the current client each time the viewer asks for them, so a tree is only read as far as
 * the user expands it. Call createContents first, then setInput or setResource, which replace the
 * client and the root together.
 */
package org.telnerex.ui.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.VSSClient;
import org.telnerex.core.tree.VSSResource;
import org.telnerex.ui.UIUtils;

/**
 * A tree of the VSS projects (and files) below a VSS path, read from VSS when a node opens.
 */
public class VSSTree {
    /**
     * Chosen once at construction; getChildren uses it to drop files when false.
     */
    private final boolean _showFiles;
    private TreeViewer _treeViewer;
    /**
     * Set by setInput and used by getChildren for every expansion, so it must be set before the
     * viewer asks for children.
     */
    private VSSClient _client;

    /**
     * @param showFiles files too, not only projects
     */
    public VSSTree(boolean showFiles) {
        _showFiles = showFiles;
    }

    public void createContents(Composite parent) {
        // SWT.MULTI allows several nodes to be selected; callers such as the folder dialog use
        // only the first.
        _treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        _treeViewer.setContentProvider(new ContentProvider());
        _treeViewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return ((VSSResource) element).getName();
            }

            public Image getImage(Object element) {
                return PlatformUI.getWorkbench().getSharedImages().getImage(
                        ((VSSResource) element).isProject() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
            }
        });
    }

    public Tree getTree() {
        return _treeViewer.getTree();
    }

    public TreeViewer getTreeViewer() {
        return _treeViewer;
    }

    /**
     * Shows the VSS tree of a shared project or folder, from its VSS path down.
     */
    public void setResource(IResource resource) {
        // Requires a resource of a shared project; its mapped VSS path becomes the root.
        TelneRexProvider provider = TelneRexProvider.getProvider(resource);
        setInput(provider.getClient(), provider.getMappingManager().getVSSPath(resource));
    }

    public void setInput(VSSClient client, String vssPath) {
        _client = client;
        // The root is wrapped in a one-element array because getElements returns the input itself
        // as the top-level elements.
        _treeViewer.setInput(new VSSResource[] { new VSSResource(vssPath, true) });
    }

    public void dispose() {
        // Does nothing before createContents or after the tree is already disposed, so calling it
        // twice is harmless.
        if (_treeViewer != null && !_treeViewer.getTree().isDisposed()) {
            _treeViewer.getTree().dispose();
        }
    }

    private class ContentProvider implements ITreeContentProvider {
        public Object[] getElements(Object input) {
            return (Object[]) input;
        }

        public Object[] getChildren(Object element) {
            VSSResource resource = (VSSResource) element;
            List<VSSResource> children = new ArrayList<VSSResource>();
            try {
                // Asks VSS for the names below the node each time the viewer requests them, and
                // nothing is cached here.
                for (Iterator i = _client.list(resource.getVSSPath()).iterator(); i.hasNext();) {
                    // Children are built from the parent resource and each listed name.
                    VSSResource child = resource.getChild((String) i.next());
                    // Projects are always kept; files only when _showFiles is set.
                    if (_showFiles || child.isProject()) {
                        children.add(child);
                    }
                }
            }
            catch (TeamException e) {
                TelneRex.log(e);
                UIUtils.displayError(Policy.bind("error.general"), e.getMessage(), e.getStatus());
            }
            return children.toArray();
        }

        public Object getParent(Object element) {
            return ((VSSResource) element).getParent();
        }

        public boolean hasChildren(Object element) {
            // Every project counts as expandable before it is listed, so an empty project shows an
            // expander that opens to nothing.
            return ((VSSResource) element).isProject();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
