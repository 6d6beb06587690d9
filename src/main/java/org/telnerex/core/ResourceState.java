/*
 * Answers what VSS knows about one local resource, and it reads each answer lazily from ss through
 * the provider's client. The first call caches the answer, so one instance is a snapshot;
 * hasRemote(true) is the only way to re-read. The check-out, the latest version, the dirty test
 * and the links all depend on hasRemote first. A failed ss call is logged, leaves that answer at
 * its default, and records its status for getLinks.
 */
package org.telnerex.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;
import org.telnerex.TelneRex;

/**
 * What VSS knows of a local resource: whether it is there, its check-out, its latest version and
 * its links. Each is read from VSS when first asked for. A failing ss is logged, and its status
 * is the answer of getLinks.
 */
public class ResourceState {
    private final TelneRexProvider _provider;
    private final IResource _local;
    private final String _vssPath;
    /**
     * Stays OK until some call fails, then keeps the status of the latest failure, whichever
     * method caused it.
     */
    private IStatus _status = Status.OK_STATUS;
    /**
     * Null means not read yet.
     */
    private Boolean _remote;
    /** as VSSClient.status gives it, or null when not checked out */
    private String[] _checkOut;
    /**
     * Needed apart from _checkOut, because a null _checkOut already means "not checked out".
     */
    private boolean _checkOutRead;
    private VersionState _lastVersion;

    public ResourceState(TelneRexProvider provider, IResource local) {
        _provider = provider;
        _local = local;
        // May be null when no mapping covers the resource; every VSS query below then answers "not
        // in VSS".
        _vssPath = provider.getMappingManager().getVSSPath(local);
    }

    /**
     * For a check-out read from a Status of many files.
     */
    public ResourceState(TelneRexProvider provider, IResource local, String[] checkOut) {
        this(provider, local);
        _checkOut = checkOut;
        _checkOutRead = true;
        // Having a check-out proves the file is in VSS, so hasRemote never has to ask ss for it.
        _remote = Boolean.TRUE;
    }

    public IResource getLocal() {
        return _local;
    }

    private VSSClient client() {
        return _provider.getClient();
    }

    private void failed(TeamException e) {
        _status = e.getStatus();
        TelneRex.log(e);
    }

    /**
     * @param refresh read it from VSS again
     * @return whether the resource is in VSS
     */
    public boolean hasRemote(boolean refresh) {
        if (_remote == null || refresh) {
            // Set before the query so that an unmapped path or a failing Dir leaves the answer
            // false.
            _remote = Boolean.FALSE;
            if (_vssPath != null) {
                try {
                    int slash = _vssPath.lastIndexOf('/');
                    // For "$/proj/src/A.java" the slash is at 11, giving parent "$/proj/src" and
                    // name "A.java"; for "$/proj" the slash is at 1, so the parent is "$/".
                    String parent = slash > 1 ? _vssPath.substring(0, slash) : "$/";
                    String name = _vssPath.substring(slash + 1);
                    // The root "$/" has no parent to list; Dir marks subprojects with a leading
                    // "$", hence the prefix for folders.
                    _remote = Boolean.valueOf(_vssPath.equals("$/")
                            || client().list(parent).contains(_local.getType() == IResource.FILE ? name : "$" + name));
                }
                catch (TeamException e) {
                    failed(e);
                }
            }
        }
        return _remote.booleanValue();
    }

    private String[] checkOut() {
        if (!_checkOutRead) {
            _checkOutRead = true;
            // Only files can be checked out, so folders keep a null check-out without a query.
            if (_local.getType() == IResource.FILE && hasRemote(false)) {
                try {
                    List<String[]> checkOuts = client().status(_vssPath, false);
                    // Only the first line that Status reports is kept.
                    _checkOut = checkOuts.isEmpty() ? null : checkOuts.get(0);
                }
                catch (TeamException e) {
                    failed(e);
                }
            }
        }
        return _checkOut;
    }

    public boolean isCheckedOut() {
        return checkOut() != null;
    }

    public boolean isCheckedOutToCurrentUser() {
        // The user field (index 1) is compared with the configured username regardless of case.
        return isCheckedOut() && checkOut()[1].equalsIgnoreCase(client().getConfiguration().getUsername());
    }

    public String getCheckOutToUsername() {
        return isCheckedOut() ? checkOut()[1] : null;
    }

    public Date getCheckOutTime() {
        // Index 3 holds date and time joined by a space; this is null if parseDate cannot read
        // them.
        return isCheckedOut() ? VSSClient.parseDate(checkOut()[3]) : null;
    }

    public String getCheckOutComment() {
        return isCheckedOut() ? checkOut()[5] : null;
    }

    /**
     * @return the version that was checked out, 0 when not checked out
     */
    public int getCheckOutVersion() {
        return isCheckedOut() ? Integer.parseInt(checkOut()[2]) : 0;
    }

    /**
     * The local version is known for a file checked out to the current user: the version checked
     * out.
     */
    public boolean hasLocalVersion() {
        return isCheckedOutToCurrentUser();
    }

    public int getLocalVersion() {
        return hasLocalVersion() ? getCheckOutVersion() : 0;
    }

    /**
     * @return the latest version in VSS, or null for what is not a file in VSS
     */
    public VersionState getLastVersionState() {
        // A null result is not cached, so a file without history asks ss again on every call.
        if (_lastVersion == null && _local.getType() == IResource.FILE && hasRemote(false)) {
            try {
                List<VersionState> versions = client().history(_vssPath, 1);
                _lastVersion = versions.isEmpty() ? null : versions.get(0);
            }
            catch (TeamException e) {
                failed(e);
            }
        }
        return _lastVersion;
    }

    /**
     * @return whether the local file differs from its VSS version (the local version where known,
     *         else the latest)
     */
    public boolean isDirty() {
        if (_local.getType() != IResource.FILE || !hasRemote(false)) {
            return false;
        }
        File folder = null;
        try {
            // A fresh temporary folder lets Get write the VSS copy without overwriting the working
            // file.
            folder = Files.createTempDirectory("telnerex").toFile();
            // A version of 0, meaning no local version is known, makes get fetch the latest one.
            File remote = client().get(_vssPath, getLocalVersion(), folder);
            // A byte-for-byte comparison, so line-ending or encoding differences also count as
            // dirty.
            return !Arrays.equals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(_local.getLocation().toFile().toPath()));
        }
        catch (TeamException e) {
            failed(e);
            return false;
        }
        catch (IOException e) {
            // A file that cannot be read counts as differing.
            return true;
        }
        finally {
            // Runs after either return; folder is still null when no temporary folder could be
            // made, and delete then does nothing.
            delete(folder);
        }
    }

    private static void delete(File file) {
        // Deletes the children first, because File.delete cannot remove a folder that still has
        // contents.
        File[] children = file == null ? null : file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Adds the VSS paths the file stands at, itself among them.
     * @return OK, or the error of ss
     */
    public IStatus getLinks(Collection links) {
        if (hasRemote(false) && _local.getType() == IResource.FILE) {
            try {
                links.addAll(client().links(_vssPath));
            }
            catch (TeamException e) {
                failed(e);
            }
        }
        // May report an error from an earlier call on this instance, even when the links were read
        // now.
        return _status;
    }
}
