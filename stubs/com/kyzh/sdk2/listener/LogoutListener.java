/*
 * Stand-in for the channel SDK (com.kyzh.sdk2), which no registry serves: see KyzhLib.
 */
package com.kyzh.sdk2.listener;

public interface LogoutListener {
    void success();

    void error(String error);
}
