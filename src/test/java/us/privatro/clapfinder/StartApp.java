/*
 * Launches the app's launcher activity under Robolectric and prints the visible widgets of its
 * window one per line, walking the view tree depth first.
 */
package us.privatro.clapfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as the launcher does and prints what its screen shows: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so whichever activity the package marks as its
        // launcher is the one printed.
        Class<Activity> page = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        print(Robolectric.buildActivity(page, launch).setup().get().getWindow().getDecorView());
    }

    static void print(View v) {
        // A hidden group skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof CheckBox) {
            System.out.println((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + v.getResources().getResourceEntryName(v.getId()));
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof SeekBar) {
            System.out.println("seek bar: " + ((SeekBar) v).getProgress());
        }
    }
}
