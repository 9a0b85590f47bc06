package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserDiagnostic;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Defines a REST interface used to create and retrieve {@link com.ixsadex.apollo.pipeline.parse.api.ParserConfig}
 * from the Fusion system.
 */
@ServiceName("parsers")
@Path("/parsers")
public interface ParserClientResource extends AbstractCrudClientResource<ParserConfig> {

  /**
   * Parse arbitrary data using the specified parser configuration.
   *
   * @param id          parser ID
   * @param limit       the maximum number of documents that will be parsed from the input stream
   * @param offset      the offset in the complete result set where the set of returned documents should begin,
   *                    used for pagination (similar to SQL's "offset" keyword)
   * @param formData    the multipart form data to be parsed
   * @return a response with a partially populated list of {@link PipelineDocument}s
   */
  @POST
  @Path("{id}/parse")
  @ApiOperation(
          value = "Parse arbitrary data",
          notes = "The input may be multipart/form-data; the output is a PipelineDocument"
  )
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  @Produces(MediaType.APPLICATION_JSON)
  ParserResponse parseFileForm(
          @ApiParam("The parser configuration ID")
          @PathParam("id")
          String id,
          @ApiParam("An integer value to capture the first N documents, similar to SQL 'limit'")
          @QueryParam("limit")
          @DefaultValue("100")
          Integer limit,
          @ApiParam("The offset in the complete result set where the set of returned documents should begin, " +
                  "used for pagination, similar to SQL 'offset'")
          @QueryParam("offset")
          @DefaultValue("0")
          Integer offset,
          FormDataMultiPart formData
  ) throws RESTError;

  /**
   * Parse arbitrary data using the specified parser configuration.
   *
   * @param id                 the parser configuration ID
   * @param limit              the maximum number of rows to extract
   * @param offset             the first row to be extracted
   * @param contentType        the content type
   * @param contentDisposition the content disposition header of the entity body
   * @param data               the datastream to be parsed
   * @return a response with a partially populated list of {@link PipelineDocument}s
   */
  @POST
  @Path("{id}/parse")
  @ApiOperation(
          value = "Parse the supplied stream using a direct POST",
          notes = "The output is one or more PipelineDocuments"
  )
  @Consumes({MediaType.WILDCARD})
  @Produces(MediaType.APPLICATION_JSON)
  ParserResponse parseFileDirect(
          @ApiParam("The parser configuration ID")
          @PathParam("id")
          String id,
          @ApiParam("An integer value to capture the first N documents, similar to SQL 'limit'")
          @QueryParam("limit") @DefaultValue("100")
          Integer limit,
          @ApiParam("The offset in the complete result set where the set of returned documents should begin, " +
                  "used for pagination, similar to SQL 'offset'")
          @QueryParam("offset")
          @DefaultValue("0")
          Integer offset,
          @HeaderParam("Content-Type")
          @DefaultValue("application/octet-stream")
          String contentType,
          @ApiParam("A presentation tag for the entity body")
          @ExternalDocs(
                  value = "See 'Content Disposition Values and Parameters'",
                  url = "http://www.iana.org/assignments/cont-disp/cont-disp.xhtml"
          )
          @HeaderParam("Content-Disposition")
          ContentDisposition contentDisposition,
          @ApiParam("The data to parse")
          InputStream data
  ) throws RESTError;

  /**
   * Models the parser REST response.
   */
  class ParserResponse {
    /**
     * Boxed Integers stay null until their setter runs, so an unset count is distinguishable from
     * zero.
     */
    public Integer totalTimeMs, parsedStreams, totalDocuments;

    /**
     * The documents returned by the parser.
     */
    public List<PipelineDocument> documents = new ArrayList<>();

    /**
     * Errors generated while processing data. The {@link ParserErrorResponse}s will include the message
     * and context for each error, but not a stack trace.
     */
    public List<ParserErrorResponse> errors = new ArrayList<>();

    /**
     * Replaced only through setDiagnostics, which keeps this same list instance.
     */
    public List<ParserDiagnostic> diagnostics = new ArrayList<>();

    /**
     * Appends to a list that starts empty, never null, so no initialization is needed first.
     */
    public void addDocument(final PipelineDocument document) {
      documents.add(document);
    }

    public void addError(final ParserErrorResponse error) {
      errors.add(error);
    }

    public void setTotalTimeMs(final Integer totalTimeMs) {
      this.totalTimeMs = totalTimeMs;
    }

    public void setParsedStreams(final Integer parsedStreams) {
      this.parsedStreams = parsedStreams;
    }

    public void setTotalDocuments(final Integer totalDocuments) {
      this.totalDocuments = totalDocuments;
    }

    /**
     * This copies the contents and does not keep the caller's list, so later changes to that list
     * are not seen here. A null argument makes addAll throw, and because clear runs first, the
     * list is left empty.
     */
    public void setDiagnostics(final List<ParserDiagnostic> diagnostics) {
      this.diagnostics.clear();
      this.diagnostics.addAll(diagnostics);
    }
  }

  /**
   * An error returned by the REST service
   */
  class ParserErrorResponse {
    /**
     * Set once in the constructor. This carries no stack trace.
     */
    public final String message;

    /**
     * Stores the given map reference as is. It may be null.
     */
    public final Map<String, List<Object>> context;

    public ParserErrorResponse(final String message, final Map<String, List<Object>> context) {
      this.message = message;
      this.context = context;
    }
  }

}
