/*
 * Shared plumbing for channel plugins: it tracks the activity that last resumed, the signed-in
 * user and the game's login, pay and logout listeners, and it offers helpers for settings,
 * logging, main-thread posting, restarting and token checks. The constructor hooks the
 * application's activity callbacks, so getCurrentActivity follows resumes and destroys without
 * help from the subclass. The verify helpers form a chain: tokenVerify posts to the verify server
 * and wraps the JSON reply, createUsdkUserInfo turns that reply into a UserInfo, setCurrentUser
 * keeps it for getCurrentUser, and the notify methods pass results to the listener the game last
 * set.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.OnSdkLogoutListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of a channel plugin. The union SDK creates the plugin and forwards the application
 * start, the activity lifecycle and the game's calls to it; the plugin reports back through the
 * notify methods, which reach the listeners that the game registered.
 */
public abstract class AbsSDKPlugin {
    private static final String TAG = "USDK";
    /**
     * Settings asset: the channel's params under "sdkParams" and the verify server's "verifyUrl".
     */
    private static final String CONFIG_FILE = "usdk_config.json";

    private final Application mApplication;
    /**
     * Bound to the main looper, so every runnable given to runOnUiThread runs on the UI thread,
     * whichever thread posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until an activity resumes after construction. It stays set while that activity is
     * paused or stopped, and it is cleared only when that same activity is destroyed.
     */
    private Activity mCurrentActivity;
    private UserInfo mCurrentUser;
    private OnLoginListener mOnLoginListener;
    private OnPayListener mOnPayListener;
    private OnSdkLogoutListener mOnSdkLogoutListener;

    public AbsSDKPlugin(Context context) {
        // The cast needs getApplicationContext to return an Application; otherwise construction
        // fails with a ClassCastException.
        mApplication = (Application) context.getApplicationContext();
        // The listener is registered once per plugin instance and is never removed, so activities
        // that resumed before the plugin was built are not seen until they resume again.
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The identity check keeps a newer activity current. Example: A resumes, then B
                // resumes (current is B), then A is destroyed; current stays B.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    /**
     * The channel has no exit dialog of its own: the game is told to exit.
     */
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        // Runs at once on the caller's thread; a null listener throws a NullPointerException.
        onExitListener.onExit();
    }

    /**
     * Each setter replaces the earlier listener. Passing null silences the matching notify
     * methods, which skip a missing listener.
     */
    public void setOnLoginListener(OnLoginListener onLoginListener) {
        mOnLoginListener = onLoginListener;
    }

    public void setOnPayListener(OnPayListener onPayListener) {
        mOnPayListener = onPayListener;
    }

    public void setOnSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener) {
        mOnSdkLogoutListener = onSdkLogoutListener;
    }

    /**
     * Null when the game never set one, so a caller must check before calling onLogout.
     */
    protected OnSdkLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    /**
     * Null until a subclass calls setCurrentUser.
     */
    public UserInfo getCurrentUser() {
        return mCurrentUser;
    }

    protected void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    protected Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * The channel's params from the settings asset, as a JSON string; empty when there are none.
     */
    protected String getSDKParams() {
        // readConfig reads the asset again on every call and throws IllegalStateException if the
        // asset is missing or malformed. optJSONObject gives null when the key is absent or holds
        // a non-object, e.g. "sdkParams": "x", and that becomes "".
        JSONObject params = readConfig().optJSONObject("sdkParams");
        return params == null ? "" : params.toString();
    }

    protected void debug(String message) {
        // String.valueOf turns a null message into the text "null", so a null never reaches Log.d.
        Log.d(TAG, String.valueOf(message));
    }

    protected void runOnUiThread(Runnable runnable) {
        // Handler.post always queues, so even on the main thread the runnable runs after the
        // current message, not inline.
        mMainHandler.post(runnable);
    }

    protected void notifyLoginSuccess(UserInfo userInfo) {
        // Listeners run on whatever thread calls notify; with no listener set, the result is
        // dropped silently.
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String message) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginFailed(message);
        }
    }

    protected void notifyPaySuccess() {
        if (mOnPayListener != null) {
            mOnPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String message) {
        if (mOnPayListener != null) {
            mOnPayListener.onPayFailed(message);
        }
    }

    /**
     * Starts the app's launch screen in a new task and ends the old screen.
     */
    protected void restartApp(Activity activity) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // next line then throws.
        Intent intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // removes the old task's activities, so the launch screen starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mApplication.startActivity(intent);
        // A null activity is allowed; only the new launch is made.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Posts the uid and the data's entries as a form to the verify server that the settings name.
     * Blocking: call it off the UI thread.
     */
    protected TokenVerifyResponse tokenVerify(Context context, String uid, Hashtable<String, Object> data)
            throws IOException, JSONException {
        // Each key and value is form-encoded as UTF-8, e.g. uid "a b" gives "uid=a+b". Values go
        // through String.valueOf, and Hashtable iteration order is unspecified, so parameter order
        // may vary. A null uid or null data throws.
        StringBuilder form = new StringBuilder("uid=").append(URLEncoder.encode(uid, "UTF-8"));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // getString throws JSONException when the settings have no "verifyUrl".
        HttpURLConnection connection = (HttpURLConnection) new URL(readConfig().getString("verifyUrl")).openConnection();
        try {
            // Turning on output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body stream is closed before the response is read, which completes the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException on an HTTP error status, so a server error
            // surfaces as an exception rather than a response. A body that is not a JSON object
            // throws JSONException.
            try (InputStream in = connection.getInputStream()) {
                return new TokenVerifyResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        // optString gives "" for a missing key, so a reply without userId or token yields a
        // UserInfo with empty strings rather than nulls.
        return new UserInfo(response.json.optString("userId"), response.json.optString("token"));
    }

    private JSONObject readConfig() {
        try (InputStream in = mApplication.getAssets().open(CONFIG_FILE)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Wrapping the error in an unchecked exception lets getSDKParams and tokenVerify
            // callers skip handling a separate checked error for the config.
            throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
        }
    }

    /**
     * Result of an event in a chain of steps, such as the channel init before login.
     */
    public interface OnEventChainListener {
        void onExecute(boolean success, String message);
    }

    /**
     * The verify server's answer: {"success": bool, "msg": text, "userId": id, "token": token}.
     */
    public static class TokenVerifyResponse {
        private final JSONObject json;

        TokenVerifyResponse(JSONObject json) {
            this.json = json;
        }

        public boolean isSuccess() {
            // A missing or non-boolean "success" counts as false.
            return json.optBoolean("success");
        }

        public String getRespMsg() {
            return json.optString("msg");
        }
    }

    public static class MainProcessUtil {
        /**
         * True when the running process is the app's main one, whose name is the package name.
         */
        public static boolean isMainProcess(Application application) {
            // Finds this process's entry by pid, then compares its name with the package name.
            // Example: a process named "<package>:push" gives false. If the pid is not listed, the
            // loop ends and the method returns false.
            ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return application.getPackageName().equals(info.processName);
                }
            }
            return false;
        }
    }
}
