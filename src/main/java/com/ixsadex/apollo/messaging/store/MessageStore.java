package com.ixsadex.apollo.messaging.store;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;

/**
 * Keeps messages (sent or scheduled) by id and type.
 */
public interface MessageStore {

  void save(Message message) throws MessageException;

  /** The message, or null when there is none. */
  Message load(String id, String type) throws MessageException;

  void delete(String id, String type) throws MessageException;
}
