/*
 * Checks that Util.responseToPojo, given a 502 whose body is an HTML page rather than JSON, throws
 * a RESTError that keeps the 502 instead of returning a parsed value.
 */
package com.ixsadex.apollo.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class UtilTest {

  @Test
  public void anErrorResponseWhoseBodyIsNotJsonIsThrownWithItsStatus() {
    // The body is a raw stream of HTML, so it cannot be read as a Map.
    Response response = Response.status(502)
        .entity(new ByteArrayInputStream("<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8))).build();
    try {
      Util.responseToPojo(response, Map.class, new ObjectMapper());
      fail("an error response was read as a value");
    } catch (RESTError e) {
      assertEquals(502, e.getHttpStatus());
    }
  }
}
