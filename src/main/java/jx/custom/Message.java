/*
 * Holds a single start-up hook, Start, which receives the activity and does nothing with it.
 */
package jx.custom;

import android.app.Activity;

/**
 * The start-up message of the installer screen: MainActivity calls {@link #Start(Activity)} once its
 * install has been set going. The tree holds no text for such a message, so there is nothing to show.
 */
public class Message {
    public static void Start(Activity activity) {
    }
}
