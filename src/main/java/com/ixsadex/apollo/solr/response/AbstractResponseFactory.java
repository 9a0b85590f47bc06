/*
 * Picks a response implementation from the first character of the body. Bodies starting with '<'
 * go to the XML parser and bodies starting with '{' or '[' go to the JSON parser. Anything else,
 * or any parse failure, becomes a raw pass-through response.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;

import java.nio.charset.Charset;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractResponseFactory {

  private static Logger LOG = LoggerFactory.getLogger(AbstractResponseFactory.class);

  public static AbstractResponse createResponse(String resp,
                                                Optional<Charset> charsetOptional,
                                                Optional<MediaType> contentType)
      throws UnsupportedResponseTypeException
  {
    // UTF-8 is used for XML parsing unless a charset is supplied.
    Charset charset = Charsets.UTF_8;
    if (charsetOptional.isPresent()) {
      charset = charsetOptional.get();
    }
    try {
      // No whitespace is trimmed, so a body with leading spaces falls through to the raw response;
      // a null body throws inside the try, is logged, and reaches the raw path.
      if (resp.startsWith("<")) {
        return XMLResponse.create(resp, charset);
      }
      else if (resp.startsWith("{") || resp.startsWith("[")) {
        return JSONResponse.create(resp);
      }
    }
    catch (Exception exc) {
      // if we can't parse, fall back to passing the response through as a raw response
      LOG.warn("Error while parsing response; we won't be able add this query to the search log. Some downstream stages may be affected. Exception was: ", exc);
    }
    // The raw response gets the caller's original charset optional, not the UTF-8 default.
    return RawResponse.create(resp, contentType, charsetOptional);
  }
}
