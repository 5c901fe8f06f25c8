/*
 * Robolectric tests of the login flows against the backend set up by Screens.backend(): the
 * version check on launch, the e-mail step, password and SSO login, forgotten password and the
 * reset link. Tests reach the pages through emailStep and passwordPage, then check the
 * preferences, the backend state and the intents started. The static helpers here are also used by
 * the other test classes. call talks to the backend directly, without the app.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import biz.zenlafen.pma.fragments.login.EmailCheck;
import biz.zenlafen.pma.fragments.login.Password;
import biz.zenlafen.pma.fragments.login.SSOLogin;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import backend.Backend;
import backend.Model;
import backend.State;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Version check, e-mail step, password login, forgotten password, reset link, SSO. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    static final String SARA = "sara@acme.example";
    static final String NINA = "nina@acme.example";

    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void versionCheck() {
        View login = Screens.launch().findViewById(R.id.loginBtn);
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
        // With the fixture's versions, launching shows no dialog at all.
        assertEquals("", Screens.dialog());
        // After this android version list is put on the company, a fresh launch must show the
        // update-required dialog.
        Backend.state().company.versions.put("android", List.of("1.2.27"));

        Screens.launch();
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.update_required)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must start an ACTION_VIEW intent for the app's store page.
        Intent store = Screens.started(i -> true);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=biz.zenlafen.pma", store.getDataString());
    }

    @Test
    public void emailStepShowsLogoAndPasswordPage() {
        LoginActivity a = passwordPage(SARA);
        View page = top(a).getView();
        assertTrue(Screens.texts(page).contains(SARA));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_login_sso).getVisibility());
        ImageView logo = page.findViewById(R.id.logo);
        // The logo is set after a download, so the test waits until it is a decoded bitmap before
        // checking that it is 96 pixels wide.
        Screens.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void unknownEmailShowsAlertAndHelpPage() {
        LoginActivity a = emailStep("nobody@acme.example");
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.wrong_email_info)));
        // After an unknown address, the app stays on the e-mail page.
        assertTrue(top(a) instanceof EmailCheck);

        top(a).getView().findViewById(R.id.opt1).performClick();
        assertTrue(Screens.texts(Screens.next(InfoActivity.class)).contains("work e-mail address"));
    }

    @Test
    public void passwordLogin() {
        LoginActivity a = passwordPage(SARA);
        ((EditText) top(a).getView().findViewById(R.id.password)).setText("pass12");
        top(a).getView().findViewById(R.id.checkPassword).performClick();
        MainActivity main = Screens.next(MainActivity.class);

        Model.User sara = Backend.state().userByEmail(SARA);
        // The stored access token must be a live session on the backend that maps to this user's
        // id.
        assertEquals(sara.id, (int) Backend.state().sessions.get(prefs().getString("accessToken", "")));
        // Login must also send the device's Firebase token to the backend as this user's push
        // token.
        Screens.waitFor(() -> FirebaseMessaging.getInstance().getToken().getResult().equals(sara.pushToken));
        assertEquals("3", prefs().getString("id", ""));
        assertTrue(prefs().getBoolean("is_power_employee", false));
        // The test waits for the departments preference, then expects the clusters preference to
        // be filled as well.
        Screens.waitFor(() -> prefs().getString("departments", "").contains("Mobile Team"));
        assertTrue(prefs().getString("clusters", "").contains("Leadership"));
        TextView badge = main.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge pads the pending count with a space on each side, so 4 pending answers show as
        // " 4 ".
        assertEquals(" " + Backend.state().pendingFor(sara).size() + " ", badge.getText().toString());
    }

    @Test
    public void wrongPasswordShowsAlert() {
        LoginActivity a = passwordPage(SARA);
        ((EditText) top(a).getView().findViewById(R.id.password)).setText("wrong1");
        top(a).getView().findViewById(R.id.checkPassword).performClick();
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.check_your_password)));
        // A refused login leaves no token stored.
        assertEquals("", prefs().getString("accessToken", ""));
    }

    @Test
    public void serverErrorOnLoginLetsTheUserTryAgain() {
        LoginActivity a = passwordPage(SARA);
        // With no password on the backend user, the login call fails on the server. The page must
        // make its button clickable again so the user can retry.
        Backend.state().userByEmail(SARA).password = null;
        View page = top(a).getView();
        ((EditText) page.findViewById(R.id.password)).setText("pass12");
        page.findViewById(R.id.checkPassword).performClick();
        Screens.waitFor(page.findViewById(R.id.checkPassword)::isClickable);
    }

    @Test
    public void forgotPassword() {
        LoginActivity a = passwordPage(NINA);
        View page = top(a).getView();
        page.findViewById(R.id.forgetPassword).performClick();
        page.findViewById(R.id.refreshPassword).performClick();
        assertTrue(Screens.texts(Screens.next(InfoActivity.class)).contains("We have sent you an e-mail"));
        // The first request must leave a reset token for this user on the backend.
        assertNotNull(Backend.resetTokenFor(NINA));

        // The alert speaks of 24 hours, so a request of 20 minutes ago still counts.
        Backend.state().resets.put(Backend.state().userByEmail(NINA).id,
                new State.Reset(Backend.resetTokenFor(NINA), LocalDateTime.now().minusMinutes(20)));
        // A second request inside the window must show the 24-hour alert.
        page.findViewById(R.id.refreshPassword).performClick();
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.reset_password_alert24)));
    }

    @Test
    public void forgotPasswordOfUnknownEmailShowsAlert() {
        LoginActivity a = passwordPage(NINA);
        // Changing the address on the backend after the e-mail step makes the reset request use an
        // address the backend no longer knows.
        Backend.state().userByEmail(NINA).email = "nina.old@acme.example";
        View page = top(a).getView();
        page.findViewById(R.id.forgetPassword).performClick();
        page.findViewById(R.id.refreshPassword).performClick();
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.wrong_email_info)));
    }

    @Test
    public void changePasswordFromResetLink() throws IOException {
        // Asks the backend directly for a reset, then opens the mailed link the way the system
        // would.
        call("POST", "login/pw/reset", null, "{\"email\":\"" + NINA + "\"}");
        LoginActivity link = openLink(Backend.resetLinkFor(NINA));
        ChangePasswordActivity c = Screens.next(ChangePasswordActivity.class);
        ((EditText) c.findViewById(R.id.password)).setText("newpw34");
        ((EditText) c.findViewById(R.id.passwordRpt)).setText("newpw34");
        c.findViewById(R.id.save).performClick();
        // Saving must finish ChangePasswordActivity. The link's LoginActivity then shows its login
        // button again.
        Screens.waitFor(c::isFinishing);
        View login = link.findViewById(R.id.loginBtn);
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
        login.performClick();
        Screens.waitFor(() -> top(link) instanceof EmailCheck);

        // The new password must log in with 200, and the old one must be refused with 400.
        assertEquals("200", call("POST", "login", null, "{\"username\":\"" + NINA + "\",\"pw\":\"newpw34\"}")[0]);
        assertEquals("400", call("POST", "login", null, "{\"username\":\"" + NINA + "\",\"pw\":\"pass12\"}")[0]);
    }

    @Test
    public void unknownResetTokenShowsError() {
        // A reset link carrying a token the backend never issued.
        openLink("https://app.survey-backend.example/token/0123456789abcdef");
        ChangePasswordActivity c = Screens.next(ChangePasswordActivity.class);
        ((EditText) c.findViewById(R.id.password)).setText("newpw34");
        ((EditText) c.findViewById(R.id.passwordRpt)).setText("newpw34");
        c.findViewById(R.id.save).performClick();
        Screens.waitFor(() -> Screens.dialog().contains(string(R.string.error)));
        // On error the screen stays open for another try.
        assertFalse(c.isFinishing());
    }

    @Test
    public void ssoLogin() throws IOException {
        LoginActivity a = passwordPage(SARA);
        top(a).getView().findViewById(R.id.btn_login_sso).performClick();
        Screens.waitFor(() -> top(a) instanceof SSOLogin);

        // The SSO start route answers with a redirect. Its Location header is the URL the WebView
        // would load next.
        String[] reply = call("GET", "login/sso/auth?email=" + SARA + "&redirect_uri=" + Uri.encode(Backend.SSO_REDIRECT), null, null);
        assertEquals("302", reply[0]);
        WebView web = a.findViewById(R.id.webView);
        // Hands that URL to the WebView client as if the page had navigated there. The test then
        // expects the main screen to open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, reply[1]);
        Screens.next(MainActivity.class);

        Model.User sara = Backend.state().userByEmail(SARA);
        // The redirect URL must end in "?a=" followed by the token the app has stored.
        assertTrue(reply[1].endsWith("?a=" + prefs().getString("accessToken", "")));
        assertEquals("3", prefs().getString("id", ""));
        Screens.waitFor(() -> FirebaseMessaging.getInstance().getToken().getResult().equals(sara.pushToken));
    }

    /** Launcher → Welcome's login button → e-mail typed and sent. */
    static LoginActivity emailStep(String email) {
        // Each step waits, because the button turns visible and the fragments change only after
        // work that is still queued.
        LoginActivity a = Screens.launch();
        View login = a.findViewById(R.id.loginBtn);
        Screens.waitFor(() -> login.getVisibility() == View.VISIBLE);
        login.performClick();
        Screens.waitFor(() -> top(a) instanceof EmailCheck);
        ((EditText) top(a).getView().findViewById(R.id.email)).setText(email);
        top(a).getView().findViewById(R.id.checkEmail).performClick();
        return a;
    }

    static LoginActivity passwordPage(String email) {
        LoginActivity a = emailStep(email);
        // Waits for the password page, so this helper suits only addresses the backend knows.
        Screens.waitFor(() -> top(a) instanceof Password);
        return a;
    }

    /** Opens the mail's link as the system would: through the manifest's VIEW filter, which must lead to LoginActivity. */
    static LoginActivity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter for browsable
        // VIEW links, not only LoginActivity itself.
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume with the link intent.
        return Robolectric.buildActivity(LoginActivity.class, view).setup().get();
    }

    static Fragment top(LoginActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.loginLayout);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and "UserData" is the preferences file whose stored values the
        // tests check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A request of the test itself to the backend, redirects not followed: {status, Location header or body}. */
    static String[] call(String method, String path, String token, String json) throws IOException {
        // A null json gives a request without a body, which OkHttp requires for GET.
        Request.Builder b = new Request.Builder().url(Backend.BASE + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        // A new client with redirects turned off, so a 302 stays visible with its Location header.
        // Any other reply gives back its body text.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(b.build()).execute()) {
            return new String[]{String.valueOf(r.code()), r.isRedirect() ? r.header("Location") : r.body().string()};
        }
    }
}
