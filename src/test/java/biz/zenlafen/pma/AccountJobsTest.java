/*
 * Robolectric tests of the account flows: restoring a stored session, falling back to login when
 * the token is unknown or the session ends during startup, logging out and switching language.
 * Each test starts from Screens.backend() and drives real activities through the Screens helpers.
 * It then reads the "UserData" preferences and the backend state to check what the app stored and
 * sent. prefs and string are shared from LoginJobsTest, and call is used for a direct backend
 * check.
 */
package biz.zenlafen.pma;

import static biz.zenlafen.pma.LoginJobsTest.prefs;
import static biz.zenlafen.pma.LoginJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import biz.zenlafen.pma.fragments.main.Language;

import java.io.IOException;

import backend.Backend;
import backend.Model;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Session restore, logout, language. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String OLIVIA = "olivia@acme.example";

    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void storedSessionOpensMain() {
        // signIn leaves a stored session, and "1" is the id this user has in the backend fixture.
        MainActivity main = Screens.signIn(OLIVIA);
        assertEquals("1", prefs().getString("id", ""));
        assertTrue(Screens.texts(main).contains("Acme Works"));
    }

    @Test
    public void unknownSessionTokenLeadsBackToLogin() {
        // Stores a token that the test's name marks as unknown to the backend. The launch should
        // then take the token-expired path instead of opening the main screen.
        prefs().edit().putString("accessToken", "0123456789abcdef").commit();
        LoginActivity a = Screens.launch();
        View login = a.findViewById(R.id.loginBtn);
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertTrue(Screens.dialog().contains(string(R.string.token_expired)));
        // Exactly one alert dialog must belong to this activity. activityOf drops dialogs from
        // activities of earlier tests, whose late replies may still show them.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && activityOf(d.getContext()) == a).count());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must clear the stored token. The wait polls until the preference
        // is empty.
        Screens.waitFor(() -> prefs().getString("accessToken", "").isEmpty());
        assertEquals(View.VISIBLE, login.getVisibility());
    }

    @Test
    public void sessionEndingBeforeTheUserDataLeadsBackToLogin() {
        prefs().edit().putString("accessToken", Backend.login(OLIVIA)).commit();
        // The state call has answered (it stores pendingTaskCount) when the user data call starts.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (prefs().contains("pendingTaskCount")) {
                Backend.state().sessions.clear();
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        View login = Screens.launch().findViewById(R.id.loginBtn);
        // Passing only needs the login button to appear, which shows that the app went back to
        // login instead of opening the main screen.
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
    }

    /** A reply left from an earlier test may show its dialog on that test's activity: count only this one's. */
    static Context activityOf(Context c) {
        // Peels off ContextWrapper layers, such as the theme wrapper around a dialog, until an
        // Activity or a plain context remains.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    @Test
    public void logout() {
        MainActivity main = Screens.signIn(OLIVIA);
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.logout).performClick();
        LoginActivity a = Screens.next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Joining both values checks in one assertion that the token and the user id are both
        // gone.
        assertEquals("", prefs().getString("accessToken", "") + prefs().getString("id", ""));
        View login = a.findViewById(R.id.loginBtn);
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
    }

    @Test
    public void changeLanguage() throws Exception {
        MainActivity main = Screens.signIn(OLIVIA);
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.changeLanguage).performClick();
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof Language);
        ListView list = main.findViewById(R.id.listView);
        // The first entry of the language list must read Türkçe. Tapping it selects the language
        // code "tr".
        assertEquals("Türkçe", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.language)).getText());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Screens.next(MainActivity.class);
        assertTrue(main.isFinishing());
        // The choice is saved on the backend user and applied to the restarted activity's locale.
        assertEquals("tr", Backend.state().userByEmail(OLIVIA).language);
        assertEquals("tr", main.getResources().getConfiguration().locale.getLanguage());
        // Model.tr gives the first cluster's name in Turkish. The clusters preference must contain
        // it once the client data is loaded again in the new language.
        String leadership = Model.tr(Backend.state().cluster(1).name, "tr");
        Screens.waitFor(() -> prefs().getString("clusters", "").contains(leadership));
        // Calling autz directly with the stored token confirms that the server itself now reports
        // "tr" for this user.
        String[] autz = LoginJobsTest.call("GET", "autz", prefs().getString("accessToken", ""), null);
        assertEquals("tr", new JSONObject(autz[1]).getString("language"));
    }
}
