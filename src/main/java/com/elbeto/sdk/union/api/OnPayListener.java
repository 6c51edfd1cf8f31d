/*
 * Callbacks that tell the game whether a payment succeeded, with failure text.
 */
package com.elbeto.sdk.union.api;

public interface OnPayListener {
    void onPaySuccess();

    void onPayFailed(String message);
}
