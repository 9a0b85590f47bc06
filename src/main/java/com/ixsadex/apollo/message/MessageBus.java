package com.ixsadex.apollo.message;

/**
 * In-process publish/subscribe between components: registered objects receive posted messages in
 * their subscriber methods.
 */
public interface MessageBus {

  void post(Object message);

  void register(Object subscriber);

  void unregister(Object subscriber);
}
