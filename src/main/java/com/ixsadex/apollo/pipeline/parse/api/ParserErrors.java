/*
 * Registers the parsing error types under the component name PARSER when the class is loaded, with
 * codes 0 to 3.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Error types of parsing.
 */
public class ParserErrors {
  public static final String COMPONENT = "PARSER";

  public static final ErrorType Unknown = register(0, "Unknown parsing error");
  public static final ErrorType NoMediaTypeFound = register(1, "Could not detect the media type of the stream");
  public static final ErrorType CouldNotFindParserForStream = register(2, "No parser stage accepted the stream");
  public static final ErrorType ErrorDuringParsing = register(3, "Error while parsing the stream");

  /**
   * Every type here goes through this helper, so all of them share the component COMPONENT.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
