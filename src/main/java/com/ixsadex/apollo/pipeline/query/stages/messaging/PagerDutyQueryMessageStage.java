/*
 * Builds a message whose content travels entirely in a service-parameter map rather than in
 * to/from/subject/body fields. getMessageServiceParams copies the configured event settings into a
 * new map under fixed keys. createMessage then renders every string value in that map as a
 * template against the query and context. It also renders the values inside the "details_ss" map
 * and inside each map of the "contexts_ss" list.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.PagerDutyMessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

@AutoDiscover(type = "pagerduty-message")
public class PagerDutyQueryMessageStage extends AbstractQueryMessageStage<PagerDutyMessageStageConfig> {

  @Inject
  public PagerDutyQueryMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(PagerDutyMessageStageConfig config) {
    // A new mutable HashMap is built on each call, so createMessage can overwrite its values in
    // place without touching the configuration.
    Map<String, Object> result = new HashMap<>();
    result.put("eventType_s", config.getEventType());
    result.put("incidentDescription_s", config.getIncidentDescription());
    result.put("incidentKey_s", config.getIncidentKey());
    result.put("client_s", config.getClient());
    result.put("clientUrl_s", config.getClientURL());
    result.put("details_ss", config.getDetails());
    result.put("contexts_ss", config.getContexts());
    return result;
  }

  @Override
  protected Message createMessage(Context context, PagerDutyMessageStageConfig config, QueryRequestAndResponse queryRandR) {
    Map<String, Object> serviceParams = getMessageServiceParams(config);
    // Only values are replaced, never keys, so the map's key set does not change while it is being
    // iterated.
    for (String key : serviceParams.keySet()) {
      Object o = serviceParams.get(key);
      // Plain strings are rendered directly. Values of any other type that do not match the two
      // cases below, including null, are passed through as they are.
      if (o instanceof String) {
        serviceParams.put(key, renderTemplate((String) o, queryRandR, context));
      } else if ("details_ss".equals(key) && o instanceof Map) {
        // The details map is copied before rendering, so the configuration's own map keeps its
        // unrendered templates for the next query.
        Map<String, String> map = new HashMap<>((Map<String, String>)o);
        for (String map_key : map.keySet()) {
          map.put(map_key, renderTemplate(map.get(map_key), queryRandR, context));
        }
        serviceParams.put(key, map);
      } else if ("contexts_ss".equals(key) && o instanceof List) {
        // Each context entry is a map of templates. Every map is copied and rendered, and the
        // results are collected into a new list that replaces the original under the same key.
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> template : (List<Map<String, String>>)o) {
          Map<String, String> map = new HashMap<>(template);
          for (String map_key : map.keySet()) {
            map.put(map_key, renderTemplate(map.get(map_key), queryRandR, context));
          }
          list.add(map);
        }
        serviceParams.put(key, list);
      }
    }
    // This constructor takes no recipient, subject or body, so everything the service receives
    // comes from the rendered parameter map.
    return new Message(
        UUID.randomUUID().toString(),
        config.getSupportedType(),
        serviceParams
    );
  }
}
