/*
 * Checks the launcher entry of login. LoginActivity starts with Welcome in its login container,
 * and its login button turns visible after startup. A tap then places the e-mail page there.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import biz.zenlafen.pma.fragments.login.EmailCheck;
import biz.zenlafen.pma.fragments.login.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void launcherShowsWelcomeAndLoginOpensEmailPage() {
        LoginActivity activity = Screens.launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.loginLayout) instanceof Welcome);
        Button login = activity.findViewById(R.id.loginBtn);
        // The button starts hidden, so the test waits before clicking. Fragment transactions
        // commit later, so the page swap needs its own wait.
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);

        login.performClick();
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.loginLayout) instanceof EmailCheck);
    }
}
