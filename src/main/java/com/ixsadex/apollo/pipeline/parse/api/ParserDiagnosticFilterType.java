/*
 * Names the filter a parser diagnostic belongs to, each constant carrying the string label that
 * diagnostics store and that fromString maps back.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ParserDiagnosticFilterType {

    MEDIA("media"),
    RESOURCE("resourceType"),
    SELECTED("selected"),
    IS_PARSEABLE("isParseable"),
    ENABLED("enabled");

    /**
     * Built once from values(), and fromString returns null for a label not in this map.
     */
    protected static final Map<String, ParserDiagnosticFilterType> types = Arrays.stream(ParserDiagnosticFilterType.values()).collect(Collectors.toMap(ParserDiagnosticFilterType::getType, Function.identity()));

    public final ParserDiagnosticFilterType fromString(String type) {
        return types.get(type);
    }


    private String type;

    ParserDiagnosticFilterType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

}
