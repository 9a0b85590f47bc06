/*
 * Picks the uploaded file's stream out of a multipart/form-data request. It prefers the first part
 * that carries a file name and otherwise falls back to the first part of the form. A null form or
 * a form with no parts is rejected with 400 Bad Request.
 */
package com.ixsadex.apollo.rest;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Helpers for multipart/form-data uploads.
 */
public final class MultiPartFormUtils {

  private MultiPartFormUtils() {
  }

  /**
   * The content of the uploaded file: the first part that carries a file name, else the first
   * part of the form.
   */
  public static InputStream getInputStream(FormDataMultiPart form) {
    if (form == null) {
      throw new BadRequestException("A multipart form with a file is required");
    }
    BodyPart first = null;
    // Parts are visited in the order of the getFields map. For fields "meta" (no file name)
    // followed by "file" (file name "a.csv"), the stream of "file" is returned; if neither had a
    // file name, the stream of "meta" would be returned.
    for (Map.Entry<String, List<FormDataBodyPart>> field : form.getFields().entrySet()) {
      for (FormDataBodyPart part : field.getValue()) {
        if (first == null) {
          first = part;
        }
        if (part.getContentDisposition() != null && part.getContentDisposition().getFileName() != null) {
          // The part's entity is cast to BodyPartEntity and its stream is returned unread, so the
          // caller does the reading and closing.
          return ((BodyPartEntity) part.getEntity()).getInputStream();
        }
      }
    }
    if (first == null) {
      throw new BadRequestException("The multipart form has no parts");
    }
    // Fallback used when no part carries a file name: the first part seen is taken as the upload.
    return ((BodyPartEntity) first.getEntity()).getInputStream();
  }
}
