/*
 * Checks how TelneRexProvider reports the VSS state of files in a workspace project shared with a
 * database that is built once for the class. createDatabase creates the folders and files and
 * checks out a.txt to the configured user. A second user then checks out, changes, checks in and
 * checks out b.txt again from a separate folder. The tests read ResourceState, the info property
 * page and the mapping manager. All tests share one project and database, so the d.txt edit and
 * the new e.txt in locallyModifiedAndLocalOnlyFiles stay visible to any test run after it.
 */
package org.telnerex.tests;

import java.io.ByteArrayInputStream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnerex.core.ResourceState;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.VersionState;
import org.telnerex.core.mapping.ResourceMapping;
import org.telnerex.core.mapping.ResourceMappingManager;
import org.telnerex.ui.PropertyInfoPage;
import org.telnerex.ui.UiTest;

public class CoreTest {
    private static Vss _vss;
    private static IProject _project;

    /** $/core holds a.txt to d.txt and sub/, where c.txt is shared too */
    @BeforeClass
    public static void createDatabase() throws Exception {
        _vss = new Vss();
        _vss.ss("Create", "$/core");
        _vss.ss("Create", "$/core/sub");
        // The folder that add returns becomes the second user's working folder for b.txt below.
        File files = _vss.add("$/core", "a.txt", "b.txt", "c.txt", "d.txt");
        // CP makes $/core/sub the current project, so Share places c.txt there as well, which
        // gives it two VSS paths.
        _vss.ss("CP", "$/core/sub");
        _vss.ss("Share", "$/core/c.txt");
        // share gets $/core into the workspace project before any check-out, so every local copy
        // starts at version 1.
        _project = _vss.share("core", "$/core");
        // The file is checked out as 'me', the user the project is configured with, into the
        // project's own folder.
        _vss.ss("Checkout", "$/core/a.txt", "-Yme", "-GL" + _project.getLocation().toOSString());
        String others = "-GL" + files.getPath();
        _vss.ss("Checkout", "$/core/b.txt", "-Yother", others);
        // The other user's edit is checked in as version 2 and checked out again. This leaves the
        // project's copy of b.txt at version 1 while b.txt stays checked out to 'other'.
        Files.writeString(new File(files, "b.txt").toPath(), "b.txt 2\n");
        _vss.ss("Checkin", "$/core/b.txt", "-Yother", "-Cby other", others);
        _vss.ss("Checkout", "$/core/b.txt", "-Yother", others);
    }

    private static ResourceState state(String path) {
        return state(_project.getFile(path));
    }

    private static ResourceState state(IResource resource) {
        return TelneRexProvider.getProvider(resource).getState(resource);
    }

    @Test
    public void fileCheckedOutToTheConfiguredUser() {
        ResourceState state = state("a.txt");
        assertTrue(state.hasRemote(false));
        assertTrue(state.isCheckedOutToCurrentUser());
        assertEquals("me", state.getCheckOutToUsername());
        assertTrue(state.hasLocalVersion());
        // share fetched a.txt at version 1, and the check-out did not change its content.
        assertEquals(1, state.getLocalVersion());
        assertFalse(state.isDirty());
    }

    @Test
    public void fileCheckedOutToAnotherUserWithItsLatestVersion() {
        ResourceState state = state("b.txt");
        assertTrue(state.isCheckedOut());
        assertFalse(state.isCheckedOutToCurrentUser());
        assertEquals("other", state.getCheckOutToUsername());
        // b.txt is checked out to 'other' in a folder outside the project, so the project's copy
        // reports no local version.
        assertFalse(state.hasLocalVersion());
        VersionState latest = state.getLastVersionState();
        assertEquals(2, latest.getVersionNumber());
        assertEquals("other", latest.getUserName());
        assertEquals("by other", latest.getComment());
        assertEquals("Checked in $/core", latest.getAction());
        assertTrue("the local copy is version 1", state.isDirty());
    }

    @Test
    public void infoPageShowsTheVSSStateOfAFile() {
        // The shell is disposed before the asserts, so a failed assert leaves no window open; the
        // Text values were copied out first.
        Shell shell = new Shell();
        PropertyInfoPage page = new PropertyInfoPage();
        page.setElement(_project.getFile("b.txt"));
        page.createControl(shell);
        List<String> texts = new ArrayList<String>();
        for (Text text : UiTest.find(page.getControl(), Text.class)) {
            texts.add(text.getText());
        }
        shell.dispose();
        // The sublists skip index 4, so that field is not checked. The order is that of the Text
        // widgets that find returns, parents first.
        assertEquals(Arrays.asList("/core/b.txt", "File", "$/core/b.txt", "/core"), texts.subList(0, 4));
        assertEquals(Arrays.asList("In VSS and locally modified", "other", "2 (Latest)"), texts.subList(5, 8));
    }

