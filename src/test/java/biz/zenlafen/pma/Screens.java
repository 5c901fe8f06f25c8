package biz.zenlafen.pma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: replies of the backend arrive on background threads and are posted to the main looper. */
public final class Screens {
    private Screens() {
    }

    /**
     * Starts the backend replacement once and gives it its seed data again. FileProvider keeps the
     * files root of the first test's data directory in a static cache, so that is emptied too.
     */
    public static void backend() {
        Backend.start();
        Backend.reset();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the screen did not settle");
    }

    /** The launcher's start of LoginActivity. */
    public static LoginActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Signs the user in through the stored-session path of LoginActivity and returns the MainActivity it opens. */
    public static MainActivity signIn(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit()
                .putString("accessToken", Backend.login(email)).commit();
        launch();
        return next(MainActivity.class);
    }

    /** Waits until the app starts an activity whose intent matches, and returns that intent. */
    public static Intent started(Predicate<Intent> wanted) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (i != null && !wanted.test(i)) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        return started[0];
    }

    /** Waits until the app starts an activity of that class, then creates and shows it with the app's intent. */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent intent = started(i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Like nextController, for a test that needs only the activity. */
    public static <T extends Activity> T next(Class<T> type) {
        T activity = nextController(type).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** All texts of the visible views below the given one, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of the screen of an activity. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the latest dialog shown, or "" when none is showing. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }
}
