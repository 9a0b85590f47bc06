/*
 * Sends a message that carries all of its content as service parameters instead of recipient,
 * subject and body fields. getMessageServiceParams gathers the configured event type, incident
 * description and key, client, client URL, details and contexts under fixed keys. createMessage
 * renders every string value as a template against the document and context. It also renders each
 * value inside the details map and inside every map of the contexts list, then wraps the result in
 * a message with a random UUID id.
 */
package com.ixsadex.apollo.pipeline.index.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.PagerDutyMessageStageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Implementation of simple message based stage
 */
@AutoDiscover(type = "pagerduty-message")
public class PagerDutyIndexMessageStage extends AbstractIndexMessageStage<PagerDutyMessageStageConfig> {

  @Inject
  public PagerDutyIndexMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(PagerDutyMessageStageConfig config) {
    // A mutable HashMap is required because createMessage replaces values in this map in place.
    Map<String, Object> result = new HashMap<>();
    result.put("eventType_s", config.getEventType());
    result.put("incidentDescription_s", config.getIncidentDescription());
    result.put("incidentKey_s", config.getIncidentKey());
    result.put("client_s", config.getClient());
    result.put("clientUrl_s", config.getClientURL());
    // The "_ss" keys hold a map and a list of maps, not strings; createMessage renders only these
    // two keys' nested values.
    result.put("details_ss", config.getDetails());
    result.put("contexts_ss", config.getContexts());
    return result;
  }

  @Override
  protected Message createMessage(Context ctx, PagerDutyMessageStageConfig config,
                                  PipelineDocument pipelineDocument) {
    Map<String, Object> serviceParams = getMessageServiceParams(config);

    // Replacing the value of a key that is already present is not a structural change, so putting
    // while iterating over the key set is allowed here. A null value fails every instanceof test
    // and is left as null.
    for (String key : serviceParams.keySet()) {
      Object o = serviceParams.get(key);
      // For example, a string value under "incidentKey_s" is replaced by its rendered form. A map
      // stored under any key other than "details_ss" is not rendered.
      if (o instanceof String) {
        serviceParams.put(key, renderTemplate((String) o, pipelineDocument, ctx));
      } else if ("details_ss".equals(key) && o instanceof Map) {
        Map<String, String> map = (Map<String, String>)o;
        // The inner maps are rewritten in place, so whatever collection the config getter returned
        // now holds rendered values.
        for (String map_key : map.keySet()) {
          map.put(map_key, renderTemplate(map.get(map_key), pipelineDocument, ctx));
        }
      } else if ("contexts_ss".equals(key) && o instanceof List) {
        List<Map<String, String>> list = (List<Map<String, String>>) o;
        for (Map<String, String> map : list) {
          for (String map_key : map.keySet()) {
            map.put(map_key, renderTemplate(map.get(map_key), pipelineDocument, ctx));
          }
        }
      }
    }

    // The three-argument constructor is used, so no to, from, subject or body is set, and the
    // service parameters are the whole payload.
    return new Message(UUID.randomUUID().toString(), config.getSupportedType(), serviceParams);
  }
}
