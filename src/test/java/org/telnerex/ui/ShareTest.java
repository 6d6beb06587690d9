/*
 * Exercises the share and configuration UI against a database holding $/share and $/share/sub. It
 * covers the configuration wizard on a new project, the settings and mappings property pages, and
 * project-set export with its question dialog. Each test makes its own workspace project, either
 * plain or through Vss.share, and asserts what the provider stores afterwards. Dialogs are opened
 * without blocking or are answered from a display timer, so the test thread keeps control.
 */
package org.telnerex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.mapping.ResourceMapping;
import org.telnerex.core.mapping.ResourceMappingManager;
import org.telnerex.tests.Vss;

public class ShareTest {
    private static Vss _vss;

    @BeforeClass
    public static void createDatabase() throws Exception {
        _vss = new Vss();
        _vss.ss("Create", "$/share");
        _vss.ss("Create", "$/share/sub");
    }

    private static TelneRexProvider provider(IProject project) {
        // IProject is already an IResource, so the cast only selects the IResource overload, and
        // its result needs no further cast.
        return TelneRexProvider.getProvider((IResource) project);
    }

    @Test
    public void wizardSharesANewProjectOnlyWithADatabase() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizard");
        project.create(null);
        project.open(null);
        ConfigurationWizard wizard = new ConfigurationWizard();
        wizard.init(PlatformUI.getWorkbench(), project);
        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
        // A non-blocking open returns at once, so the test can fill the page's combos and press
        // Finish itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        List<Combo> combos = UiTest.find(wizard.getMainPage().getControl(), Combo.class);
        // Clearing the first combo, the database folder, disables Finish and sets the error
        // message. Filling in the folder, the user and the VSS project then enables Finish.
        combos.get(0).setText("");
        assertFalse(wizard.canFinish());
        assertEquals("Enter the VSS database folder.", wizard.getMainPage().getErrorMessage());
        combos.get(0).setText(_vss.dir.getPath());
        combos.get(1).setText("me");
        combos.get(2).setText("$/share");
        assertTrue(wizard.canFinish());
        // The Finish button's listeners run on this thread, so the stored settings can be read
        // right after.
        UiTest.press(dialog.getShell(), "&Finish");

        TelneRexProvider provider = provider(project);
        assertEquals(_vss.dir.getPath(), provider.getConfigurationValue("vssDataDir"));
        assertEquals("me", provider.getConfiguration().getUsername());
        // The wizard stores one mapping, from the project root to the chosen VSS project.
        assertEquals("[/ <-> $/share]", ResourceMappingManager.getMappings(project).toString());
    }

    @Test
    public void propertyPagesStoreSettingsAndMappings() throws Exception {
        IProject project = _vss.share("properties", "$/share");
        project.getFolder("src").create(true, true, null);
        Shell shell = new Shell();
        PropertySettingsPage settings = new PropertySettingsPage();
        settings.setElement(project);
        settings.createControl(shell);
        // The second combo holds the user name, which the page loads from the stored 'me'.
        assertEquals("me", UiTest.find(settings.getControl(), Combo.class).get(1).getText());
        UiTest.find(settings.getControl(), Combo.class).get(1).setText("you");
        assertTrue(settings.performOk());
        assertEquals("you", provider(project).getConfigurationValue("username"));

        PropertyMappingsPage mappings = new PropertyMappingsPage();
        mappings.setElement(project);
        mappings.createControl(shell);
        // _page is reached directly to add a second mapping without a dialog. Row 1 is then
        // selected and removed, and the stored result shows that the root mapping was that row.
        mappings._page.addMappings(Collections.singletonList(new ResourceMapping("/src/", "$/share/sub")));
        Table table = UiTest.find(mappings.getControl(), Table.class).get(0);
        table.setSelection(1);
        // press matches the exact button text, so the label is read from JFace's resource bundle
        // instead of being written out.
        UiTest.press(shell, JFaceResources.getString("ListEditor.remove"));
        assertTrue(mappings.performOk());
        assertEquals("[/src/ <-> $/share/sub]", ResourceMappingManager.getMappings(project).toString());
        // After performOk, the provider's mapping manager already answers from the new list.
        assertEquals("$/share/sub", provider(project).getMappingManager().getVSSPath(project.getFolder("src")));

        // a project without a provider: the pages have no controls and nothing to store
        IProject unshared = ResourcesPlugin.getWorkspace().getRoot().getProject("unshared");
        unshared.create(null);
        unshared.open(null);
        settings = new PropertySettingsPage();
        settings.setElement(unshared);
        settings.createControl(shell);
        assertTrue(settings.performOk());
        mappings = new PropertyMappingsPage();
        mappings.setElement(unshared);
        mappings.createControl(shell);
        assertTrue(mappings.performOk());
        shell.dispose();
    }

    /** exports the project with the dialog answered: user name box, label */
    private static String export(IProject project, boolean userName, String label) throws Exception {
        Display display = Display.getCurrent();
        // asReference opens a modal dialog and blocks this thread, so the answers are queued on a
        // 500 ms display timer that fires inside the dialog's event loop.
        display.timerExec(500, () -> {
            Shell shell = display.getActiveShell();
            for (Button button : UiTest.find(shell, Button.class)) {
                // Push buttons share the Button class, so only check boxes, told apart by the
                // SWT.CHECK style bit, get the selection.
                if ((button.getStyle() & SWT.CHECK) != 0) {
                    button.setSelection(userName);
                }
            }
            UiTest.find(shell, Combo.class).get(0).setText(label);
            UiTest.press(shell, "OK");
        });
        // Exports through the provider type's project-set capability and returns the single
        // reference string for the single project.
        return RepositoryProviderType.getProviderType(TelneRexProvider.ID).getProjectSetCapability().asReference(new IProject[] { project },
                new ProjectSetSerializationContext(), null)[0];
    }

    @Test
    public void exportWritesTheUserNameOnlyWhenAskedAndTheLabel() throws Exception {
        IProject project = _vss.share("export", "$/share");
        String prefix = "project=export;vssDataDir=" + _vss.dir.getPath() + ";vssProject=$/share";
        // Empties the stored label history, so the asserts see only what export adds.
        UIUtils.getDialogSettings().put("knownLabels", new String[0]);
        // With the user box ticked, the reference gains username, password and label, and REL_1
        // joins the known labels.
        assertEquals(prefix + ";username=me;password=;label=REL_1", export(project, true, "REL_1"));
        assertEquals(Arrays.asList("REL_1"), Arrays.asList(UIUtils.getDialogSettings().getArray("knownLabels")));
        // With the box unticked and an empty label, only the prefix is written and the history
        // still holds just REL_1.
        assertEquals(prefix, export(project, false, ""));
        assertEquals(Arrays.asList("REL_1"), Arrays.asList(UIUtils.getDialogSettings().getArray("knownLabels")));
    }
}
