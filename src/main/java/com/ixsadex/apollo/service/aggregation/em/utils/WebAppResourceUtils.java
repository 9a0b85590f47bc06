package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads typed values from the string parameters of an aggregation definition.
 */
public class WebAppResourceUtils {
    private WebAppResourceUtils() {
    }

    /**
     * A list parameter is given as "a,b,c" or as a JSON list ("[a, b, c]" once stored as text).
     * A missing or empty parameter gives the default list.
     */
    public static List<String> getListParameter(AggregationType aggregationType, String name, List<String> defaultValue) {
        String value = aggregationType.getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        String list = value.trim();
        if (list.startsWith("[") && list.endsWith("]")) {
            list = list.substring(1, list.length() - 1);
        }
        List<String> result = new ArrayList<>();
        for (String element : list.split(",")) {
            String trimmed = element.trim();
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() > 1) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.isEmpty() ? defaultValue : result;
    }
}
