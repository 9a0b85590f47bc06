/*
 * Suggests connector configurations for a free-form input by testing every
 * ConnectorConfigSuggestionChecker value against it and keeping the matches, highest priority
 * first. Each match becomes one suggestion: if no plugin listener is registered for its connector
 * type, a local placeholder marked not installed and not valid is used; otherwise a plugin of that
 * type is asked for the suggestion. All suggestions are sent back in one response and the stream
 * is then completed.
 */
package com.ixsadex.fusion.service.connectors.api.controller.endpoints;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestionChecker;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class SuggesterEndpoint {

  private final ConnectorServerStreamObserverRegistry activePlugins;

  @Inject
  public SuggesterEndpoint(ConnectorServerStreamObserverRegistry activePlugins) {
    this.activePlugins = activePlugins;
  }

  public void suggestConfig(ApiProtos.SuggestConfigReq request, StreamObserver<ApiProtos.SuggestConfigRes> observer) {
    List<ConnectorConfigSuggestionChecker> checkers = Arrays.asList(ConnectorConfigSuggestionChecker.values());
    List<CommonProtos.ConnectorConfigSuggestion> suggestions = checkers.stream()
        .filter(checker -> checker.test(request.getInput()))
        .sorted(Comparator.comparing(checker -> checker.getPriority() * -1))
        .map(suggestionChecker -> {
          String type = suggestionChecker.getFullType();
          // Listeners are looked up by the checker's full type; a null or empty list means no
          // plugin of that type is connected.
          List<ConnectorServerStreamObserver> pluginServices = activePlugins.getPluginListeners().get(type);
          if (pluginServices == null || pluginServices.isEmpty()) {
            return CommonProtos.ConnectorConfigSuggestion.newBuilder()
                .setType(suggestionChecker.getFullType())
                .setTitle(suggestionChecker.getTitle())
                .setInstalled(false)
                .setValid(false)
                .build();
          } else {
            // Only the first listener is used, and its plugin type decides where sendAndGetOne
            // routes the request.
            ConnectorServerStreamObserver service = pluginServices.get(0);
            // Each plugin call gets its own random request id.
            String requestId = UUID.randomUUID().toString();
            PluginProtos.ApiCall suggestRequest = PluginProtos.ApiCall.newBuilder()
                .setRequestId(requestId)
                .setSuggestConfigReq(PluginProtos.SuggestConfigReq.newBuilder().setInput(request.getInput()))
                .build();
            PluginProtos.SuggestConfigRes pluginSuggestConfigRes = activePlugins.sendAndGetOne(service.getPluginType(), suggestRequest).getSuggestConfigRes();
            if (pluginSuggestConfigRes != null) {
              return pluginSuggestConfigRes.getSuggestion();
            }
          }
          return null;
        })
        .filter(suggestion -> !suggestion.getNull())
        .collect(Collectors.toList());
    observer.onNext(ApiProtos.SuggestConfigRes.newBuilder().addAllSuggestions(suggestions).build());
    observer.onCompleted();
  }
}
