/*
 * Shows a project's mappings as an editable list for a wizard or property page. Its host supplies
 * the shell and, when it can, a VSS configuration through the handler. createControl builds the
 * list and must run before addMappings, getMappings or clearMappings, which all use it. Each list
 * item carries its ResourceMapping, so getMappings hands back the mappings themselves rather than
 * parsing the labels.
 */
package org.telnerex.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.telnerex.core.RepositoryConfiguration;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.mapping.ResourceMapping;

/**
 * The list of a project's mappings (project folder to VSS project), with Add and Remove.
 */
public class MappingsPage {
    private final IProject _project;
    private final PageCallbackHandler _handler;
    private MappingList _list;

    public MappingsPage(IProject project, PageCallbackHandler handler) {
        _project = project;
        _handler = handler;
    }

    public Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        _list = new MappingList(composite);
        return composite;
    }

    public void addMappings(Collection mappings) {
        for (Iterator i = mappings.iterator(); i.hasNext();) {
            // Each mapping becomes an item labelled "local <-> vss" by ResourceMapping.toString. A
            // mapping that is already listed is added again.
            _list.add(new MappingItem((ResourceMapping) i.next()));
        }
    }

    public Collection getMappings() {
        // Builds a new list on each call, in the order the items show, so changes to the result do
        // not reach the page.
        List<ResourceMapping> mappings = new ArrayList<ResourceMapping>();
        SelectionList.ListItem[] items = _list.getItems();
        for (int i = 0; i < items.length; i++) {
            mappings.add(((MappingItem) items[i])._mapping);
        }
        return mappings;
    }

    public void clearMappings() {
        _list.removeAll();
    }

    private static class MappingItem extends SelectionList.ListItem {
        /**
         * Kept so getMappings returns the mapping itself and not the label text.
         */
        final ResourceMapping _mapping;

        MappingItem(ResourceMapping mapping) {
            super(mapping.toString());
            _mapping = mapping;
        }
    }

    private class MappingList extends SelectionList {
        MappingList(Composite parent) {
            super("mappings", "Mappings (project folder <-> VSS project):", parent);
        }

        /**
         * Asks for a project folder, then for the VSS project it maps to.
         */
        protected ListItem getNewInputObject() {
            String local = UIUtils.chooseProjectPath(_handler.getShell(), _project, _project);
            // Cancelling either chooser returns null, so no item is made.
            if (local == null) {
                return null;
            }
            RepositoryConfiguration configuration = _handler.getConfiguration();
            if (configuration == null) {
                // Falls back to the configuration stored for the shared project when the host has
                // none to offer. The host's configuration takes precedence because it may hold
                // settings that are not yet stored.
                configuration = TelneRexProvider.getProvider((IResource) _project).getConfiguration();
            }
            // No VSS path is preselected, so the chooser opens at its own start.
            String vssPath = UIUtils.chooseVSSPath(_handler.getShell(), _project, null, configuration);
            return vssPath == null ? null : new MappingItem(new ResourceMapping(local, vssPath));
        }
    }
}
