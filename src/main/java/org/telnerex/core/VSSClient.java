/*
 * Drives VSS through its command-line client ss, which it starts as a separate process for each
 * command and whose printed lines it parses. run builds the arguments, splits long file lists into
 * batches and sends each one to exec. exec sets SSDIR, collects the merged output and turns a
 * non-zero exit into a TeamException carrying that output. list, status, versions, history, links
 * and get each run one ss command and parse its text with the patterns above. The client keeps
 * only its configuration, so one instance can be used again for any number of calls.
 */
package org.telnerex.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;
import org.telnerex.TelneRex;
import org.telnerex.util.ListHelper;

/**
 * Talks to VSS through its command-line client ss, found on PATH, with SSDIR set to the
 * configured database folder and -Y to the configured user. A failing ss becomes a TeamException
 * with what ss said.
 */
public class VSSClient {
    /** At most this many files go on one command line. */
    private static final int FILES_PER_COMMAND = 50;

    /** "*****  Version 3   *****" starts an entry of a history */
    private static final Pattern VERSION = Pattern.compile("\\*+\\s+Version (\\d+)\\s+\\*+");

    /**
     * Second line of a history entry, e.g. "User: dev   Date: 12/15/26   Time: 6:35p"; groups are
     * user, date and time.
     */
    private static final Pattern USER_DATE = Pattern.compile("User: (.+?)\\s+Date: (\\S+)\\s+Time: (\\S+)");

    /** a line of Status: VSS path, user, checked out version, date, time, local folder */
    private static final Pattern CHECK_OUT = Pattern.compile("(\\$/.*?)\\s+(\\S+)\\s+v(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(.*)");

    /** a file of Dir -E: name, latest version, date and time */
    private static final Pattern FILE_VERSION = Pattern.compile("(.+?)\\s+v(\\d+)\\s+\\S+\\s+\\S+");

    private final RepositoryConfiguration _configuration;

    public VSSClient(RepositoryConfiguration configuration) {
        _configuration = configuration;
    }

    public RepositoryConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Runs "ss command files... options..." in the given folder, as many times as ListHelper.divide
     * cuts the files into parts, and returns all the lines ss printed.
     */
    public List<String> run(File folder, String command, List<String> files, String... options) throws TeamException {
        List<String> output = new ArrayList<String>();
        // Each part of the file list becomes its own ss process, with the options repeated; with
        // parts of at most 50, 120 files take three runs.
        for (Iterator i = ListHelper.divide(files, FILES_PER_COMMAND).iterator(); i.hasNext();) {
            List<String> args = new ArrayList<String>();
            args.add("ss");
            args.add(command);
            args.addAll((List<String>) i.next());
            args.addAll(Arrays.asList(options));
            args.add("-I-");
            // -Y is added only for a non-empty username, and a null password becomes empty, giving
            // "-Ydev,".
            if (_configuration.getUsername() != null && _configuration.getUsername().length() > 0) {
                args.add("-Y" + _configuration.getUsername() + ","
                        + (_configuration.getPassword() == null ? "" : _configuration.getPassword()));
            }
            // Output is appended part by part in order; a failing part throws, and the output
            // gathered so far is lost.
            output.addAll(exec(folder, args));
        }
        return output;
    }

    public List<String> run(String command, String path, String... options) throws TeamException {
        // A null folder leaves ss in the working directory of the Eclipse process.
        return run(null, command, Collections.singletonList(path), options);
    }

