/*
 * Connects a channel SDK to the plugin base class. At application start it reads appId, loginKey
 * and payKey from the plugin parameters; the channel SDK itself is initialized lazily on the first
 * login request. Login runs as a chain: channel init, then channel login, then a server token
 * check on a background thread, and only that check reports success to the game. isLogin and
 * mSDKInitState are shared by the login, logout and channel callbacks, and they gate repeated
 * login and init attempts. Reported role data is cached so payment can fill in empty server and
 * role fields, and the floating view follows activity resume and pause.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.kyzh.sdk2.init.KyzhLib;
import com.kyzh.sdk2.init.KyzhSdk;
import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DianFengSDKPlugin extends AbsSDKPlugin {
    /**
     * Moves from UN_INIT to INIT_ING when channel init starts, then to INIT_SUCCESS or INIT_FAIL
     * in the init callback. A failed init leaves the state at INIT_FAIL, so the next login tries
     * init again.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;

    /**
     * Filled from the plugin parameters in onApplicationCreate and passed to the channel init
     * call. If the parameters are empty, they stay null.
     */
    private String appId;
    private String loginKey;
    private String payKey;

    /**
     * Set by onReportRoleInfo and read only by pay, which uses them when the game's PayInfo leaves
     * the matching field empty.
     */
    private String mCacheServerId;
    private String mCacheServerName;
    private String mCacheRoleId;
    private String mCacheRoleName;

    /**
     * Holds only the latest caller of initChannelSDK, because each call overwrites it. The async
     * init callback reports to this field, not to the listener that started the init.
     */
    private OnEventChainListener mOnLoginEventChainListener;

    /**
     * Set true by a successful channel login and cleared by login failure, failed token check,
     * logout and any of the three channel account callbacks. While true, login returns early
     * without calling the channel login again.
     */
    private boolean isLogin = false;
    /**
     * Keeps onCreate's work from being skipped when the host delivers onStart without onCreate.
     */
    private boolean onCreateInvoke;
    String mSDKExtraParam;

    public DianFengSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        // Runs only in the main process, so secondary processes neither parse the parameters nor
        // start the channel SDK.
        if (MainProcessUtil.isMainProcess(application)) {
            String sdkParams = getSDKParams();
            if (!TextUtils.isEmpty(sdkParams)) {
                try {
                    // org.json optString returns an empty string for a missing key, so a parameter
                    // without "payKey" yields "" rather than null.
                    JSONObject jsonObject = new JSONObject(sdkParams);
                    appId = jsonObject.optString("appId");
                    loginKey = jsonObject.optString("loginKey");
                    payKey = jsonObject.optString("payKey");
                    debug("appId：" + appId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    debug(e.getMessage());
                    // Rethrows the parse error, so malformed parameters crash application start
                    // instead of leaving the keys silently empty.
                    throw new RuntimeException(e);
                }
            }
            // Runs even when the parameters were empty, in which case appId and the keys are still
            // null when login later calls the channel init.
            KyzhSdk.init(application);
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
        // Registers three account callbacks with the channel SDK. Each one clears isLogin, so the
        // next login call signs in again instead of returning early.
        KyzhLib.setChangeAmountListener(new LogoutListener() {
            @Override
            public void success() {
                debug("KyzhLib.setChangeAmountListener -> success");
                isLogin = false;
                // The callback may arrive off the main thread, so closing the floating view is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KyzhLib.closeFloatingView(getCurrentActivity());
                    }
                });
            }

            @Override
            public void error(String msg) {
                debug("KyzhLib.setChangeAmountListener -> error :" + msg);
            }
        });

        KyzhLib.setChangeSmallListener(new AccountListener() {
            @Override
            public void success(String token, String uid) {
                debug("KyzhLib.setChangeSmallListener -> success uid :" + uid + "  Token：" + token);
                isLogin = false;
                // Tells the game to log out when it has registered a listener. Without one, the
                // app is restarted instead, so it does not keep running with a channel account
                // that is no longer signed in.
                if (getOnSdkLogoutListener() != null) {
                    debug("KyzhLib.LogoffAmount -> GuestLoginListener.success->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(new Bundle());
                } else {
                    debug("KyzhLib.LogoffAmount -> GuestLoginListener.success is null");
                    restartApp(getCurrentActivity());
                }
            }

            @Override
            public void error(String error) {
                debug("KyzhLib.setChangeSmallListener -> error :" + error);
            }
        });

        // Same handling as the account-switch callback above: clear the login, then notify the
        // game or restart the app.
        KyzhLib.LogoffAmount(new GuestLoginListener() {
            @Override
            public void success() {
                debug("KyzhLib.LogoffAmount -> GuestLoginListener.success ");
                isLogin = false;
                if (getOnSdkLogoutListener() != null) {
                    debug("KyzhLib.LogoffAmount -> GuestLoginListener.success->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(new Bundle());
                } else {
                    debug("KyzhLib.LogoffAmount -> GuestLoginListener.success is null");
                    restartApp(getCurrentActivity());
                }
            }

            @Override
            public void error(String error) {
                debug("KyzhLib.LogoffAmount -> GuestLoginListener.error :" + error);
            }
        });
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        onCreateInvoke = true;
    }

    @Override
    public void onStart(Activity activity) {
        // When onStart arrives first, the flag is set and onCreate is called once; onCreate sets
        // the same flag again, so later onStart calls skip this.
        if (!onCreateInvoke) {
            onCreateInvoke = true;
            onCreate(activity);
        }
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
        // The floating view is closed when the activity pauses and reopened in onResume, so it
        // shows only over the foreground activity.
        KyzhLib.closeFloatingView(activity);
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
        KyzhLib.openFloatingView(activity);
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        KyzhLib.closeFloatingView(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onDestroy");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void login(final Activity activity) {
        debug("login");
        // Init is chained in front of login: initChannelSDK calls onExecute right away when init
        // already succeeded, or later from the init callback.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean success, String message) {
                if (success) {
                    // Guards against a second channel login while a session is active or being
                    // verified.
                    if (isLogin) {
                        debug("sdk已经登录，请勿重复登录");
                        return;
                    }

                    KyzhLib.startLogin(new AccountListener() {
                        @Override
                        public void success(String token, String uid) {
                            debug("KyzhLib.startLogin.success->sdk登录成功->userId:" + uid);
                            // The channel callback thread is not assumed to be the UI thread, so
                            // the floating view is opened through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    KyzhLib.openFloatingView(activity);
                                }
                            });
                            // isLogin becomes true as soon as the channel login succeeds, before
                            // tokenCheck has verified the token. A failed verification clears it
                            // again, so the next login signs in anew.
                            isLogin = true;
                            tokenCheck(uid, token);
                        }

                        @Override
                        public void error(String error) {
                            debug("KyzhLib.startlogin.error->sdk登录失败");
                            isLogin = false;
                            notifyLoginFailed(error);
                        }
                    });
                } else {
                    // Reached when channel init failed. The failure message from init is passed on
                    // to the game as the login failure.
                    isLogin = false;
                    notifyLoginFailed(message);
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity) {
        debug("logout");
        // The game is notified and the floating view closed only after the channel SDK confirms
        // logout. On error, isLogin stays as it was.
        KyzhLib.logOut(new LogoutListener() {
            @Override
            public void success() {
                debug("KyzhLib.logOut->success");
                isLogin = false;
                if (getOnSdkLogoutListener() != null) {
                    debug("KyzhLib.logOut->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(new Bundle());
                    KyzhLib.closeFloatingView(activity);
                } else {
                    debug("MCApiFactory.logoutResult->getOnSdkLogoutListener() is null");
                }
            }

            @Override
            public void error(String error) {
                debug("KyzhLib.logOut->error : " + error);
            }
        });
    }

    @Override
    public void pay(final Activity activity, PayInfo payInfo) {
        debug("pay");
        // The server's pay data must be a JSON object. Its "money" and "attach" values feed the
        // channel payment, and "attach" fills both extra-info arguments.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(serverPayData);
            final String money = jsonObject.optString("money");
            final String extendInfo = jsonObject.optString("attach");
            final String serverId;
            final String serverName;
            final String roleId;
            final String roleName;
            // Each field falls back to the cached role value only when the game's value is empty
            // and a cached value exists. For example, an empty PayInfo server id with a cached
            // "1001" yields serverId "1001"; with both empty, the empty value is kept.
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else {
                serverId = payInfo.getServerId();
            }
            if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName)) {
                debug("CP支付传的区服名为空，用缓存的区服名代替");
                serverName = mCacheServerName;
            } else {
                serverName = payInfo.getServerName();
            }
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else {
                roleId = payInfo.getRoleId();
            }
            if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                debug("CP支付传的角色名为空，用缓存的角色名代替");
                roleName = mCacheRoleName;
            } else {
                roleName = payInfo.getRoleName();
            }
            // The channel pay call is posted to the UI thread of the current activity, while the
            // activity passed in is handed to the channel SDK.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KyzhLib.startPay(activity, extendInfo, serverId, money, roleId, extendInfo, new PayListener() {

                        @Override
                        public void success(String orderId) {
                            debug("KyzhLib.startPay.callback->支付成功");
                            notifyPaySuccess();
                        }

                        @Override
                        public void error(String error) {
                            debug("KyzhLib.startPay.callback->支付失败 error:" + error);
                            notifyPayFailed("支付失败 error:" + error);
                        }
                    });
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "支付失败.");
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        // Caches the role fields before forwarding, so a later pay call can reuse them. A null
        // role leaves the previous cache untouched.
        if (roleInfo != null) {
            debug("BingHuoSDKPlugin.onReportRoleInfo->" + roleInfo.getType());
            mCacheServerId = roleInfo.getServerId();
            mCacheServerName = roleInfo.getServerName();
            mCacheRoleId = roleInfo.getRoleId();
            mCacheRoleName = roleInfo.getRoleName();
            debug("缓存角色信息->cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName + ",cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName);
        } else {
            debug("BingHuoSDKPlugin.onReportRoleInfo->null");
        }
        // Called even for a null role, and reportRoleInfo returns at once in that case.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("退出");
        super.exit(activity, roleInfo, onExitListener);

    }

    /**
     * Verifies the channel token on a new thread, so the verification call does not block the
     * channel's login callback thread. A successful response sets the current user and reports
     * login success; every other outcome clears isLogin and reports failure.
     */
    private void tokenCheck(final String uid, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> data = new Hashtable<>();
                    data.put("token", token);
                    // The token goes in the request map under "token", with the channel uid passed
                    // separately.
                    TokenVerifyResponse response = tokenVerify(getCurrentActivity(), uid, data);
                    // A null response and a thrown exception both yield the same generic failure
                    // text, while a non-success response passes on its own message.
                    if (response != null) {
                        if (response.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(response);
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        } else {
                            isLogin = false;
                            notifyLoginFailed(response.getRespMsg());
                        }
                    } else {
                        isLogin = false;
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isLogin = false;
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * 角色上报
     */
    private void reportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo == null) {
            return;
        }
        String serverId;
        String serverName;
        String roleId;
        String roleName;
        String roleLevel;
        String rolePower;
        // Each empty field is replaced with "0" before the push. For example, a role with level ""
        // and power "5200" is reported with roleLevel "0" and rolePower "5200".
        if (!TextUtils.isEmpty(roleInfo.getServerId())) {
            serverId = roleInfo.getServerId();
        } else {
            serverId = "0";
        }
        if (!TextUtils.isEmpty(roleInfo.getServerName())) {
            serverName = roleInfo.getServerName();
        } else {
            serverName = "0";
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleId())) {
            roleId = roleInfo.getRoleId();
        } else {
            roleId = "0";
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleName())) {
            roleName = roleInfo.getRoleName();
        } else {
            roleName = "0";
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleLevel())) {
            roleLevel = roleInfo.getRoleLevel();
        } else {
            roleLevel = "0";
        }
        if (!TextUtils.isEmpty(roleInfo.getRolePower())) {
            rolePower = roleInfo.getRolePower();
        } else {
            rolePower = "0";
        }
        // The push result is only logged. A failed push does not change any state and is not
        // reported to the game.
        KyzhLib.pushRoleInfo(roleName, roleId, roleLevel, rolePower, serverId, serverName, new GuestLoginListener() {
            @Override
            public void success() {
                debug("push roleInfo success...");
            }

            @Override
            public void error(String message) {
                debug("push roleInfo error usearName : " + message);
            }
        });
    }

    /**
     * 初始化SDK
     */
    private void initChannelSDK(final Activity activity, OnEventChainListener onEventChainListener) {
        // The listener is stored before the state check, so a login made while init is in progress
        // replaces the earlier waiter. Only the newest login is then notified when init finishes.
        mOnLoginEventChainListener = onEventChainListener;
        // Already initialized: the chain continues at once on the calling thread, with no channel
        // call.
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (onEventChainListener != null) {
                onEventChainListener.onExecute(true, "渠道SDK已初始化成功");
            }
        } else if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
        } else {
            // Covers both UN_INIT and INIT_FAIL, so a failed init is retried on the next login.
            initChannelSDK(activity);
        }
    }

    private void initChannelSDK(final Activity activity) {
        // The state is set to INIT_ING before the async call, so a login made during init waits
        // instead of starting a second init.
        mSDKInitState = SDKInitState.INIT_ING;
        debug("渠道SDK初始化->appId：" + appId);
        KyzhLib.init(activity, appId, loginKey, payKey, true, true, new InitListener() {
            @Override
            public void success() {
                debug("渠道SDK初始化成功->success");
                // The state changes before the listener is posted, so a login that arrives in
                // between finds INIT_SUCCESS and continues at once.
                mSDKInitState = SDKInitState.INIT_SUCCESS;
                if (mOnLoginEventChainListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
                        }
                    });
                }
            }

            @Override
            public void error() {
                debug("渠道SDK初始化失败error");
                // INIT_FAIL lets the next login call restart init rather than wait forever.
                mSDKInitState = SDKInitState.INIT_FAIL;
                if (mOnLoginEventChainListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败。");
                        }
                    });
                }
            }
        });
    }

    /**
     * SDK初始化状态
     */
    public enum SDKInitState {
        /**
         * 未初始化。
         */
        UN_INIT,
        /**
         * 初始化中。
         */
        INIT_ING,
        /**
         * 初始化成功。
         */
        INIT_SUCCESS,
        /**
         * 初始化失败。
         */
        INIT_FAIL
    }
}
