/*
 * Runs the login screen's flows from the me tab of an app freshly launched while logged out,
 * against the stub server. openLogin taps sign-in, pauses main as a covered screen would be, and
 * returns the LoginActivity that was started. backOnMain waits for that screen to finish, checks
 * the success toast, waits for the shared user and resumes main so the tab shows them. The tests
 * cover password, code, partner-account and register logins, and logging out.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Logging in, registering and logging out from the "me" tab, as a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends StubServerTestBase {
    private ActivityController<MainActivity> main;

    @Before
    public void startApp() throws Exception {
        // Clears the shared user so the app starts logged out, then switches to the me tab.
        UserInfo.instance = null;
        main = AppStartTest.launch();
        main.get().findViewById(R.id.txt_profile).performClick();
    }

    private LoginActivity openLogin() throws Exception {
        main.get().findViewById(R.id.user_signin).performClick();
        // Main is paused as it would be under the login screen, so the resume in backOnMain brings
        // it back to the front.
        main.pause();
        return next(main.get(), LoginActivity.class).get();
    }

    private void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Waits for the login screen to close and the start-up check to bring the user back. */
    private void backOnMain(LoginActivity login) throws Exception {
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // The toast can come before the user is stored, so the user is awaited on its own.
        waitFor(() -> UserInfo.shared().user != null);
        main.resume();
    }

    @Test
    public void passwordLoginShowsTheUserOnTheMeTab() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_forget).performClick();
        type(login.getWindow().getDecorView(), R.id.login_username, "13800000001");
        type(login.getWindow().getDecorView(), R.id.login_password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        backOnMain(login);
        assertEquals("迦勒底职员", text(R.id.user_nickname));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.user_signout).getVisibility());
    }

    @Test
    public void codeLoginRefusesAWrongCodeAndTakesTheLoggedOne() throws Exception {
        LoginActivity login = openLogin();
        View root = login.getWindow().getDecorView();
        type(root, R.id.login_username, "mod@wiki.example");
        login.findViewById(R.id.btn_logincode).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Advances the main looper by one second, after which the resend button's countdown must
        // read 59 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重发", ((TextView) login.findViewById(R.id.btn_logincode)).getText().toString());
        // Types a code that cannot match: 111111 if the server's code is 000000, and 000000
        // otherwise.
        type(root, R.id.login_code, "000000".equals(server.store.codeFor("mod@wiki.example")) ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave no user stored.
        assertNull(UserInfo.shared().user);

        type(root, R.id.login_code, server.store.codeFor("mod@wiki.example"));
        login.findViewById(R.id.btn_login).performClick();
        backOnMain(login);
        assertEquals("版主", text(R.id.user_nickname));
    }

    @Test
    public void partnerAccountTabLogsIn() throws Exception {
        LoginActivity login = openLogin();
        View root = login.getWindow().getDecorView();
        ((TabLayout) root.findViewById(R.id.login_type)).getTabAt(1).select();
        // Tab 1 is the partner-account login and takes a username and a password.
        type(root, R.id.login_username, "partner01");
        type(root, R.id.login_password, "partnerpw");
        login.findViewById(R.id.btn_login).performClick();
        backOnMain(login);
        // The nickname shown must start with 用户.
        assertTrue(text(R.id.user_nickname).startsWith("用户"));
    }

    @Test
    public void registerPageLogsTheNewUserIn() throws Exception {
        LoginActivity login = openLogin();
        View root = login.getWindow().getDecorView();
        login.findViewById(R.id.btn_to_register).performClick();
        // The register form counts as shown once its button is visible; the code is read from the
        // server's store after it is requested.
        waitFor(() -> login.findViewById(R.id.btn_register).getVisibility() == View.VISIBLE);
        type(root, R.id.register_username, "13900000088");
        login.findViewById(R.id.btn_registercode).performClick();
        waitFor(() -> server.store.codeFor("13900000088") != null);
        type(root, R.id.register_code, server.store.codeFor("13900000088"));
        type(root, R.id.register_password, "secret88");
        login.findViewById(R.id.btn_register).performClick();
        backOnMain(login);
        // A newly registered user must have nickAlter set.
        assertTrue(UserInfo.shared().user.nickAlter);
    }

    @Test
    public void logOutAfterConfirmingOpensTheLoginScreen() throws Exception {
        logIn("13800000001", "123456");
        // Cycles main through pause and resume so the tab takes up the login that logIn made.
        main.pause().resume();
        main.get().findViewById(R.id.user_signout).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Signing out first asks for confirmation, and only OK logs out.
        assertEquals("确定退出登录吗？", ((TextView) dialog.findViewById(R.id.confirm_info)).getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> UserInfo.shared().user == null);
        // next() requires that the login screen was started after sign-out.
        next(main.get(), LoginActivity.class);
    }
}