    private List<String> exec(File folder, List<String> args) throws TeamException {
        // Error output is merged into standard output, so what ss reports on failure ends up in
        // the lines and in the exception message.
        ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);
        if (folder != null) {
            builder.directory(folder);
        }
        // Overrides any SSDIR inherited from the environment; a missing data folder sets it empty.
        builder.environment().put("SSDIR", _configuration.getVssDataDir() == null ? "" : _configuration.getVssDataDir());
        List<String> lines = new ArrayList<String>();
        try {
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // All output is read before waitFor; otherwise a full pipe could block ss and waitFor
            // would never return.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                // The exit code becomes the status code, and the message is every line ss printed,
                // joined by newlines.
                throw new TeamException(new Status(IStatus.ERROR, TelneRex.ID, exit, String.join("\n", lines), null));
            }
            return lines;
        }
        catch (IOException e) {
            throw new TeamException(new Status(IStatus.ERROR, TelneRex.ID, 0, "Cannot run ss: " + e.getMessage(), e));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
            throw new TeamException(new Status(IStatus.CANCEL, TelneRex.ID, 0, "ss was interrupted", e));
        }
    }

    /**
     * @return the entries of a VSS project: "$name" for a project, "name" for a file
     */
    public List<String> list(String project) throws TeamException {
        List<String> lines = run("Dir", project);
        List<String> entries = new ArrayList<String>();
        // The first line (the project header) is skipped, and the list ends at the first empty
        // line, which leaves out any summary after it.
        for (int i = 1; i < lines.size() && lines.get(i).length() > 0; i++) {
            entries.add(lines.get(i));
        }
        return entries;
    }

    /**
     * @return the check-outs at or below the path, each {VSS path, user, version, date and time,
     *         local folder, comment}
     */
    public List<String[]> status(String path, boolean recursive) throws TeamException {
        List<String[]> checkOuts = new ArrayList<String[]>();
        for (String line : recursive ? run("Status", path, "-R") : run("Status", path)) {
            Matcher m = CHECK_OUT.matcher(line);
            if (m.matches()) {
                // Date and time are joined with a space so that parseDate can read them; the
                // comment starts empty.
                checkOuts.add(new String[] { m.group(1), m.group(2), m.group(3), m.group(4) + " " + m.group(5), m.group(6), "" });
            }
            else if (line.startsWith("  Comment: ") && !checkOuts.isEmpty()) {
                // A comment line belongs to the check-out just before it; one that comes before
                // any check-out is dropped.
                checkOuts.get(checkOuts.size() - 1)[5] = line.substring("  Comment: ".length());
            }
        }
        return checkOuts;
    }

    /**
     * @return the latest version of each file at or below the project, by VSS path
     */
    public Map<String, Integer> versions(String project) throws TeamException {
        Map<String, Integer> versions = new HashMap<String, Integer>();
        String current = project;
        // -R walks subprojects; each "$/proj/sub:" header switches the prefix, so a following
        // "A.java v3 …" is stored as "$/proj/sub/A.java" with 3.
        for (String line : run("Dir", project, "-R", "-E")) {
            Matcher m = FILE_VERSION.matcher(line);
            // Headers are tested first, so a header line never counts as a file even if
            // FILE_VERSION would match it.
            if (line.startsWith("$/") && line.endsWith(":")) {
                current = line.substring(0, line.length() - 1);
            }
            else if (m.matches()) {
                // Avoids a doubled slash under the root: "$/" and "A.java" give "$/A.java".
                versions.put(current.endsWith("/") ? current + m.group(1) : current + "/" + m.group(1),
                        Integer.valueOf(m.group(2)));
            }
        }
        return versions;
    }

    /**
     * @return the newest versions of a file, newest first, at most count
     */
    public List<VersionState> history(String file, int count) throws TeamException {
        List<VersionState> versions = new ArrayList<VersionState>();
        List<String> lines = run("History", file, "-#" + count);
        // An entry needs three lines: the version line, the user/date line and the action line;
        // the comment, if any, starts at the fourth.
        for (int i = 0; i + 2 < lines.size(); i++) {
            Matcher version = VERSION.matcher(lines.get(i));
            Matcher userDate = USER_DATE.matcher(lines.get(i + 1));
            if (version.matches() && userDate.matches()) {
                StringBuilder comment = new StringBuilder();
                int j = i + 3;
                if (j < lines.size() && lines.get(j).startsWith("Comment: ")) {
                    comment.append(lines.get(j++).substring("Comment: ".length()));
                    // A comment runs over its following lines up to the first empty one.
                    for (; j < lines.size() && lines.get(j).length() > 0; j++) {
                        comment.append('\n').append(lines.get(j));
                    }
                }
                // The action is the third line of the entry, e.g. "Checked in $/proj".
                versions.add(new VersionState(Integer.parseInt(version.group(1)), parseDate(userDate.group(2) + " "
                        + userDate.group(3)), userDate.group(1), comment.toString(), lines.get(i + 2)));
            }
        }
        return versions;
    }

    /**
     * @return the VSS paths the file stands at, itself among them
     */
    public List<String> links(String file) throws TeamException {
        return run("Links", file);
    }

    /**
     * Gets a version of a file (0: the latest) into the folder.
     * @return the local file
     */
    public File get(String file, int version, File folder) throws TeamException {
        if (version > 0) {
            // -GL sets the folder to write into, and -V the version to fetch.
            run("Get", file, "-GL" + folder.getAbsolutePath(), "-V" + version);
        }
        else {
            run("Get", file, "-GL" + folder.getAbsolutePath());
        }
        // The name is the last segment of the VSS path, "$/proj/A.java" giving folder/A.java; it
        // is not checked that the file exists.
        return new File(folder, file.substring(file.lastIndexOf('/') + 1));
    }

    /**
     * Reads a date and time as VSS prints them, e.g. "12/15/26 6:35p".
     */
    public static Date parseDate(String text) {
        try {
            // VSS writes "a" or "p"; adding "m" turns "6:35p" into "6:35pm", which the US am/pm
            // field parses. Unreadable text gives null.
            return new SimpleDateFormat("MM/dd/yy h:mma", Locale.US).parse(text + "m");
        }
        catch (ParseException e) {
            return null;
        }
    }
}
