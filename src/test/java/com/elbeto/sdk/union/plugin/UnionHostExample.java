/*
 * Runs the plugin through a whole session under Robolectric and prints what the game receives. It
 * acts as host and game together: it builds the plugin, sets the listeners, replays an activity's
 * lifecycle to the plugin by hand, then logs in, reports a role, pays, logs out and exits. After
 * each call that may post work, the main looper is idled so the printed callbacks appear in order.
 */
package com.elbeto.sdk.union.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.verify.VerifyServer;

/**
 * The start: plays the union SDK and the game around the plugin, under Robolectric, and prints
 * what the game receives. Run with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionHostExample {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        VerifyServer.start(application);
        DianFengSDKPlugin plugin = new DianFengSDKPlugin(application);
        plugin.onApplicationCreate(application);
        plugin.onUSDKInit();

        // Counted down on both success and failure, so either answer releases the wait. After 10
        // seconds without an answer the run carries on regardless.
        final CountDownLatch loggedIn = new CountDownLatch(1);
        plugin.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                System.out.println("[game] login success: userId=" + userInfo.getUserId() + " token=" + userInfo.getToken());
                loggedIn.countDown();
            }

            @Override
            public void onLoginFailed(String message) {
                System.out.println("[game] login failed: " + message);
                loggedIn.countDown();
            }
        });
        plugin.setOnPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                System.out.println("[game] pay success");
            }

            @Override
            public void onPayFailed(String message) {
                System.out.println("[game] pay failed: " + message);
            }
        });
        plugin.setOnSdkLogoutListener(bundle -> System.out.println("[game] logout"));

        // setup() resumes the activity, so the base class already tracks it. The plugin's own
        // lifecycle hooks are then called explicitly, as a host would.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        plugin.onCreate(activity);
        plugin.onStart(activity);
        plugin.onResume(activity);

        plugin.login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        loggedIn.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        RoleInfo role = new RoleInfo();
        // The fields not set here stay null when reported.
        role.setType("enterServer");
        role.setServerId("s1");
        role.setRoleId("r42");
        role.setRoleName("Hero");
        plugin.onReportRoleInfo(role);

        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData("{\"money\":\"6\",\"attach\":\"order-1\"}");
        // The printed pay result depends on KyzhLib's paid flag, which this run never sets.
        plugin.pay(activity, payInfo);
        shadowOf(Looper.getMainLooper()).idle();

        plugin.logout(activity);
        plugin.exit(activity, role, () -> System.out.println("[game] exit handed to the game"));

        // The activity is destroyed before the plugin's hooks run, so the base class has already
        // cleared its current activity by then.
        controller.pause().stop().destroy();
        plugin.onPause(activity);
        plugin.onStop(activity);
        plugin.onDestroy(activity);
    }
}
