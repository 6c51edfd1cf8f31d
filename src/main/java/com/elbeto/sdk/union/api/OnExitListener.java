package com.elbeto.sdk.union.api;

/**
 * The game's exit handler: the channel shows no exit dialog, so the game ends the app itself.
 */
public interface OnExitListener {
    /**
     * Called directly by the base exit; the game ends the app itself.
     */
    void onExit();
}
