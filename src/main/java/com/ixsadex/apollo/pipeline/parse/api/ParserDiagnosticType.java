/*
 * Catalogs the diagnostics that parser selection can record: each constant fixes its filter type,
 * a message format and the expected result, and its code is the format's String.hashCode.
 * ParserDiagnosticContext copies these into a ParserDiagnostic, and fromParserDiagnostic uses the
 * stored code to find the constant again.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import static com.ixsadex.apollo.pipeline.parse.api.ParserDiagnosticFilterType.ENABLED;
import static com.ixsadex.apollo.pipeline.parse.api.ParserDiagnosticFilterType.IS_PARSEABLE;
import static com.ixsadex.apollo.pipeline.parse.api.ParserDiagnosticFilterType.MEDIA;
import static com.ixsadex.apollo.pipeline.parse.api.ParserDiagnosticFilterType.RESOURCE;
import static com.ixsadex.apollo.pipeline.parse.api.ParserDiagnosticFilterType.SELECTED;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ParserDiagnosticType {

  /**
   * A format with %s needs that many arguments when added through the varargs add, so
   * MATCHED_RESOURCE_NAME_TYPE takes two, such as a stream name and a pattern.
   */
  NO_RESOURCENAME_PATTERNS_MATCHED_TYPE(RESOURCE, "No patterns matched %s", false),
  NO_RESOURCENAME_PATTERNS_DEFINED_TYPE(RESOURCE, "No patterns defined, skipping.", true),
  RESOURCE_NAME_IS_NULL(RESOURCE, "Resource name is null", false),
  MATCHED_RESOURCE_NAME_TYPE(true, RESOURCE, "Matched stream %s with pattern %s", true),

  WILDCARD_FOUND_TYPE(MEDIA, "Wildcard (*/*) media-type found", true),
  MATCHED_ACCEPTABLE_TYPE(true, MEDIA, "Matched stream media-type %s with '%s'", true),
  MATCHED_IGNORABLE_TYPE(true, MEDIA, "Matched stream media-type %s with ignored type %s", false),
  NO_MEDIA_TYPE_FOUND_TYPE(MEDIA, "No media-types match %s", false),
  NOT_PARSEABLE_TYPE(IS_PARSEABLE, "Could not parse due to %s", false),
  PARSEABLE_TYPE(IS_PARSEABLE, "Parsed", true),
  SELECTED_TYPE(SELECTED, "This parser was selected!", true),
  ENABLED_TYPE(ENABLED, "The stage is enabled", true),
  NOT_ENABLED_TYPE(ENABLED, "The stage is not enabled", false);

  // Lookup by the hash code of the message format
  private static final Map<Integer, ParserDiagnosticType> types = Arrays.stream(ParserDiagnosticType.values()).collect(Collectors.toMap(ParserDiagnosticType::getHashCode, Function.identity()));
  /**
   * Only the four-argument constructor sets this, so all other constants stay false.
   */
  private boolean oneOfAKind = false;
  private ParserDiagnosticFilterType filterType;
  private String messageFormat;
  private boolean expectedResult;
  /**
   * Collectors.toMap throws on a repeated key, so two constants whose formats share a hash code
   * would make class initialisation fail.
   */
  private int hashCode;


  ParserDiagnosticType(ParserDiagnosticFilterType filter, String messageFormat, boolean expectedResult) {
    this.filterType = filter;
    this.messageFormat = messageFormat;
    this.expectedResult = expectedResult;
    // Computed from the format text alone, so the code stays the same across runs and can be
    // matched later.
    this.hashCode = messageFormat.hashCode();
  }

  ParserDiagnosticType(boolean oneOfAKind, ParserDiagnosticFilterType filter, String messageFormat, boolean expectedResult) {
    this.oneOfAKind = oneOfAKind;
    this.filterType = filter;
    this.messageFormat = messageFormat;
    this.expectedResult = expectedResult;
    this.hashCode = messageFormat.hashCode();
  }

  public boolean isOneOfAKind() {
    return oneOfAKind;
  }

  public ParserDiagnosticFilterType getFilterType() {
    return filterType;
  }

  public String getMessageFormat() {
    return messageFormat;
  }

  public boolean isExpectedResult() {
    return expectedResult;
  }

  public int getHashCode() {
    return hashCode;
  }

  /**
   * Works only for diagnostics whose code came from getHashCode, as ParserDiagnosticContext sets
   * it.
   */
  public static ParserDiagnosticType fromParserDiagnostic(final ParserDiagnostic parserDiagnostic) {
    return fromHashCode(parserDiagnostic.getCode());
  }

  static ParserDiagnosticType fromHashCode(final int hashCode) {
    // Returns null when no constant has this code.
    return types.get(hashCode);
  }
}
