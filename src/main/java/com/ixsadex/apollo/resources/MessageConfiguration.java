package com.ixsadex.apollo.resources;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ixsadex.apollo.common.MessagingConstants;
import com.netflix.governator.annotations.Configuration;

/**
 * Settings of the messaging API: the pause between two messages sent at once and whether every
 * sent message is also kept in the message store.
 */
public class MessageConfiguration {

  @Configuration(value = MessagingConstants.RATE_LIMIT,
      documentation = "Milliseconds to wait before each message sent now; 0 or less sends at once")
  public Supplier<Integer> rateLimit = Suppliers.ofInstance(MessagingConstants.DEFAULT_RATE_LIMIT);

  @Configuration(value = MessagingConstants.STORE_ALL_MESSAGES,
      documentation = "Whether every sent message is stored in the message store")
  public Supplier<Boolean> storeAllMessages = Suppliers.ofInstance(MessagingConstants.DEFAULT_STORE_ALL_MESSAGES);
}
