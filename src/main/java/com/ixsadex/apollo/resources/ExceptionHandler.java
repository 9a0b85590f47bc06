/*
 * Turns error details into readable message strings, each starting with a prefix the caller
 * supplies. A validation failure gives one string per validation error. Any other throwable gives
 * a single string.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ExceptionHandler {

  // one message per validation error; exception messages are cut to 100 characters
  public static List<String> handleRESTValidationError(String prefix, RESTValidationError error) {
    return error.getValidationErrors()
      .stream()
      .filter(Objects::nonNull) // maybe validation errors can come back with a null element.
      .map(e -> {
        String exceptionMsg = e.exception.isPresent() ? StringUtils.left(e.exception.get().getMessage(), 100) : "";
        return String.format("%s : field='%s', value='%s', error='%s' %s", prefix, e.field, e.value, e.error, exceptionMsg);
      })
      .collect(Collectors.toList());
  }

  public static String handleThrowable(String prefix, Throwable e) {
    // A null throwable gives back the prefix alone, with no separator.
    if (e == null) {
      return prefix;
    }
    // For a RESTError with prefix "Export", the result is "Export : <error message> : <exception
    // message>". Any other throwable gives "Export : <exception message>".
    return String.format("%s : %s%s", prefix, e instanceof RESTError ? ((RESTError)e).getErrorMessage() + " : " : "", e.getMessage());
  }

}
