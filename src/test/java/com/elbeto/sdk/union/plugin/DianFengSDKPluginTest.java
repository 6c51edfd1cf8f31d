/*
 * Robolectric tests that drive DianFengSDKPlugin the way the union SDK does and record every
 * callback the game would get as a text event in a queue. start builds the plugin, optionally with
 * overridden channel params, sets the listeners and resumes an activity. next runs pending
 * main-thread work and waits for the next event. The floating menu is reached by its view tag, and
 * its buttons are pressed by index. KyzhLib's static paid flag is reset before each test, so pay
 * answers unpaid unless a test sets it.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.kyzh.sdk2.init.KyzhLib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.verify.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class DianFengSDKPluginTest {
    /**
     * A blocking queue, so events raised on other threads can be awaited with a timeout. JUnit
     * makes a new instance per test, so the queue starts empty.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Null means the settings' own params are used; any other value, even "", replaces them.
     */
    private String params;
    private Application app;
    private Activity activity;
    private DianFengSDKPlugin plugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static paid flag is set back to unpaid, so an earlier test's pay cannot leak into
        // the next one.
        VerifyServer.start(app);
        KyzhLib.setPaidForTest(false);
    }

    /** Joins the plugin as the union SDK does; params, when set, stand for the settings' own. */
    private void start() {
        // The anonymous subclass lets a test change params after start, as the malformed-params
        // and retry tests do.
        plugin = new DianFengSDKPlugin(app) {
            @Override
            protected String getSDKParams() {
                return params != null ? params : super.getSDKParams();
            }
        };
        // Same order as the host: application start, then SDK init, then listeners, then an
        // activity.
        plugin.onApplicationCreate(app);
        plugin.onUSDKInit();
        plugin.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                events.add("login " + userInfo.getUserId());
            }

            @Override
            public void onLoginFailed(String message) {
                events.add("loginFailed " + message);
            }
        });
        plugin.setOnPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                events.add("pay");
            }

            @Override
            public void onPayFailed(String message) {
                events.add("payFailed " + message);
            }
        });
        plugin.setOnSdkLogoutListener(bundle -> events.add("logout"));
        // setup() takes the activity to resumed, so the base class's lifecycle callback records it
        // as the current activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onResume(activity);
    }

    private String next() throws InterruptedException {
        // The first idle runs queued main-thread work that may produce the event, and the poll
        // allows 10 seconds for background work. The second idle runs anything the listener's
        // reaction queued. A timeout returns null.
        shadowOf(Looper.getMainLooper()).idle();
        String event = events.poll(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    private String login() throws InterruptedException {
        plugin.login(activity);
        return next();
    }

    private View floatingView() {
        return activity.getWindow().getDecorView().findViewWithTag("kyzh_floating_view");
    }

    /**
     * Buttons follow KyzhLib's MENU order: 0 switches account, 1 switches sub-account, 2 logs off.
     */
    private void press(int button) {
        ((ViewGroup) floatingView()).getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastLog(String tag) {
        // Throws IndexOutOfBoundsException when the tag has no logs yet.
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void applicationCreate_readsSettingsAndThrowsOnMalformedParams() {
        start();
        assertEquals("init " + app.getPackageName(), lastLog("KyzhSdk"));
        // An exact match, including the full-width colon in the expected text.
        assertTrue(ShadowLog.getLogsForTag("USDK").stream().anyMatch(log -> log.msg.equals("appId：10086")));
        params = "{bad";
        assertThrows(RuntimeException.class, () -> plugin.onApplicationCreate(app));
    }

    @Test
    public void login_verifiesTokenStoresUserAndIgnoresRepeat() throws Exception {
        start();
        String event = login();
        assertEquals("login " + plugin.getCurrentUser().getUserId(), event);
        plugin.login(activity);
        // A second login while signed in is expected to raise no event within 500 ms.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void login_retriesFailedInitWithGoodKeys() throws Exception {
        params = "";
        start();
        // With empty params, the test expects login to fail with the plugin's fixed init-failure
        // message. After the settings' params are restored and onApplicationCreate runs again, it
        // expects login to succeed.
        assertEquals("loginFailed 渠道SDK初始化失败。", login());
        params = null;
        plugin.onApplicationCreate(app);
        assertTrue(login().startsWith("login "));
    }

    @Test
    public void login_rejectedTokenReportsServerMessageAndCanBeRetried() throws Exception {
        // A loginKey that differs from the one the verify server accepts should be rejected. The
        // server's own message should reach the game, and a second try should fail the same way.
        params = "{\"appId\":\"1\",\"loginKey\":\"not-the-server-key\",\"payKey\":\"p\"}";
        start();
        assertEquals("loginFailed token invalid", login());
        assertEquals("loginFailed token invalid", login());
    }

    @Test
    public void floatingMenu_signsOutOrTellsGameOrRestartsApp() throws Exception {
        start();
        login();
        // Button 0 clears KyzhLib's uid. The test expects the menu to close and a new login to
        // work.
        press(0);
        assertNull(floatingView());
        assertTrue(login().startsWith("login "));
        // Button 1 signs in a new uid; the test expects the game to get a logout.
        press(1);
        assertEquals("logout", events.poll());
        // With no logout listener, log off (button 2) is expected to send no event and to restart
        // the app: the launch activity starts and the old one finishes.
        plugin.setOnSdkLogoutListener(null);
        login();
        press(2);
        assertNull(events.poll());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycle_replaysCreateOnceAndShowsFloatingViewWhileResumed() {
        start();
        plugin.onStart(activity);
        // onStart is called twice, but "onCreate" is expected to be logged once.
        plugin.onStart(activity);
        assertEquals(1, ShadowLog.getLogsForTag("USDK").stream().filter(log -> log.msg.equals("onCreate")).count());
        assertNotNull(floatingView());
        plugin.onPause(activity);
        assertNull(floatingView());
        plugin.onResume(activity);
        plugin.onDestroy(activity);
        assertNull(floatingView());
    }

    @Test
    public void logout_tellsGameAndClosesFloatingView() throws Exception {
        start();
        login();
        plugin.logout(activity);
        // poll does not wait, so the logout must be reported before logout returns.
        assertEquals("logout", events.poll());
        assertNull(floatingView());
    }

    @Test
    public void reportRoleInfo_pushesEmptyFieldsAsZeroAndNullPushesNothing() throws Exception {
        start();
        login();
        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        plugin.onReportRoleInfo(role);
        // Only serverId is set; every other field is expected to be pushed as "0".
        assertTrue(lastLog("KyzhLib").endsWith("role=0/0 level=0 power=0 server=s1/0"));
        int pushes = ShadowLog.getLogsForTag("KyzhLib").size();
        plugin.onReportRoleInfo(null);
        assertEquals(pushes, ShadowLog.getLogsForTag("KyzhLib").size());
    }

    @Test
    public void pay_failsOnMissingOrMalformedServerPayData() throws Exception {
        start();
        PayInfo payInfo = new PayInfo();
        plugin.pay(activity, payInfo);
        assertEquals("payFailed server pay data is null", events.poll());
        payInfo.setServerPayData("bad");
        plugin.pay(activity, payInfo);
        // The prefix is org.json's message for a string that is not an object.
        assertTrue(events.poll().startsWith("payFailed Value bad of type java.lang.String"));
    }

    @Test
    public void pay_usesReportedRoleAndAnswersUnpaidUnlessPaid() throws Exception {
        start();
        login();
        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        role.setRoleId("r1");
        plugin.onReportRoleInfo(role);
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData("{\"money\":\"6\",\"attach\":\"a1\"}");
        plugin.pay(activity, payInfo);
        // KyzhLib answers "unpaid"; the game is expected to get it behind a fixed prefix. The push
        // log shows money, the reported server and role, and attach as extendInfo.
        assertEquals("payFailed 支付失败 error:unpaid", next());
        assertTrue(lastLog("KyzhLib").endsWith("money=6 server=s1 role=r1 extendInfo=a1"));
        KyzhLib.setPaidForTest(true);
        plugin.pay(activity, payInfo);
        assertEquals("pay", next());
    }

    @Test
    public void exit_handsExitToGame() {
        start();
        // A null role is allowed, and the exit call is expected to reach the game at once.
        plugin.exit(activity, null, () -> events.add("exit"));
        assertEquals("exit", events.poll());
    }
}
