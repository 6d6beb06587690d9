/*
 * Shows a read-only property page for the selected workspace resource: path, type, repository
 * path, optional mapped parent, last-modified time and state. For managed files it adds the
 * check-out user, local version and known shares. The provider is looked up once from the
 * resource's project and cached.
 */
package org.telnerex.ui;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.telnerex.core.ResourceState;
import org.telnerex.core.TelneRexProvider;

public class PropertyInfoPage extends PropertyPage {
    private TelneRexProvider _provider;

    /**
     * Returns the element itself when it is an IResource, otherwise its IResource adapter, and
     * null when neither applies.
     */
    protected final IResource getSelectedElement() {
        IResource resource = null;
        IAdaptable element = getElement();
        if (element instanceof IResource) {
            resource = (IResource) element;
        } else {
            Object adapter = element.getAdapter(IResource.class);
            if (adapter instanceof IResource) {
                resource = (IResource) adapter;
            }
        }
        return resource;
    }

    @Override
	protected Control createContents(Composite parent) {
        // Nothing here is editable, so the Defaults and Apply buttons are removed.
        noDefaultAndApplyButton();
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        composite.setLayout(gl);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        IResource resource = getSelectedElement();
        createRow(composite, "Path:", getPathText(resource));
        createRow(composite, "Type:", getTypeText(resource));
        createRow(composite, "VSS Path:", getVSSPathText(resource));
        String mappingPath = getMappedPath(resource);
        // The row is omitted when getMappedPath returns null.
        if (mappingPath != null) {
            createRow(composite, "Mapped Path:", mappingPath);
        }
        createRow(composite, "Last modified:", getLastModified(resource));
        ResourceState state = getProvider().getState(resource);
        // A resource reported without a remote gets only the "Local" state row; all remaining rows
        // are for resources in the repository.
        if (!state.hasRemote(false)) {
            createRow(composite, "State:", "Local");
        } else {
            boolean isFile = resource.getType() == IResource.FILE;
            // "and locally modified" is added only for dirty files, never for folders or projects.
            createRow(composite, "State:", "In VSS"
                    + (isFile && state.isDirty() ? " and locally modified" : ""));
            if (state.isCheckedOut()) {
                createRow(composite, "Checked Out To:", state.getCheckOutToUsername());
            }

            if (isFile) {
                String localVersion;
                // Without a local version, the latest version number is shown with a " (Latest)"
                // suffix; for example, version 7 shows as "7 (Latest)".
                if (state.hasLocalVersion()) {
                    localVersion = Integer.toString(state.getLocalVersion());
                } else {
                    localVersion = new StringBuffer(32).append(
                            state.getLastVersionState().getVersionNumber()).append(" (Latest)")
                            .toString();
                }
                createRow(composite, "Local Version:", localVersion);

                Collection links = new ArrayList(2);
                // The shares group appears only when getLinks reports an OK status and found more
                // than one link; each link is added to the list as a String.
                if (state.getLinks(links).isOK() && links.size() > 1) {
                    createRow(composite, "Shared:", "File is shared");

                    Group group = new Group(composite, SWT.SHADOW_IN);
                    GridData data = new GridData(GridData.FILL_HORIZONTAL);
                    data.horizontalSpan = 2;
                    group.setLayoutData(data);
                    group.setLayout(new GridLayout(1, false));
                    group.setText("Known VSS Shares");
                    List list = new List(group, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
                    data = new GridData(GridData.FILL_HORIZONTAL);
                    data.heightHint = convertHeightInCharsToPixels(6);
                    list.setLayoutData(data);

                    for (Iterator i = links.iterator(); i.hasNext();) {
                        String link = (String) i.next();
                        list.add(link);
                    }
                }
            }
        }
        return composite;
    }

    private String getMappedPath(IResource resource) {
        // Returns the full path of the mapped parent, or null when there is none.
        IResource mappedParent = getProvider().getMappingManager().getMappedParent(resource);
        if (mappedParent != null) {
            return mappedParent.getFullPath().toString();
        }
        return null;
    }

    private String getLastModified(IResource resource) {
        // Long date with medium time in the default locale, read from the file system timestamp of
        // the resource's location.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        return format.format(new Date(resource.getLocation().toFile().lastModified()));
    }

    private String getVSSPathText(IResource resource) {
        String vssPath = getProvider().getMappingManager().getVSSPath(resource);
        // A resource with no repository path is shown as "Not managed".
        if (vssPath == null) {
            return "Not managed";
        }
        return vssPath;
    }

    private String getTypeText(IResource resource) {
        if (resource.getType() == IResource.FILE) {
            return "File";
        }
        if (resource.getType() == IResource.FOLDER) {
            return "Folder";
        }
        if (resource.getType() == IResource.PROJECT) {
            return "Project";
        }
        // Any other resource type gets an empty type text.
        return "";
    }

    /**
     * Each call fills both grid columns, a label and a read-only wrapping text, so rows stay
     * aligned.
     */
    private void createRow(Composite parent, String labelText, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(labelText);

        Text textLabel = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
        textLabel.setText(text);
    }

    private String getPathText(IResource resource) {
        return resource.getFullPath().toString();
    }

    public TelneRexProvider getProvider() {
        // Looked up on first use and reused afterwards, so every row uses the provider of the
        // project of the selected resource.
        if (_provider == null) {
            _provider = (TelneRexProvider) TelneRexProvider.getProvider(getProject());
        }
        return _provider;
    }

    private IProject getProject() {
        return getSelectedElement().getProject();
    }
}
