/*
 * Turns the current request's headers into a ParserContextAdditionalInfo for HK2, which calls
 * provide() for each instance it creates. Only headers whose names begin with "fusion-pc-"
 * (case-sensitive) are kept, and that prefix is stripped from their keys. The
 * "fusion-pc-field_content-fields" header gets special handling: its first value is parsed as a
 * JSON object, and each entry becomes its own "field_"-prefixed entry. The raw string is kept if
 * parsing fails. dispose holds no cleanup.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;

public class ParserContextAdditionalInfoProvider implements Factory<ParserContextAdditionalInfo> {

  public static final String FUSION_PC_HEADER_PREFIX = "fusion-pc-";
  public static final String FUSION_FIELDS_HEADER_PREFIX = FUSION_PC_HEADER_PREFIX + "field_";
  public static final String FUSION_ID_FIELD_HEADER = FUSION_PC_HEADER_PREFIX + "id-field";
  public static final String FUSION_CONTENT_FIELD_HEADER_PREFIX = FUSION_FIELDS_HEADER_PREFIX + "content-fields";

  private final HttpHeaders headers;
  private final ObjectMapper mapper;

  @Inject
  public ParserContextAdditionalInfoProvider(HttpHeaders headers, ObjectMapper mapper) {
    this.headers = headers;
    this.mapper = mapper;
  }

  @Override
  public ParserContextAdditionalInfo provide() {
    // Fast path with no content-fields header: the request headers go straight to the filter. The
    // raw cast lets the String-valued header map pass as Object-valued.
    if (!headers.getRequestHeaders().containsKey(FUSION_CONTENT_FIELD_HEADER_PREFIX)) {
      return new ParserContextAdditionalInfo(processFields((MultivaluedMap) headers.getRequestHeaders()));
    }

    MultivaluedMap<String, Object> temporalMap = new MultivaluedHashMap<>();
    // Copying renames any case variant of the content-fields header to the exact constant, so the
    // remove below finds it; all other keys keep their case.
    headers.getRequestHeaders().forEach((key, value) -> value.forEach(listItem -> temporalMap.add(
        key.equalsIgnoreCase(FUSION_CONTENT_FIELD_HEADER_PREFIX) ? FUSION_CONTENT_FIELD_HEADER_PREFIX : key, listItem)));

    // Only the first value is used; any further values of this header are dropped by the remove.
    String contentFieldsString = (String) (temporalMap.remove(FUSION_CONTENT_FIELD_HEADER_PREFIX).get(0));
    try {
      Map<String, Object> contentFieldsMap = mapper.readValue(contentFieldsString, Map.class);
      // For example, {"a":1,"b":"x"} adds "fusion-pc-field_a"→[1] and "fusion-pc-field_b"→["x"],
      // which end up as "field_a" and "field_b". Values keep their JSON-decoded types.
      contentFieldsMap.forEach((key, value) -> temporalMap.add(FUSION_FIELDS_HEADER_PREFIX + key, value));
    } catch (Exception e) {
      // Invalid JSON or a non-object value puts the raw string back, so it surfaces as
      // "field_content-fields".
      temporalMap.put(FUSION_CONTENT_FIELD_HEADER_PREFIX, Arrays.asList(contentFieldsString));
    }

    return new ParserContextAdditionalInfo(processFields(temporalMap));
  }

  private Map<String, List<Object>> processFields(MultivaluedMap<String, Object> map) {
    // Keys lose only the "fusion-pc-" prefix, so "fusion-pc-id-field" becomes "id-field". Distinct
    // prefixed keys stay distinct after stripping.
    return map.entrySet().stream().filter(Objects::nonNull)
        .filter(entry -> entry.getKey().startsWith(FUSION_PC_HEADER_PREFIX))
        .collect(Collectors.toMap(e -> stripPCHeaderPrefix(e.getKey()), e -> e.getValue()));
  }

  @Override
  public void dispose(ParserContextAdditionalInfo instance) {
    // No-op
  }

  private static String stripPrefix(String headerName, String prefix) {
    if (headerName.startsWith(prefix)) {
      return headerName.substring(prefix.length());
    } else {
      return headerName;
    }
  }

  private static String stripPCHeaderPrefix(String headerName) {
    return stripPrefix(headerName, FUSION_PC_HEADER_PREFIX);
  }

  /**
   * Applies to names already stripped of "fusion-pc-": "field_title" becomes "title", and names
   * without "field_" come back unchanged.
   */
  public static String stripFusionFieldPrefix(String headerName) {
    return stripPrefix(headerName, "field_");
  }

}
