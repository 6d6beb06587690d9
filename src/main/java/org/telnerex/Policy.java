/*
 * Looks up the plug-in's user texts by key in one resource bundle and fills their {0} and {1}
 * placeholders through NLS.bind.
 */
package org.telnerex;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Looks up the plug-in's texts in messages.properties; {0} and {1} take the arguments.
 */
public final class Policy {
    /**
     * Loaded once, when the class is first used; a missing bundle fails class loading, not a
     * single lookup.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.telnerex.messages");

    private Policy() {
    }

    /**
     * A missing key comes back as the key between exclamation marks, so it shows on the screen.
     */
    public static String bind(String key) {
        try {
            return BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    /**
     * A missing key still gets bound, so the "!key!" marker comes back with nothing substituted.
     */
    public static String bind(String key, Object arg) {
        return NLS.bind(bind(key), arg);
    }

    public static String bind(String key, Object arg1, Object arg2) {
        return NLS.bind(bind(key), arg1, arg2);
    }
}
