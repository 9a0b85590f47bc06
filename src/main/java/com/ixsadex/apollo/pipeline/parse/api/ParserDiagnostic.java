/*
 * Records one decision taken while choosing a parser, as an immutable value. Jackson builds it
 * through the annotated constructor and writes it through the getters under the same seven
 * property names, so a diagnostic survives a JSON round trip unchanged.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One step of choosing a parser for a stream: which parser stage applied which filter, whether
 * the outcome was the expected one, why, and the code of the diagnostic type.
 */
public class ParserDiagnostic {
  private final String diagnosticId;
  private final String parserId;
  private final String parserType;
  private final String filter;
  private final boolean result;
  private final String cause;
  private final int code;

  /**
   * An absent property arrives as null for the strings, and as false and 0 for result and code,
   * since those two are primitives.
   */
  @JsonCreator
  public ParserDiagnostic(@JsonProperty("diagnosticId") String diagnosticId,
                          @JsonProperty("parserId") String parserId,
                          @JsonProperty("parserType") String parserType,
                          @JsonProperty("filter") String filter,
                          @JsonProperty("result") boolean result,
                          @JsonProperty("cause") String cause,
                          @JsonProperty("code") int code) {
    this.diagnosticId = diagnosticId;
    this.parserId = parserId;
    this.parserType = parserType;
    this.filter = filter;
    this.result = result;
    this.cause = cause;
    this.code = code;
  }

  @JsonProperty("diagnosticId")
  public String getDiagnosticId() {
    return diagnosticId;
  }

  @JsonProperty("parserId")
  public String getParserId() {
    return parserId;
  }

  @JsonProperty("parserType")
  public String getParserType() {
    return parserType;
  }

  @JsonProperty("filter")
  public String getFilter() {
    return filter;
  }

  /**
   * Named getResult rather than isResult; the JsonProperty annotation fixes the JSON name as
   * result either way.
   */
  @JsonProperty("result")
  public boolean getResult() {
    return result;
  }

  @JsonProperty("cause")
  public String getCause() {
    return cause;
  }

  @JsonProperty("code")
  public int getCode() {
    return code;
  }

  /**
   * Leaves out diagnosticId and code, and joins parser id and type with a slash, e.g.
   * parser=p1/grok.
   */
  @Override
  public String toString() {
    return "ParserDiagnostic{parser=" + parserId + "/" + parserType + ", filter=" + filter + ", result=" + result
        + ", cause='" + cause + "'}";
  }
}
