/*
 * Robolectric tests of the account flows. Each test marks the first run over, starts the home
 * screen, follows it to AuthActivity, and then drives the login fragments by tapping and typing
 * against the CoboServer that AppTest starts. A listener on the Volley queue records each queued
 * request's URL, so a form rejected locally can be shown to have sent nothing. Helpers wait either
 * for the alert a server answer brings or for the next activity to start. Assertions then read the
 * server's users, tokens and settings, and the app's preferences.
 */
package com.sollavan.android.cobo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AuthActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.fragment.LoginEmailFragment;
import com.sollavan.android.cobo.fragment.LoginForgetPassFragment;
import com.sollavan.android.cobo.fragment.LoginFragment;
import com.sollavan.android.cobo.fragment.PrivacyFragment;
import com.sollavan.android.cobo.fragment.RegisterFragment;
import com.sollavan.android.cobo.fragment.SubscribeFragment;
import com.sollavan.android.cobo.fragment.TermsFragment;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs, each from the app's start on a device with no one signed in. */
public class AccountTest extends AppTest {

    /**
     * Set by openAuth; tap and the helpers built on it read this field, so every test must call
     * openAuth before them.
     */
    private AuthActivity auth;
    /** The addresses of the requests the app has sent. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void watchRequests() {
        // Only REQUEST_QUEUED is counted, so each request is recorded once, when it is added to
        // the queue, not again as it runs or finishes.
        VolleySingleton.getInstance(CoboApp.getInstance()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
        });
    }

    private void openAuth() {
        // With first_run false and no token stored, the home screen is expected to start
        // AuthActivity, and follow checks that and launches it.
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("first_run", false).commit();
        auth = follow(launch(HomeTabbedActivity.class, null), AuthActivity.class);
    }

    /** Taps a view of the login screens; returns the fragment shown then. */
    private Fragment tap(int id) {
        auth.findViewById(id).performClick();
        // Idling lets the fragment transaction the click began run before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return auth.getFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The bar laid over the forms. */
    private View actionBar() {
        // action_bar_container is a framework id, so it is looked up by name through the system
        // resources.
        return auth.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
    }

    private void type(int id, String text) {
        ((EditText) auth.findViewById(id)).setText(text);
    }

    /** Taps a form that fails its own check: it shows that error label and sends nothing. */
    private void tapRejected(int id, int errorLabel) {
        // Comparing the request count before and after shows that the form's own check stopped the
        // tap before anything was sent.
        int before = sent.size();
        tap(id);
        assertEquals(View.VISIBLE, auth.findViewById(errorLabel).getVisibility());
        assertEquals(before, sent.size());
    }

    /** Taps and waits for the alert the answer brings; returns its message. */
    private String tapForAlert(int id) {
        // The latest dialog is noted first so that await waits for a new one and not for one an
        // earlier tap left behind.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(id);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps and follows the login on to the home screen. */
    private void tapToHome(int id) {
        tap(id);
        // peek leaves the intent in place, so the getNextStartedActivity below can take it and
        // check its class.
        await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals(HomeTabbedActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    private String userIdFor(String email) {
        // Scans the server's User records by user_login; answers null when none matches.
        for (JSONObject user : server.all("User")) {
            if (user.optString("user_login").equals(email)) return user.optString("id");
        }
        return null;
    }

    private String token() {
        // Empty when no token is stored, as after signing out.
        return CoboApp.getInstance().getCoboPrefs().getString("token", "");
    }

    @Test
    public void signUpWithEmail() throws Exception {
        server.addUser("taken@example.com", "engine123", "Charles", "Babbage");
        openAuth();
        assertTrue(tap(R.id.login_email_reg) instanceof RegisterFragment);
        // The first field must start below the action bar, not under it.
        assertBelow(actionBar(), auth.findViewById(R.id.reg_first_name));
        type(R.id.reg_first_name, "Ada");
        type(R.id.reg_last_name, "Lovelace");
        type(R.id.reg_email, "ada@example.com");
        type(R.id.reg_password, "engine123");
        type(R.id.reg_confirm_password, "engine124");
        // The confirmation differs from the password, so the form shows reg_confirm_pass_err and
        // sends nothing.
        tapRejected(R.id.reg_action_btn, R.id.reg_confirm_pass_err);

        type(R.id.reg_confirm_password, "engine123");
        type(R.id.reg_email, "taken@example.com");
        // With the passwords matching, the form reaches the server, which refuses the taken
        // address with this alert.
        assertEquals("This email is already registered.", tapForAlert(R.id.reg_action_btn));

        type(R.id.reg_email, "ada@example.com");
        ((CheckBox) auth.findViewById(R.id.reg_news_chk)).setChecked(true);
        tapToHome(R.id.reg_action_btn);
        String ada = userIdFor("ada@example.com");
        // The token the app stored maps, on the server, to the new user's id.
        assertEquals(ada, server.tokens.get(token()));
        assertTrue(server.accounts.settings.get(ada).getBoolean("receive_subscription_email"));
        // The story-site cookie was stored, while the next check makes sure the password itself
        // was not.
        assertFalse(CoboApp.getInstance().getCoboPrefs().getString("cookie_value", "").isEmpty());
        // the story site's cookie came without the password being kept on the device
        assertFalse(CoboApp.getInstance().getCoboPrefs().getAll().containsValue("engine123"));
    }

    @Test
    public void signInWithEmail() throws Exception {
        String grace = server.addUser("grace@example.com", "compiler1", "Grace", "Hopper");
        openAuth();
        assertTrue(tap(R.id.login_email_login) instanceof LoginEmailFragment);
        type(R.id.email_login_email, "grace@example");
        type(R.id.email_login_password, "compiler1");
        // An address with no top-level domain fails the email check locally.
        tapRejected(R.id.email_login_btn, R.id.email_login_email_err);

        type(R.id.email_login_email, "grace@example.com");
        type(R.id.email_login_password, "compiler2");
        // A well-formed address with the wrong password reaches the server, which answers with
        // this alert.
        assertEquals("Wrong email or password.", tapForAlert(R.id.email_login_btn));

        type(R.id.email_login_password, "compiler1");
        tapToHome(R.id.email_login_btn);
        // The signed-in user, the stored token and the server's session all point to the same user
        // id.
        assertEquals(grace, CurrentUserHelper.getInstance().getUserId());
        assertEquals(grace, server.tokens.get(token()));
        assertFalse(CoboApp.getInstance().getCoboPrefs().getString("cookie_value", "").isEmpty());
        assertFalse(CoboApp.getInstance().getCoboPrefs().getAll().containsValue("compiler1"));
    }

    @Test
    public void aForgottenPasswordAsksForAReset() throws Exception {
        server.addUser("grace@example.com", "compiler1", "Grace", "Hopper");
        openAuth();
        tap(R.id.login_email_login);
        assertTrue(tap(R.id.email_forgot_password) instanceof LoginForgetPassFragment);
        type(R.id.forgot_email, "nobody@example.com");
        // An unknown address is refused by the server.
        assertEquals("No account uses this email.", tapForAlert(R.id.forgot_reset_btn));

        type(R.id.forgot_email, "grace@example.com");
        assertEquals(auth.getString(R.string.password_send_email), tapForAlert(R.id.forgot_reset_btn));
        // Only the known address appears in resetRequests; the refused one was not recorded.
        assertEquals(Arrays.asList("grace@example.com"), server.accounts.resetRequests);
    }

    /** Taps the link on that text in the agree statement; returns the page its web view loads. */
    private String openLink(String text, Class<? extends Fragment> page) throws Exception {
        TextView statement = auth.findViewById(R.id.login_agree_statement);
        Spanned spanned = (Spanned) statement.getText();
        // Clicks every span whose covered text equals the given text. If none matches, nothing is
        // clicked and the fragment check below fails.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equals(text)) {
                link.onClick(statement);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isInstance(auth.getFragmentManager().findFragmentById(R.id.main_container)));
        String url = shadowOf((WebView) auth.findViewById(R.id.webView)).getLastLoadedUrl();
        // Robolectric's WebView only records the URL, so the test fetches the page itself to read
        // what the server returns.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theAgreeStatementOpensTheTermsAndThePrivacyPolicy() throws Exception {
        // The language is stored before the screens are built, and both pages are expected to
        // carry lang=tc.
        CoboApp.getInstance().getCoboPrefs().edit().putString("language", "tc").commit();
        openAuth();
        String terms = openLink("Terms and Conditions", TermsFragment.class);
        assertTrue(terms, terms.contains("Terms and Conditions") && terms.contains("lang=tc"));
        auth.getFragmentManager().popBackStackImmediate(); // back (Robolectric's onBackPressed only finishes)
        String privacy = openLink("Privacy Policy", PrivacyFragment.class);
        assertTrue(privacy, privacy.contains("Privacy Policy") && privacy.contains("lang=tc"));
    }

    @Test
    public void signOutFromTheSideMenu() throws Exception {
        signIn("ann@example.com", "Ann");
        String oldToken = token();
        // With a token stored, home opens signed in; the empty loop that follows drains every
        // activity it started, so the peek after logout sees only what logout starts.
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ListView lower = home.findViewById(R.id.left_drawer_lower_list_view);
        // Position 1 of the lower drawer list opens the confirm menu; the item click is made
        // without a view.
        lower.performItemClick(null, 1, 1);
        PopupWindow confirm = shadowOf(home.getApplication()).getLatestPopupWindow();
        ViewGroup table = confirm.getContentView().findViewById(R.id.cobo_confirm_menu_table);
        // The first cell of the menu's first row is checked to be the logout caption before it is
        // tapped.
        TextView logout = (TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        assertEquals(home.getString(R.string.logout), logout.getText().toString());
        logout.performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The start request must carry LOGOUT set to true, and follow checks that it targets
        // AuthActivity.
        assertTrue(shadowOf(home).peekNextStartedActivity().getBooleanExtra("LOGOUT", false));
        follow(home, AuthActivity.class);
        assertEquals("", token());
        // Signing out clears the local token, and the server no longer knows the old one.
        assertFalse(server.tokens.containsKey(oldToken));
    }

    /**
     * Facebook can't be reached here: the user backs out of its login screen, and the SDK must be
     * told; then a new Facebook account (signed in) goes on to SubscribeFragment, as
     * EmailLoginController sends it there on RESP_CRET.
     */
    @Test
    public void theFacebookPathHandsBackToTheSdkAndANewAccountSubscribes() throws Exception {
        openAuth();
        tap(R.id.reg_fb_login_btn);
        Intent facebook = shadowOf(auth).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
        Session session = Session.getActiveSession();
        // Cancelling the Facebook login must close the SDK's active session and enable the button
        // again.
        shadowOf(auth).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isClosed());
        assertTrue(auth.findViewById(R.id.reg_fb_login_btn).isEnabled());

        // The Facebook account is created directly on the server and its token is set in
        // CurrentUserHelper; the subscribe step is then opened through LoginFragment's instance.
        String fan = server.addUser("fb-1001", "unused-password", "Fan", "Book");
        CurrentUserHelper.getInstance().setToken(server.sessionFor(fan));
        LoginFragment.getInstance().openFragment(SubscribeFragment.newInstance(), "subscribe");
        shadowOf(Looper.getMainLooper()).idle();
        assertBelow(actionBar(), auth.findViewById(R.id.reg_email));
        type(R.id.reg_email, "fan@example");
        // An address with no top-level domain fails the email check locally, and no request is
        // sent.
        tapRejected(R.id.reg_action_btn, R.id.reg_email_err);

        type(R.id.reg_email, "fan@example.com");
        ((CheckBox) auth.findViewById(R.id.reg_news_chk)).setChecked(true);
        tapToHome(R.id.reg_action_btn);
        // The server keeps the email field as a JSON string, which is parsed here to read the
        // address.
        assertEquals("fan@example.com", new JSONObject(server.get(fan).getString("email")).getString("email"));
        assertTrue(server.accounts.settings.get(fan).getBoolean("receive_subscription_email"));
    }
}
