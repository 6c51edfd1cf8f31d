/*
 * Stand-in for the channel SDK's sign-in, billing and floating menu (com.kyzh.sdk2), which no
 * registry serves. It keeps one signed-in guest account in memory and issues the tokens that the
 * verify stand-in (stub.verify.VerifyServer) accepts. A pay is never made: startPay answers unpaid
 * unless a test's own call to setPaidForTest says otherwise.
 */
package com.kyzh.sdk2.init;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;

import java.util.UUID;

import stub.verify.VerifyServer;

public final class KyzhLib {
    private static final String TAG = "KyzhLib";
    private static final String FLOATING_VIEW_TAG = "kyzh_floating_view";
    private static final String NOT_LOGGED_IN = "not logged in";
    private static final String[] MENU = {"Switch account", "Switch sub-account", "Log off account"};

    private static String sLoginKey;
    private static String sUid;
    private static int sLastUid = 10000;
    private static boolean sPaid;
    private static LogoutListener sChangeAmountListener;
    private static AccountListener sChangeSmallListener;
    private static GuestLoginListener sLogoffListener;

    /**
     * Succeeds only with all three keys; the two flags are not used by the stand-in.
     */
    public static void init(Activity activity, String appId, String loginKey, String payKey,
                            boolean optionA, boolean optionB, InitListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(payKey)) {
            sLoginKey = null;
            listener.error();
        } else {
            sLoginKey = loginKey;
            listener.success();
        }
    }

    /**
     * Signs in a new guest account.
     */
    public static void startLogin(AccountListener listener) {
        if (sLoginKey == null) {
            listener.error("not initialised");
            return;
        }
        signIn();
        listener.success(VerifyServer.token(sUid, sLoginKey), sUid);
    }

    public static void logOut(LogoutListener listener) {
        if (sUid == null) {
            listener.error(NOT_LOGGED_IN);
            return;
        }
        sUid = null;
        listener.success();
    }

    public static void pushRoleInfo(String roleName, String roleId, String roleLevel, String rolePower,
                                    String serverId, String serverName, GuestLoginListener listener) {
        if (sUid == null) {
            listener.error(NOT_LOGGED_IN);
            return;
        }
        Log.i(TAG, "pushRoleInfo uid=" + sUid + " role=" + roleId + "/" + roleName + " level=" + roleLevel
                + " power=" + rolePower + " server=" + serverId + "/" + serverName);
        listener.success();
    }

    public static void startPay(Activity activity, String subject, String serverId, String money, String roleId,
                                String extendInfo, PayListener listener) {
        Log.i(TAG, "startPay uid=" + sUid + " money=" + money + " server=" + serverId + " role=" + roleId
                + " extendInfo=" + extendInfo);
        if (sUid == null) {
            listener.error(NOT_LOGGED_IN);
        } else if (!sPaid) {
            listener.error("unpaid");
        } else {
            listener.success(UUID.randomUUID().toString());
        }
    }

    /**
     * For tests only: whether startPay's order is paid.
     */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    public static void setChangeAmountListener(LogoutListener listener) {
        sChangeAmountListener = listener;
    }

    public static void setChangeSmallListener(AccountListener listener) {
        sChangeSmallListener = listener;
    }

    public static void LogoffAmount(GuestLoginListener listener) {
        sLogoffListener = listener;
    }

    /**
     * Shows the floating menu on the activity: switch account, switch sub-account, log off account.
     */
    public static void openFloatingView(Activity activity) {
        if (activity == null || findFloatingView(activity) != null) {
            return;
        }
        LinearLayout menu = new LinearLayout(activity);
        menu.setTag(FLOATING_VIEW_TAG);
        for (int i = 0; i < MENU.length; i++) {
            final int item = i;
            Button button = new Button(activity);
            button.setText(MENU[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(item);
                }
            });
            menu.addView(button);
        }
        activity.addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void closeFloatingView(Activity activity) {
        View view = activity == null ? null : findFloatingView(activity);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static View findFloatingView(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(FLOATING_VIEW_TAG);
    }

    private static void onMenuClick(int item) {
        if (item == 0) {
            sUid = null;
            sChangeAmountListener.success();
        } else if (item == 1) {
            signIn();
            sChangeSmallListener.success(VerifyServer.token(sUid, sLoginKey), sUid);
        } else {
            sUid = null;
            sLogoffListener.success();
        }
    }

    private static void signIn() {
        sUid = String.valueOf(++sLastUid);
    }
}
