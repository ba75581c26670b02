/*
 * Starts the app's launcher activity under Robolectric and prints its screen as text. start() gets
 * the launch intent from the package manager and builds that activity through its lifecycle. It
 * then idles the main looper and hands the content view to print(). print() walks the view tree
 * depth-first, writing one line per lone text and one line per row of texts.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: runs the app under Robolectric as its host does, starting the launcher
 * activity that the manifest names, and prints the texts its screen shows, in order.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest, not from a name written here. asSubclass
        // fails at once if that class is not an Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + launcher.getSimpleName() + " ===");
        print(activity.findViewById(android.R.id.content));
    }

    /** Prints a text a line, and a row of texts (fields, buttons) on one line; "[ ]" is an empty field. */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(text(view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A group prints on one line only when it has two or more children and all are
            // TextViews, which includes Buttons and EditTexts as subclasses. Otherwise each child
            // is printed in turn by recursion.
            boolean rowOfTexts = group.getChildCount() > 1;
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView)
                    row.append(text(group.getChildAt(i))).append("  ");
                else
                    rowOfTexts = false;
            }
            // A group with a single TextView child is not a row, so that text gets its own line
            // through the recursive call.
            if (rowOfTexts)
                System.out.println(row.toString().trim());
            else
                for (int i = 0; i < group.getChildCount(); i++)
                    print(group.getChildAt(i));
        }
    }

    private static String text(View view) {
        CharSequence text = ((TextView) view).getText();
        // Empty text, such as a blank field, shows as "[ ]" so it still takes a visible place in a
        // row.
        return text.length() > 0 ? text.toString() : "[ ]";
    }
}
