/*
 * A single-method channel for results from the bridge back to the game.
 */
package com.altavio.iPay;

/**
 * Implemented by the game: receives the JSON answer of an init, invokeActivity or execute call.
 */
public interface LSDispatcherCallback {

    void onFinish(String result);
}
