/*
 * Each section of the report is read from Robolectric's shadows after the looper has run, so it
 * shows the screen once the start-up work has finished. print walks the view tree depth first and
 * indents each level by two more spaces.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README, "Start"): launches the activity named by -Dactivity the way the system
 * would (Robolectric.buildActivity(...).setup()), lets the main looper run, and prints what the screen
 * holds. Not a test of a job: it runs only when -Dactivity is given.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity");
        // Assume skips the test instead of failing it, so an ordinary test run passes without the
        // property.
        Assume.assumeTrue("start with -Dactivity=<launcher activity class>", name != null && !name.isEmpty());
        // Class.forName throws ClassNotFoundException for an unknown name, and asSubclass throws
        // ClassCastException when the class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Runs what start-up posted to the main looper, so dialogs, toasts and started activities
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("-- views");
        print(activity.getWindow().getDecorView(), "  ");
        // The latest dialog made anywhere in this run, not only by this activity; null when there
        // was none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("-- latest dialog" + (dialog == null ? ": none" : dialog.isShowing() ? " (showing)" : " (closed)"));
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("  title: " + shadowOf(alert).getTitle());
            System.out.println("  message: " + shadowOf(alert).getMessage());
            // Only buttons that exist and are visible are printed, so an alert without a negative
            // button lists none for it.
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE)
                    System.out.println("  button: " + alert.getButton(button).getText());
        }
        // Prints null when no toast was shown.
        System.out.println("-- latest toast: " + ShadowToast.getTextOfLatestToast());
        // Takes the first started intent off the shadow's list; toUri(0) writes it in intent URI
        // form.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("-- next activity asked for: " + (next == null ? "none" : next.toUri(0)));
        if (activity instanceof com.zf.ZActivity) {
            System.out.println("-- ZJNIManager keys");
            com.zf.ZView view = ((com.zf.ZActivity) activity).view;
            // Each public String field of ZView is read as a static key; keys that have a JNI
            // manager entry are printed with that entry's class name.
            for (java.lang.reflect.Field key : com.zf.ZView.class.getFields())
                if (key.getType() == String.class && view.getJNIManager().get((String) key.get(null)) != null)
                    System.out.println("  " + key.get(null) + ": " + view.getJNIManager().get((String) key.get(null)).getClass().getName());
        }
    }

    private static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids that are not resource entries, so the bare
            // number is printed instead.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        // Also matches TextView subclasses such as Button and EditText, whose text is shown in
        // quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
