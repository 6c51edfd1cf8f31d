/*
 * Callback that lets the plugin tell the game of a sign-out.
 */
package com.elbeto.sdk.union.api;

import android.os.Bundle;

public interface OnSdkLogoutListener {
    void onLogout(Bundle bundle);
}
