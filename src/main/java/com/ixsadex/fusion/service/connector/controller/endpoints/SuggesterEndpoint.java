/*
 * Answers a config-suggestion request by testing its input against every
 * ConnectorConfigSuggestionChecker, ordering the matching checkers by descending priority, and
 * turning each one into a suggestion. A checker whose type has no registered plugin listener
 * becomes a placeholder marked not installed and not valid. Otherwise the input is forwarded to
 * the first registered plugin through the registry's sendAndGetOne, and that plugin's suggestion
 * is used. All collected suggestions go out as a single response, and then the stream is
 * completed.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestionChecker;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuggesterEndpoint {
    private static final Logger logger = LogManager.getLogger(SuggesterEndpoint.class);

    private final ConnectorServerStreamObserverRegistry activePlugins;

    @Inject
    public SuggesterEndpoint(ConnectorServerStreamObserverRegistry activePlugins) {
        this.activePlugins = activePlugins;
    }

    public void suggestConfig(final ConnApiProto.SuggestConfigReq request,
            final StreamObserver<ConnApiProto.ApiSuggestConfigRes> observer) {

        // iterate over all suggestion checkers
        List<ConnectorConfigSuggestionChecker> checkers = Arrays.asList(ConnectorConfigSuggestionChecker.values());

        // Negating the priority makes the ascending comparator put the highest priority first:
        // priorities 5 and 10 become -5 and -10, so the checker with priority 10 sorts ahead.
        List<ConnApiProto.ConnectorConfigSuggestion> suggestions = checkers.stream()
                .filter(suggestionChecker -> suggestionChecker.test(request.getInput()))
                .sorted(Comparator.comparing(suggestionChecker -> suggestionChecker.getPriority() * -1))
                .map(suggestionChecker -> {

                    // map the checker to an installed plugin implementation
                    String type = suggestionChecker.getFullType();

                    // Listeners are looked up by the checker's full type string, so a checker only
                    // finds a plugin registered under exactly that key.
                    List<ConnectorServerStreamObserver> pluginServices = activePlugins.getPluginListeners().get(type);
                    if (pluginServices == null || pluginServices.isEmpty()) {
                        return ConnApiProto.ConnectorConfigSuggestion.newBuilder()
                                .setType(suggestionChecker.getFullType())
                                .setTitle(suggestionChecker.getTitle())
                                .setInstalled(false)
                                .setValid(false)
                                .build();
                    }

                    // When several listeners share the type, only the first one is asked.
                    ConnectorServerStreamObserver service = pluginServices.get(0);

                    // Each plugin call gets its own random request id.
                    String requestId = UUID.randomUUID().toString();

                    ConnApiProto.ApiCall suggestRequest = ConnApiProto.ApiCall.newBuilder()
                            .setRequestId(requestId)
                            .setSuggestConfigReq(ConnApiProto.SuggestConfigReq.newBuilder()
                                    .setInput(request.getInput()))
                            .build();

                    // The call is routed by the plugin's own reported type rather than the
                    // checker's type string, and only the suggest-config part of the reply is
                    // read.
                    ConnApiProto.PluginSuggestConfigRes pluginSuggestConfigRes =
                            activePlugins.sendAndGetOne(service.getPluginType(), suggestRequest).getSuggestConfigRes();
                    if (pluginSuggestConfigRes != null) {
                        return pluginSuggestConfigRes.getSuggestion();
                    } else {
                        return null;
                    }
                })
                .filter(suggestion -> !suggestion.getNull())
                .collect(Collectors.toList());

        // The response is sent even when no checker matched, carrying an empty suggestion list;
        // onCompleted must follow the single onNext.
        observer.onNext(ConnApiProto.ApiSuggestConfigRes.newBuilder()
                .addAllSuggestions(suggestions)
                .build());

        observer.onCompleted();
    }
}
