/*
 * Callback interface with a single no-argument, no-result method, onPause.
 */
package com.melviza.common;

public interface PauseListener {
    public void onPause();
}
