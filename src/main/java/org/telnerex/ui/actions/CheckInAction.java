/*
 * Checks in the current user's checked-out files from the selection. getCheckedOutFiles filters
 * the selection, and saveEditors then looks through every workbench window and page for dirty
 * editors of exactly those files. After that an optional comment is asked for, and VSSAction.run
 * performs the check-in per project. Each step can stop the action: an error, no files, a
 * cancelled save dialog or a cancelled comment dialog.
 */
package org.telnerex.ui.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.ui.SelectDialog;
import org.telnerex.ui.TextHistoryDialog;

/**
 * Checks in the selected files checked out to the current user: offers to save their changed
 * editors, asks for a comment when useComments is set, then checks them in.
 */
public class CheckInAction extends VSSAction {
    public void run(IAction action) {
        String title = Policy.bind("checkIn.menu");
        List<IFile> files = getCheckedOutFiles(title);
        // Null means the error was already shown by getCheckedOutFiles, so nothing more is
        // reported.
        if (files == null) {
            return;
        }
        if (files.isEmpty()) {
            MessageDialog.openInformation(getShell(), title, "None of the selected files is checked out to you.");
            return;
        }
        // Saving comes before the comment dialog, so cancelling the save dialog ends the action
        // without asking for a comment.
        if (!saveEditors(files)) {
            return;
        }
        // Stays empty when comments are off, which produces the "-C-" option below.
        String comment = "";
        IPreferenceStore store = TelneRex.getInstance().getPreferenceStore();
        if (store.getBoolean("useComments")) {
            TextHistoryDialog dialog = new TextHistoryDialog(getShell(), title, TelneRex.getImage("checkin_image"),
                    "Comment for the check-in of " + files.size() + " file(s):", store.getString("checkinTemplate"), "comments");
            if (dialog.open() != Window.OK) {
                return;
            }
            comment = dialog.getValue();
        }
        // An empty comment becomes "-C-"; otherwise the text is appended directly, e.g. "fix"
        // gives "-Cfix".
        run("Checkin", files, "-C" + (comment.length() == 0 ? "-" : comment));
    }

    /**
     * Offers the files that have changed editors for saving, and saves those the user keeps
     * selected.
     * @return false when the user cancelled
     */
    private boolean saveEditors(List<IFile> files) {
        List<IFile> dirty = new ArrayList<IFile>();
        Map<IFile, IEditorPart> editors = new HashMap<IFile, IEditorPart>();
        for (IWorkbenchWindow window : TelneRex.getInstance().getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IEditorPart editor : page.getDirtyEditors()) {
                    // Inputs that do not adapt to IFile give null, which files.contains rejects.
                    IFile file = editor.getEditorInput().getAdapter(IFile.class);
                    // put returns null only the first time a file is seen, so a file open in
                    // several editors is listed once; the map keeps the editor found last.
                    if (files.contains(file) && editors.put(file, editor) == null) {
                        dirty.add(file);
                    }
                }
            }
        }
        // The dialog is skipped entirely when none of the files has a dirty editor.
        if (dirty.isEmpty()) {
            return true;
        }
        SelectDialog dialog = new SelectDialog(getShell(), "Save the changed files before the check-in", dirty,
                new BaseWorkbenchContentProvider(), new WorkbenchLabelProvider());
        dialog.run();
        if (dialog.getDialogResult() != Window.OK) {
            return false;
        }
        // Only files still selected are saved; unselected ones keep their dirty editors while the
        // check-in proceeds.
        for (Object file : dialog.getSelectedResources()) {
            editors.get(file).doSave(new NullProgressMonitor());
        }
        return true;
    }
}
