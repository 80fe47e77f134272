package com.elravo.fzmobile.fzview.observer;

/**
 * Observer of messages sent from JS.
 */
public interface PrivateEventsObserver {

  /**
   * Fired when a message from JS arrives.
   *
   * @param action the message action
   * @param parameters the message parameters
   */
  void onJsMessage(String action, String parameters);
}
