/*
 * Undoes the current user's check-outs among the selected files. When confirmUndoCheckout is set,
 * it first narrows the list through a per-file question in which yes-to-all or no-to-all stops
 * further questions.
 */
package org.telnerex.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.telnerex.Policy;
import org.telnerex.TelneRex;
import org.telnerex.ui.UIUtils;

/**
 * Undoes the check-outs of the selected files checked out to the current user; the local files
 * get the VSS version again. Asks first for each file when confirmUndoCheckout is set.
 */
public class UndoCheckOutAction extends VSSAction {
    public void run(IAction action) {
        String title = Policy.bind("undoCheckOut.menu");
        List<IFile> files = getCheckedOutFiles(title);
        if (files == null) {
            // Null means the error was already shown. An empty list still reaches run, which then
            // has no project to process.
            return;
        }
        if (TelneRex.getInstance().getPreferenceStore().getBoolean("confirmUndoCheckout")) {
            List<IFile> confirmed = new ArrayList<IFile>();
            // Starts at NO so that the first file is always asked about.
            int answer = UIUtils.NO;
            for (IFile file : files) {
                // Once the answer is YES_TO_ALL or NO_TO_ALL, it sticks and applies to every
                // remaining file without asking.
                if (answer != UIUtils.YES_TO_ALL && answer != UIUtils.NO_TO_ALL) {
                    answer = UIUtils.openQuestion(getShell(), title, "Undo the check-out of " + file.getFullPath()
                            + "? Its local changes are lost.");
                }
                if (answer == UIUtils.YES || answer == UIUtils.YES_TO_ALL) {
                    confirmed.add(file);
                }
            }
            // Replaces the list with only the confirmed files. If every answer was no, nothing is
            // undone.
            files = confirmed;
        }
        run("Undocheckout", files);
    }
}
