package com.melviza.common.ui;

/**
 * Just an interface for notifying objects of scroll state changes.
 */
public interface TriggeredListViewWatcher {
  /**
   * Notify the watcher that scrolling has begun.
   */
  public void scrollStarted();
  
  /**
   * Notify the watcher that scrolling has ceased.
   */
  public void scrollStopped();
}
