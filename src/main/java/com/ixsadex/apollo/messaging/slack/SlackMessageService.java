/*
 * Sends messages to Slack channels over one websocket session, which is opened in the constructor
 * and held until shutdown. The constructor picks a proxied or direct session from the
 * configuration, connects, and looks up the error channel once. sendMessageInternal resolves each
 * recipient name to a channel and renders the template once. It then sends to each channel it
 * found, records reply details in the MessageResponse, and sets an error code and message for a
 * null message, missing channels or a failed send. The session and error channel are shared by all
 * sends, and problems are also posted to the error channel when it was found.
 */
package com.ixsadex.apollo.messaging.slack;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.AbstractMessageService;
import com.ixsadex.apollo.messaging.MessageService;
import com.ullink.slack.simpleslackapi.SlackChannel;
import com.ullink.slack.simpleslackapi.SlackMessageHandle;
import com.ullink.slack.simpleslackapi.SlackSession;
import com.ullink.slack.simpleslackapi.impl.SlackSessionFactory;
import com.ullink.slack.simpleslackapi.replies.SlackMessageReply;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackMessageService extends AbstractMessageService implements MessageService {

    private static transient Logger log = LoggerFactory.getLogger(SlackMessageService.class);

    private SlackConfiguration config;

    private SlackSession session;

    private SlackChannel errorChannel;


    /**
     * Connects eagerly, so a constructed service already has a live session; a connection failure
     * surfaces as MessageException and no service is returned.
     */
    public SlackMessageService(SlackConfiguration config) throws MessageException {
        super(SlackMessageService.class.getName(), Collections.<String>singleton("slack"));
        this.config = config;
        // A null useProxy counts as false here.
        if (Boolean.TRUE.equals(config.isUseProxy())) {
            session = SlackSessionFactory.createWebSocketSlackSession(config.getAuthenticationToken(), Proxy.Type.HTTP, config.getProxyHost(), config.getProxyPort());
        } else {
            log.info("Slack token start: " + config.getAuthenticationToken().substring(0, 5));
            session = SlackSessionFactory.createWebSocketSlackSession(config.getAuthenticationToken());
        }
        try {
            // Connection comes before the error-channel lookup below, which queries this session.
            session.connect();
        } catch (IOException e) {
            throw new MessageException("Could not connect to slack", e);
        }
        // The local variable shadows the field; the field stays null when no name is configured or
        // the name is not found, and every later error post checks it for null.
        String errorChannel = config.getErrorChannel();
        if (errorChannel != null) {
            this.errorChannel = session.findChannelByName(errorChannel);
            if (this.errorChannel == null) {
                log.warn("No Error Channel specified.  Errors will not be posted to Slack.");
            }
        }
    }

    @Override
    public void shutdown() throws MessageException {
        // The base shutdown runs first; a failed disconnect is only logged, so shutdown does not
        // throw for it.
        super.shutdown();
        try {
            session.disconnect();
        } catch (IOException e) {
            log.warn("Could not disconnect from Slack", e);
        }
    }

    @Override
    protected void sendMessageInternal(Message message, MessageResponse result) {
        // A null message gets code 8 and returns before the session is used.
        if (message == null) {
            result.setErrorCode(8);
            result.setErrorMessage("SlackMessageService: cannot send - message is null.");
            return;
        }
        // lookupChannels drops names it cannot resolve, so the size comparison below detects them;
        // a repeated name resolves twice and is sent twice.
        Collection<SlackChannel> channels = lookupChannels(message.getTo());

        // Example: to = [a, b] with only a found gives 1 != 2, so code 4 is set and the message
        // still goes to a.
        if (channels.size() != message.getTo().size()) {
            result.setErrorCode(4);
            result.setErrorMessage("Not all channels were found.  Sending to those we could find.");
        }
        if (channels.isEmpty() == false) {
            log.debug("Sending msg: {} to {}", message.getId(), message.getTo());
            // Rendered once, so every channel receives the same text.
            String theMsg = renderTemplate(config.getTemplate(), message);
            for (SlackChannel channel : channels) {
                SlackMessageHandle<SlackMessageReply> handle = session.sendMessage(channel, theMsg);
                if (handle != null) {
                    // Each successful send adds its own entry of handle and reply details.
                    Map<String, Object> map = new HashMap<>();
                    map.put("Message-ID", handle.getMessageId());
                    map.put("acked", handle.isAcked());
                    SlackMessageReply reply = handle.getReply();
                    // When the handle has no reply, only the message id and ack flag are recorded.
                    if (reply != null) {
                        map.put("isOk", reply.isOk());
                        map.put("timestamp", reply.getTimestamp());
                        map.put("replyTo", reply.getReplyTo());
                    }
                    result.add(message.getId(), new Date(), SlackMessageService.class.getName(), map);
                } else {
                    // The error code is last-writer-wins: a code 4 for missing channels is
                    // replaced by 2 if any send then fails, and later successful channels do not
                    // clear it.
                    result.setErrorCode(2);
                    result.setErrorMessage("Unable to communicate with Slack");
                    if (errorChannel != null) {
                        session.sendMessage(errorChannel, "Unable to send message: " + message.getId() + " with channels: " + message.getTo());
                    }
                }
            }
        } else {
            // An empty recipient list also lands here: 0 == 0 skips code 4, and code 3 is set.
            result.setErrorCode(3);
            result.setErrorMessage("Unable to find the channels specified");
            if (errorChannel != null) {
                session.sendMessage(errorChannel, "No channels found for message: " + message.getId() + " with channels: " + message.getTo());
            }
        }

    }

    /**
     * Keeps the order of the names; each missing name is logged and posted separately, so one
     * message can produce several error-channel posts plus the caller's own.
     */
    private Collection<SlackChannel> lookupChannels(Collection<String> to) {
        Collection<SlackChannel> result = new ArrayList<>();
        for (String channelName : to) {
            SlackChannel chan = session.findChannelByName(channelName);
            if (chan != null) {
                result.add(chan);
            } else {
                log.warn("Can't find channel named: " + channelName);
                if (errorChannel != null) {
                    session.sendMessage(errorChannel, "Can't find channel named: " + channelName);
                }
            }
        }
        return result;
    }

}
