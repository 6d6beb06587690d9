/*
 * Plug-in activator that the rest of the code reaches through the static getInstance, so every
 * static helper here needs the platform to have built and started the plug-in first. Starting sets
 * the preference defaults that the status updater and the other settings read. Images are
 * registered under their keys when the registry is first built. Logging and UI-thread helpers wrap
 * the platform log and the default display. The nested Startup class runs once the workbench is up
 * and restarts the VSS status updater whenever its two preferences change.
 */
package org.telnerex;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.telnerex.core.VSSResourceChangeTracker;
import org.telnerex.ui.view.LogView;

/**
 * The plug-in's activator: preference defaults, images, the log and the UI thread.
 */
public class TelneRex extends AbstractUIPlugin {
    /**
     * Also the plugin id of every logged Status and the qualifier of the project properties that
     * TelneRexProvider stores.
     */
    public static final String ID = "org.telnerex";

    /** image keys and their files under icons/ */
    private static final String[] IMAGES = {
        "dialog_title_image", "refresh_image", "checkin_image", "action_log_clear" };

    /**
     * Set by the constructor, which the platform calls once, so getInstance returns null before
     * the plug-in is built.
     */
    private static TelneRex _instance;

    public TelneRex() {
        _instance = this;
    }

    public static TelneRex getInstance() {
        return _instance;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Runs after super.start so that the preference store is ready when the defaults are
        // written.
        initializeDefaults();
    }

    private void initializeDefaults() {
        IPreferenceStore store = getPreferenceStore();
        store.setDefault("showNumberCheckedOut", false);
        store.setDefault("assumeRecursiveOperation", true);
        store.setDefault("useMoveDeleteHook", false);
        store.setDefault("useComments", true);
        store.setDefault("useCheckOutComments", false);
        store.setDefault("confirmUndoCheckout", true);
        store.setDefault("addTemplate", "");
        store.setDefault("checkinTemplate", "");
        store.setDefault("useStatusUpdater", false);
        // Minutes between looks of the status updater; VSSResourceChangeTracker multiplies it by
        // 60000 to get milliseconds.
        store.setDefault("statusUpdaterIntervall", 10);
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry registry) {
        for (int i = 0; i < IMAGES.length; i++) {
            // Each key names its own image file, e.g. "refresh_image" loads
            // icons/refresh_image.gif from this plug-in.
            registry.put(IMAGES[i], imageDescriptorFromPlugin(ID, "icons/" + IMAGES[i] + ".gif"));
        }
    }

    public static Image getImage(String key) {
        // The registry is built on first access, and initializeImageRegistry fills it then, so an
        // unknown key gives null.
        return getInstance().getImageRegistry().get(key);
    }

    public static ImageDescriptor getImageDescriptor(String key) {
        return getInstance().getImageRegistry().getDescriptor(key);
    }

    /**
     * The shell of the active workbench window, or the display's active shell when none is active.
     */
    public Shell getShell() {
        IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        // The fallback may itself be null when none of the application's shells is active.
        return Display.getDefault().getActiveShell();
    }

    public static void runAsync(Runnable runnable) {
        // Returns at once; the runnable runs later on the UI thread, so callers must not rely on
        // its effects right after this call.
        Display.getDefault().asyncExec(runnable);
    }

    public static void log(TeamException e) {
        getInstance().getLog().log(e.getStatus());
    }

    public static void log(int severity, String message, Throwable t) {
        // A null message is logged as an empty one; the status code is always IStatus.OK, and the
        // severity carries the meaning.
        getInstance().getLog().log(new Status(severity, ID, IStatus.OK, message == null ? "" : message, t));
    }

    /**
     * Run by the workbench once it is up (extension org.eclipse.ui.startup): brings up the VSS Log
     * view where it is open and starts the status updater, again whenever its preferences change.
     */
    public static class Startup implements IStartup {
        public void earlyStartup() {
            LogView.initialize();
            VSSResourceChangeTracker.start();
            // Any change to either preference goes through start, which cancels the pending look
            // and reschedules it (or stops it) with the new values.
            getInstance().getPreferenceStore().addPropertyChangeListener(event -> {
                if (event.getProperty().equals("useStatusUpdater") || event.getProperty().equals("statusUpdaterIntervall")) {
                    VSSResourceChangeTracker.start();
                }
            });
        }
    }
}
