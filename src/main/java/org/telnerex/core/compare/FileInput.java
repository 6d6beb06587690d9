/*
 * One side of a compare backed by a plain file on disk rather than a workspace resource. The
 * compare framework reads its name, image and type to pick a viewer, reads its bytes from
 * getContents, and decodes them with getCharset. The type defaults to text until setType changes
 * it.
 */
package org.telnerex.core.compare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.telnerex.TelneRex;

/**
 * A side of a compare: a file outside the workspace, read in the given charset.
 */
public class FileInput implements ITypedElement, IEncodedStreamContentAccessor {
    private final File _file;
    private final String _charset;
    /**
     * Starts as text, so the plain text viewer is used unless setType names another kind.
     */
    private String _type = ITypedElement.TEXT_TYPE;

    public FileInput(File file, String charset) {
        _file = file;
        _charset = charset;
    }

    /**
     * @param type the kind of content, usually the file extension; it chooses the compare viewer
     */
    public void setType(String type) {
        _type = type;
    }

    public String getName() {
        return _file.getName();
    }

    public Image getImage() {
        // The icon comes from the compare framework's image for the current type, so setType
        // changes the icon as well as the viewer.
        return CompareUI.getImage(_type);
    }

    public String getType() {
        return _type;
    }

    public InputStream getContents() throws CoreException {
        try {
            // Each call opens a new stream on the file, and closing it is left to the caller.
            return new FileInputStream(_file);
        }
        catch (FileNotFoundException e) {
            // A missing or unreadable file becomes an error status with this plugin's ID, code 0
            // and the original exception as its cause.
            throw new CoreException(new Status(IStatus.ERROR, TelneRex.ID, 0, e.getMessage(), e));
        }
    }

    public String getCharset() {
        return _charset;
    }
}
