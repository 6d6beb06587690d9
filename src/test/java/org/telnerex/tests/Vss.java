/*
 * Drives the command-line mkss and ss tools against a fresh database in a temporary folder, and
 * links workspace projects to it through TelneRexProvider. Every command goes through run. run
 * sets SSDIR to the database folder, merges stderr into the output and throws on a non-zero exit,
 * so a failing setup step stops the test class. Tests build their layout with ss calls and add,
 * then call share to get a configured project.
 */
package org.telnerex.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.team.core.RepositoryProvider;
import org.telnerex.core.TelneRexProvider;
import org.telnerex.core.mapping.ResourceMapping;

/**
 * A stand-in VSS database made by the test through stubs/ss, as a VSS user would, and projects
 * shared with it.
 */
public class Vss {
    /**
     * The database folder, which is also the working folder of commands run without a folder of
     * their own.
     */
    public final File dir;

    public Vss() throws Exception {
        dir = Files.createTempDirectory("vssdb").toFile();
        // mkss creates the database in dir, which must exist before any ss command can use it.
        run(null, "mkss", dir.getPath());
    }

    /** runs mkss or ss in the folder (null: a temporary one) and fails when it fails */
    public String run(File folder, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new ArrayList<String>(Arrays.asList(args)));
        // A null folder runs the command in the database folder. Merging stderr lets one read
        // collect all output, so the process cannot block on a full error pipe.
        builder.directory(folder == null ? dir : folder).redirectErrorStream(true);
        builder.environment().put("SSDIR", dir.getPath());
        Process process = builder.start();
        // The output is read to the end before waitFor, because waiting first could stall a
        // process that has filled its output pipe.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", args) + ": " + output);
        }
        return output;
    }

    public String ss(String... args) throws Exception {
        return ssIn(null, args);
    }

    public String ssIn(File folder, String... args) throws Exception {
        // Puts the ss program name in front of the arguments.
        String[] command = new String[args.length + 1];
        command[0] = "ss";
        System.arraycopy(args, 0, command, 1, args.length);
        return run(folder, command);
    }

    /**
     * Adds files of these names, each holding "NAME 1\n", to the VSS project from a folder, as a
     * VSS user adds them.
     * @return that folder
     */
    public File add(String project, String... names) throws Exception {
        File folder = Files.createTempDirectory("files").toFile();
        for (String name : names) {
            Files.writeString(new File(folder, name).toPath(), name + " 1\n");
        }
        // CP makes the VSS project current, so Add, run in the file folder, puts the files there.
        ss("CP", project);
        String[] add = new String[names.length + 1];
        add[0] = "Add";
        System.arraycopy(names, 0, add, 1, names.length);
        ssIn(folder, add);
        return folder;
    }

    /**
     * Makes a project, gets the VSS project into it and shares it with the provider as user "me".
     */
    public IProject share(String name, String vssProject) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        // Gets the VSS tree recursively straight into the project's folder, then refreshes so the
        // workspace sees the new files before the provider is mapped.
        ss("Get", vssProject, "-R", "-GL" + project.getLocation().toOSString());
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        RepositoryProvider.map(project, TelneRexProvider.ID);
        Map<String, String> configuration = new HashMap<String, String>();
        configuration.put("vssDataDir", dir.getPath());
        configuration.put("username", "me");
        configuration.put("password", "");
        configuration.put("vssProject", vssProject);
        TelneRexProvider provider = (TelneRexProvider) TelneRexProvider.getProvider(project);
        provider.storeConfiguration(project, configuration);
        // One mapping of the project root to the VSS project; callers that need other mappings
        // store their own list in its place.
        provider.storeMappings(project, Arrays.asList(new ResourceMapping("/", vssProject)));
        return project;
    }
}
