/*
 * Turns a suggest-config RPC response into ConnectorConfigSuggestion models, one per suggestion
 * and in the same order.
 */
package com.ixsadex.apollo.resources.sub;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;

import java.util.List;
import java.util.stream.Collectors;

public class ConnConfigSuggestRes {

    public List<ConnectorConfigSuggestion> processListSuggestions(ApiProtos.SuggestConfigRes res) {
        return res.getSuggestionsList()
                .stream()
                .map(suggestion -> {
                    ConnectorConfigSuggestion connSuggestion;

                    // A suggestion with no config fields keeps only its type and title, and its
                    // valid flag is not copied. A suggestion with fields gets its config converted
                    // to a map and also gets the valid flag.
                    if (suggestion.getConfig() == null || suggestion.getConfig().getFieldsCount() <= 0) {
                        connSuggestion = new ConnectorConfigSuggestion(suggestion.getType(), suggestion.getTitle());
                    } else {
                        connSuggestion = new ConnectorConfigSuggestion(
                                ObjectProtosConverter.convert(suggestion.getConfig()),
                                suggestion.getType(),
                                suggestion.getTitle()
                        );
                        connSuggestion.setValid(suggestion.getValid());
                    }

                    // The installed flag is copied in both cases.
                    connSuggestion.setInstalled(suggestion.getInstalled());

                    return connSuggestion;
                })
                .collect(Collectors.toList());
    }
}
