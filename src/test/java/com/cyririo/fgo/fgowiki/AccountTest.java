/*
 * Robolectric tests of the account flow against the stub server of StubServerTestBase. startUp
 * installs a UserInfo listener, runs init and waits for onFinished; only after that are DataUser
 * requests sent. Both listeners write task ids into the shared success and failure builders, which
 * the tests poll and compare as text. Each test first empties HttpClient's U and IP and drops the
 * UserInfo instance.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start-up check, register, log out and log in through UserInfo and DataUser, as SplashActivity
 * and LoginActivity call them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubServerTestBase {
    private final StringBuilder failures = new StringBuilder();
    private final StringBuilder successes = new StringBuilder();
    private boolean finished;

    @Before
    public void newClient() {
        HttpClient.shared().setU("");
        HttpClient.shared().setIP("");
        UserInfo.instance = null;
    }

    private DataUser dataUser() {
        DataUser dataUser = new DataUser();
        dataUser.setOnFinishListener(new DataUser.OnFinishListener() {
            public void onSuccess(int uniqueID, int status) {
                // Records "id;" so that a test can wait for one particular task, for example 28
                // below.
                successes.append(uniqueID).append(';');
            }

            public void onFailed(int uniqueID, String code, String msg) {
                // Failures are recorded as "id:message;", so an empty builder means nothing
                // failed.
                failures.append(uniqueID).append(':').append(msg).append(';');
            }

            public void onFinished() {
            }
        });
        return dataUser;
    }

    private void startUp() throws Exception {
        UserInfo.shared().setOnFinishListener(new UserInfo.OnFinishListener() {
            public void onSuccess(int taskId) {
            }

            public void onFailed(int taskId, String code, String msg) {
                failures.append(taskId).append(':').append(msg).append(';');
            }

            public void onFinished() {
                finished = true;
            }
        });
        UserInfo.shared().init();
        // Only onFinished is awaited; any failure during start-up lands in the same failure
        // builder.
        waitFor(() -> finished);
    }

    @Test
    public void startUpCheckHandsOutASessionToANewClient() throws Exception {
        startUp();
        assertFalse(UserInfo.shared().session.isEmpty());
        assertNull(UserInfo.shared().user);
        assertEquals("1.9", Constants.UPDATE_VERSION);
        assertEquals("", failures.toString());
    }

    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        startUp();
        DataUser dataUser = dataUser();
        dataUser.code("13900000077", "register");
        // The code request has to succeed before the stub store holds a code for the number that
        // register can send back.
        waitFor(() -> successes.toString().contains("28;"));
        String code = server.store.codeFor("13900000077");
        assertNotNull(code);

        dataUser.register("13900000077", "secret77", code);
        waitFor(() -> UserInfo.shared().user != null);
        assertTrue(UserInfo.shared().user.nickAlter);
        String userId = UserInfo.shared().user.userId;

        dataUser.logout();
        waitFor(() -> UserInfo.shared().user == null);

        // Logging in with the registered credentials must bring back the same user id that
        // registration produced.
        dataUser.locLogin("13900000077", "secret77", "");
        waitFor(() -> UserInfo.shared().user != null);
        assertEquals(userId, UserInfo.shared().user.userId);
    }

    @Test
    public void wrongPasswordGivesTheServersMessageAndNoUser() throws Exception {
        startUp();
        dataUser().locLogin("13800000001", "wrong-password", "");
        waitFor(() -> failures.length() > 0);
        // Exactly one failure, from task 25, carrying the server's message unchanged.
        assertEquals("25:账号或密码错误;", failures.toString());
        assertNull(UserInfo.shared().user);
    }
}
