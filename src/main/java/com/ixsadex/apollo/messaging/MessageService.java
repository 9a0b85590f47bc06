package com.ixsadex.apollo.messaging;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;

import java.util.Set;

/**
 * Each implementation is bound to one message type M, and send accepts only that type.
 */
public interface MessageService<M extends Message> {
    /**
     * Declared to throw MessageException, so callers must handle a failed shutdown.
     */
    void shutdown() throws MessageException;

    /**
     * Get the name of the service.
     *
     * @return name of the service
     */
    String getServiceName();

    /**
     * Get the types supported by this message service.
     *
     * @return types supported
     */
    Set<String> getSupportedTypes();

    /**
     * Send messages to the underlying messaging service.
     *
     * @param message the messages to be sent
     *
     * @return a {@link MessageResponse} object containing the outputs from the send process
     *
     * @throws MessageException if messages could be not be accepted
     */
    MessageResponse send(M... message) throws MessageException;
}
