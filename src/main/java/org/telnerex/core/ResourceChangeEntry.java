/*
 * Describes one change that VSSResourceChangeTracker found between two looks at VSS, and the local
 * file it is reported for.
 */
package org.telnerex.core;

import java.util.Date;

import org.eclipse.core.resources.IResource;

/**
 * A change seen in VSS: a file added, removed or updated (a new version).
 */
public class ResourceChangeEntry {
    /**
     * The kinds are distinct bit values, but each entry that the tracker builds carries exactly
     * one of them.
     */
    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int UPDATED = 4;

    private final int _kind;
    private final IResource _resource;
    private final Date _time;

    public ResourceChangeEntry(int kind, IResource resource, Date time) {
        _kind = kind;
        _resource = resource;
        // All entries of one look share the same Date, taken when that look started, not when each
        // file changed.
        _time = time;
    }

    /**
     * @return ADDED, REMOVED or UPDATED
     */
    public int getKind() {
        return _kind;
    }

    /**
     * @return the local file, which need not exist
     */
    public IResource getResource() {
        return _resource;
    }

    /**
     * @return when the change was seen
     */
    public Date getTime() {
        return _time;
    }
}
