/*
 * Drives the login, registration and password-reset screens against a local HTTP server started
 * before each test, whose accounts and codes maps the tests seed and read back. Each test types
 * into EditTexts, clicks a button, then blocks in an Until loop that sleeps and idles the main
 * looper while okhttp answers on its own thread, until the expected toast, finish or server-issued
 * code shows up. Success is checked through the started activity, the "smartam" and "smartam_user"
 * preferences and the server's account map. Failure paths point NetTools.baseUrl at an unreachable
 * port or at a route that cuts its reply short.
 */
package com.zalderia.health.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalderia.health.AppTest;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.logins.AiRegisterActivity;
import com.zalderia.health.tools.NetTools;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {
    private static final String USER = "runner@mail.com";

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @Test
    public void logInRefusesWrongPasswordThenStoresAccountAndOpensMain() throws Exception {
        // Seeding the account means only the password is wrong, so the first click must end in the
        // password_error toast.
        server.accounts.put(USER, "secret1");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account, USER);
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.login_btn).performClick();
        waitForToast(login.getString(R.string.password_error));

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        // The finish comes from an asynchronous reply, so the test polls instead of asserting
        // straight after the click.
        waitForFinish(login);
        assertStarted(MainActivity.class, login);
        // A successful log-in must leave the login flag in "smartam" and the typed credentials in
        // "smartam_user"; the second launch below depends on that flag.
        assertTrue(prefs("smartam").getBoolean("login", false));
        assertEquals(USER, prefs("smartam_user").getString("username", null));
        assertEquals("secret1", prefs("smartam_user").getString("password", null));

        // logged in: the launcher goes straight on
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the flag stored by the first log-in, LoginActivity finishes during setup and starts
        // MainActivity without any click.
        assertTrue(again.isFinishing());
        assertStarted(MainActivity.class, again);
    }

    @Test
    public void registerRefusesWrongCodeThenLogsInWithServerCode() throws Exception {
        RegisterActivity reg = (RegisterActivity) open(R.id.register_text, RegisterActivity.class);
        type(reg, R.id.field_account, USER);
        reg.findViewById(R.id.codebtn).performClick();
        String code = waitForCode();
        // The code button must stay disabled once a code has been issued, checked only after the
        // server stored the code.
        assertFalse(reg.findViewById(R.id.codebtn).isEnabled()); // counting down

        type(reg, R.id.field_password, "secret1");
        // Appending a digit makes the typed code differ from the issued one, for example 123456
        // becomes 1234560, so the server must refuse it.
        type(reg, R.id.code, code + "0");
        reg.findViewById(R.id.btn_register_finish).performClick();
        waitForToast(reg.getString(R.string.incorrect_verification_code));

        type(reg, R.id.code, code);
        reg.findViewById(R.id.btn_register_finish).performClick();
        waitForFinish(reg);
        assertStarted(MainActivity.class, reg);
        assertTrue(prefs("smartam").getBoolean("login", false));
        // The new account reaches the server's map with the typed password only once the right
        // code was sent.
        assertEquals("secret1", server.accounts.get(USER));
    }

    @Test
    public void resetPasswordWithServerCode() throws Exception {
        server.accounts.put(USER, "secret1");
        ForwodActivity reset = (ForwodActivity) open(R.id.forget_text, ForwodActivity.class);
        type(reset, R.id.field_account, USER);
        reset.findViewById(R.id.codebtn).performClick();
        type(reset, R.id.code, waitForCode());
        type(reset, R.id.field_password, "secret2");
        reset.findViewById(R.id.btn_register_finish).performClick();
        waitForFinish(reset);
        assertEquals(reset.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("secret2", server.accounts.get(USER));
    }

    @Test
    public void codeRequestThatCannotReachTheServerIsShown() throws Exception {
        // Port 1 refuses the connection, so the code request fails before any reply and the screen
        // must show network_error.
        NetTools.baseUrl = "http://127.0.0.1:1"; // nothing listens there
        ForwodActivity reset = (ForwodActivity) open(R.id.forget_text, ForwodActivity.class);
        type(reset, R.id.field_account, USER);
        reset.findViewById(R.id.codebtn).performClick();
        waitForToast(reset.getString(R.string.network_error));
    }

    @Test
    public void registerReplyCutShortClosesTheDialogAndIsShown() throws Exception {
        // the reply promises 100 bytes and ends after 2
        server.route("/cut", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Declaring 100 bytes and writing only 2 makes the client's body read end early,
                // so the request fails after a 200 status instead of before it.
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().write("{}".getBytes("UTF-8"));
                ex.close();
            }
        });
        NetTools.baseUrl = server.url() + "/cut";
        AiRegisterActivity reg = Robolectric.buildActivity(AiRegisterActivity.class).setup().get();
        type(reg, R.id.field_account, USER);
        type(reg, R.id.field_password, "secret12");
        type(reg, R.id.code, "123456");
        reg.findViewById(R.id.btn_register_finish).performClick();
        waitForToast(reg.getString(R.string.network_error));
        // The progress dialog opened for the request must be dismissed on this failure too, not
        // left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a link on the login screen and opens the screen it starts. */
    private Activity open(int link, Class<? extends Activity> screen) {
        // A fresh LoginActivity is built for each call, and the intent assertStarted returns is
        // reused so the target screen gets whatever extras the link set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        Intent next = assertStarted(screen, login);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper while okhttp answers on its own thread, for at most 5 s. */
    private abstract static class Until {
        abstract boolean done();

        /**
         * Up to 100 rounds of a 50 ms sleep followed by draining the main looper, about 5 s in
         * all; the final assert turns a timeout into a "timed out" failure instead of a later
         * misleading mismatch.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 100 && !done(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("timed out", done());
        }
    }

    private static void waitForToast(final String text) throws InterruptedException {
        new Until() {
            boolean done() {
                // Only the latest toast counts, so an earlier matching toast that was since
                // replaced does not satisfy the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
    }

    private static void waitForFinish(final Activity a) throws InterruptedException {
        new Until() {
            boolean done() {
                return a.isFinishing();
            }
        }.await();
    }

    private String waitForCode() throws InterruptedException {
        new Until() {
            boolean done() {
                return server.codes.containsKey(USER);
            }
        }.await();
        // One more idle lets main-thread work posted with the code reply run before the caller
        // types the code and checks the button.
        shadowOf(Looper.getMainLooper()).idle();
        return server.codes.get(USER);
    }
}
