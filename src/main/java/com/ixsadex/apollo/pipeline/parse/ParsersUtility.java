/*
 * Renders a one-line debug description of a parser configuration store provider, stopping at the
 * first missing piece: a null provider, a null store, or a null or empty configuration list each
 * yield a shorter string.
 */
package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.List;

import javax.inject.Provider;

import org.apache.commons.collections.CollectionUtils;

public class ParsersUtility {
    public static String describeParserStoreProvider(Provider<ItemReadWriteStore<ParserConfig>> aParserStoreProvider){
        if (null == aParserStoreProvider){
            return "Provider.hashCode=[null]";
        }

        ItemReadWriteStore<ParserConfig> itemReadWriteStore = aParserStoreProvider.get();
        if (null == itemReadWriteStore){
            return String.format("Provider.hashCode=[%s]", aParserStoreProvider.hashCode());
        }

        List<ParserConfig> parserConfigList = itemReadWriteStore.getItems();
        if (CollectionUtils.isEmpty(parserConfigList)){
            return String.format("Provider.hashCode=[%s] ItemReadWriteStore.hashCode=[%s] numberOfparserConfigs=[null or 0]", aParserStoreProvider.hashCode(), itemReadWriteStore.hashCode());
        }

        StringBuilder sb = new StringBuilder();

        // Each configuration is wrapped in brackets by its string form, so two configs give
        // [a][b].
        parserConfigList.stream()
                .peek(ParserConfig::toString)
                .forEach(i -> sb.append("[").append(i).append("]"));
        // The count comes from listItems, not from the getItems list whose entries were just
        // appended.
        return String.format("Provider.hashCode=[%s] ItemReadWriteStore.hashCode=[%s] numberOfParserConfigs=[%d] enclosedConfigs=[%s]",
                aParserStoreProvider.hashCode(),
                itemReadWriteStore.hashCode(),
                itemReadWriteStore.listItems().size(),
                sb.toString());
    }
}