    @Test
    public void sharedFileHasItsLinks() {
        List links = new ArrayList();
        assertTrue(state("c.txt").getLinks(links).isOK());
        assertEquals(Arrays.asList("$/core/c.txt", "$/core/sub/c.txt"), links);
        assertFalse(state("c.txt").isCheckedOut());
    }

    @Test
    public void locallyModifiedAndLocalOnlyFiles() throws Exception {
        IFile d = _project.getFile("d.txt");
        // force=true writes even when the workspace is out of sync with the file system, and
        // keepHistory=false stores no local history entry.
        d.setContents(new ByteArrayInputStream("changed".getBytes()), true, false, null);
        assertTrue(state("d.txt").isDirty());
        assertFalse(state("c.txt").isDirty());

        IFile e = _project.getFile("e.txt");
        // e.txt exists only in the workspace. It has no remote, and its link list stays empty
        // while the status is still OK.
        e.create(new ByteArrayInputStream("new".getBytes()), true, null);
        ResourceState local = state("e.txt");
        assertFalse(local.hasRemote(false));
        List links = new ArrayList();
        assertTrue(local.getLinks(links).isOK());
        assertTrue(links.isEmpty());
        // sub came from the Get and has a VSS counterpart. sub/x.txt is never created, which shows
        // hasRemote answering false for a path VSS lacks under a mapped folder.
        assertTrue(state(_project.getFolder("sub")).hasRemote(false));
        assertFalse(state("sub/x.txt").hasRemote(false));
    }

    @Test
    public void mappingsResolveBothWaysAndAreStored() throws Exception {
        // A second project mapped to the same VSS project, so the mapping changes made here leave
        // _project alone.
        IProject project = _vss.share("mapped", "$/core");
        project.getFolder("src").create(true, true, null);
        project.getFile("src/c.txt").create(new ByteArrayInputStream(new byte[0]), true, null);
        TelneRexProvider provider = (TelneRexProvider) TelneRexProvider.getProvider(project);
        // The root maps to "$/core/" with a trailing slash and /src/ maps to $/core/sub without
        // one; the asserts show that both forms give paths with single slashes.
        provider.storeMappings(project, Arrays.asList(new ResourceMapping("/", "$/core/"),
                new ResourceMapping("/src/", "$/core/sub")));
        ResourceMappingManager manager = provider.getMappingManager();
        assertEquals("$/core/sub/c.txt", manager.getVSSPath(project.getFile("src/c.txt")));
        assertEquals("$/core/a.txt", manager.getVSSPath(project.getFile("a.txt")));
        assertEquals("$/core", manager.getVSSPath(project));
        // The reverse lookup gives src/c.txt for $/core/sub/c.txt, not a path under the root
        // mapping, while $/core/a.txt resolves through the root mapping.
        assertEquals(project.getFile("src/c.txt"), manager.getResource("$/core/sub/c.txt"));
        assertEquals(project.getFile("a.txt"), manager.getResource("$/core/a.txt"));
        assertEquals(project, manager.getResource("$/core"));
        // A VSS path under no mapping gives null rather than a resource.
        assertNull(manager.getResource("$/other/a.txt"));
        // getMappedParent returns the nearest resource that owns a mapping: src for its file and
        // the project for a.txt.
        assertEquals(project.getFolder("src"), manager.getMappedParent(project.getFile("src/c.txt")));
        assertEquals(project, manager.getMappedParent(project.getFile("a.txt")));
        assertTrue(provider.getState(project.getFile("src/c.txt")).hasRemote(false));

        // Storing replaces the whole list, and the manager fetched earlier already sees it. a.txt
        // loses its VSS path, while src keeps its own.
        provider.storeMappings(project, Collections.singletonList(new ResourceMapping("/src/", "$/core/sub")));
        assertEquals(1, ResourceMappingManager.getMappings(project).size());
        assertNull(manager.getVSSPath(project.getFile("a.txt")));
        assertEquals("$/core/sub", manager.getVSSPath(project.getFolder("src")));
    }

    @Test
    public void wrongDatabaseFolderGivesAnErrorStatus() throws Exception {
        IProject project = _vss.share("wrong", "$/core");
        TelneRexProvider provider = (TelneRexProvider) TelneRexProvider.getProvider(project);
        // The configuration is stored with vssDataDir pointing at a folder that does not exist.
        // getLinks reports the problem as an ERROR status whose message mentions srcsafe.ini, and
        // hasRemote answers false instead of throwing.
        provider.storeConfiguration(project, Collections.singletonMap("vssDataDir", "/nonexistent"));
        ResourceState state = provider.getState(project.getFile("a.txt"));
        IStatus status = state.getLinks(new ArrayList());
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.getMessage(), status.getMessage().contains("srcsafe.ini"));
        assertFalse(state.hasRemote(false));
    }
}
