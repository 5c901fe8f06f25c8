/*
 * Starts whichever activity the manifest names as launcher and idles the main looper every 100 ms.
 * It stops once two successive snapshots of the visible texts match, or after 100 rounds, and
 * prints the last snapshot. Unlike Screens.texts, it tags each text with its view class and leaves
 * out empty text views.
 */
package biz.zenlafen.pma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * The launcher's part, for the README's start command: starts the launcher activity named in the
 * manifest, runs the main looper until the first screen has settled and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent, so no activity is named here; asSubclass fails
        // at once if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        String shown = "", last = null;
        // shown starts as "" and last as null, so the first round always runs, and the loop waits
        // at most about ten seconds.
        for (int i = 0; i < 100 && !shown.equals(last); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            last = shown;
            shown = texts(activity.getWindow().getDecorView());
        }
        System.out.println("--- " + launcher.getSimpleName() + " shows:\n" + shown);
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped, so the printout lists only text that actually shows.
            return text.length() > 0 ? "[" + view.getClass().getSimpleName() + "] " + text + "\n" : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
