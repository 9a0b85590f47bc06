/*
 * Builds the parsing-context metadata for a request from its HTTP headers, as an HK2 factory. Each
 * header whose name carries the parsing-context prefix becomes a key without the prefix, mapped to
 * its comma-split values.
 */
package com.ixsadex.apollo.common.archiving;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.hk2.api.Factory;

public class ParsingContextMetadataProvider implements Factory<ParsingContextMetadata> {

    private final HttpHeaders httpHeaders;

    @Inject
    ParsingContextMetadataProvider(HttpHeaders httpHeaders){
        this.httpHeaders = httpHeaders;
    }

    @Override
    public ParsingContextMetadata provide() {
        ParsingContextMetadata parsingContextMetadata = new ParsingContextMetadata();
        // Filtering on the prefix must come before stripPrefix, which throws for unprefixed names;
        // the raw List cast lets the List<String> go into the List<Object> map.
        httpHeaders.getRequestHeaders().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(ArchivingHeaders.RAW_DOCUMENT_PARSING_CONTEXT_PREFIX))
                .forEach(entry -> parsingContextMetadata.put(ArchivingHeaders.stripPrefix(entry.getKey()), (List) mergeValues(entry.getValue())) );

        return parsingContextMetadata;
    }

    /**
     * Nothing is released here.
     */
    @Override
    public void dispose(ParsingContextMetadata instance) {
    }

    /**
     * Flattens all values of one header into a single list, splitting each on commas, trimming and
     * dropping empty pieces: ["a, b", " ,c"] gives [a, b, c].
     */
    private static List<String> mergeValues(List<String> valuesWithCommas) {
        Splitter splitter = Splitter.on(',').trimResults().omitEmptyStrings();
        return valuesWithCommas.stream()
                .flatMap(s -> splitter.splitToList(s).stream())
                .collect(Collectors.toList());
    }

}
