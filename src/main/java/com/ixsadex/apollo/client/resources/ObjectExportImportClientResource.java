/*
 * Declares the export, validation, import and substitution endpoints under /objects. Export is
 * offered twice at /export: JSON with qs 0.85 and zip with qs 0.9, so content negotiation picks
 * the zip form when a client accepts both. Validation and import take multipart form data, while
 * processSubstitutions takes a zip stream. The AuthorizationContext and ObjectTypesWithIds
 * parameters are injected through @Context rather than sent as query parameters.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ObjectImportExportConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.models.ImportResult;
import com.ixsadex.apollo.common.models.ImportSubstitutions;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.security.AuthorizationContext;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * The class-level JSON defaults apply unless a method overrides them.
 */
@ServiceName("objects")
@Path("/objects")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ObjectExportImportClientResource extends AbstractClientResource {

  /**
   * types is a repeated query parameter, so ?type=collection&type=job yields a two-element list.
   * Per the notes, omitting every parameter exports all objects. filterPolicy falls back to
   * "system", converted to FilterPolicy. deep has no default, so it is null when absent.
   */
  @GET
  @Path("/export")
  @ApiOperation(
          value = "Export objects",
          notes = "Omit parameters to export all objects"
  )
  @Produces(MediaType.APPLICATION_JSON + "; qs=0.85")
  ExportContainer exportJson(
          @Context AuthorizationContext authorizationContext,
          @ApiParam("One or more of: collection, index-pipeline, query-pipeline, search-cluster, datasource, parser, " +
                  "group, link, task, job, spark, blob, appkit or app")
          @QueryParam("type")
          List<String> types,
          @Context
          @ApiParam("Export only objects of the specified type and ID")
          ObjectTypesWithIds objectTypesWithIds,
          @ApiParam("One of: 'system' (filter system objects when exporting a particular type of object) or 'none' " +
                  "(export all objects of that type)")
          @QueryParam("filterPolicy")
          @DefaultValue("system")
          ObjectImportExportConstants.FilterPolicy filterPolicy,
          @ApiParam("'True' to include all linked objects")
          @QueryParam("deep")
          Boolean deep
  ) throws RESTError;

  @GET
  @Path("/export")
  @ApiOperation(
          value = "Export objects",
          notes = "Omit parameters to export all objects"
  )
  @Produces("application/zip; qs=0.9")
  Response exportZip(
          @Context AuthorizationContext authorizationContext,
          @ApiParam("One or more of: collection, index-pipeline, query-pipeline, search-cluster, datasource, parser, " +
                  "group, link, task, job, spark, blob, appkit or app")
          @QueryParam("type")
          List<String> types,
          @Context
          @ApiParam("Export only objects of the specified type and ID")
          ObjectTypesWithIds objectTypesWithIds,
          @ApiParam("One of: 'system' (filter system objects when exporting a particular type of object) or 'none' " +
                  "(export all objects of that type)")
          @QueryParam("filterPolicy")
          @DefaultValue("system")
          ObjectImportExportConstants.FilterPolicy filterPolicy,
          @ApiParam("'True' to include all linked objects")
          @QueryParam("deep")
          Boolean deep
  ) throws RESTError;

  /**
   * The multipart consume type overrides the class-level JSON one. The outcome is reported as an
   * ImportResult.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("/validate")
  @ApiOperation(value = "Validate objects")
  ImportResult validate(
          @Context AuthorizationContext authorizationContext,
          @ApiParam("The objects to validate") FormDataMultiPart objects
  ) throws RESTError;

  /**
   * importPolicy has no default, so it is null when omitted. Per the notes, validation runs first,
   * and the import proceeds only if validation passes.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("/import")
  @ApiOperation(
          value = "Import one or more objects",
          notes = "Validation is performed before import. Import starts only if validation succeeds."
  )
  ImportResult importData(
          @Context AuthorizationContext authorizationContext,
          @ApiParam("One of: abort, merge, overwrite")
          @QueryParam("importPolicy")
          ObjectImportExportConstants.ImportPolicy importPolicy,
          @ApiParam("The objects to import")
          FormDataMultiPart objects
  ) throws RESTError;

  /**
   * Consumes application/zip and receives the body as an InputStream. The variables declared in
   * the file come back as JSON ImportSubstitutions.
   */
  @POST
  @Path("/substitutions")
  @ApiOperation(value= "Returns variables declared in import file")
  @Consumes("application/zip")
  @Produces(MediaType.APPLICATION_JSON)
  ImportSubstitutions processSubstitutions (
          @ApiParam("Import zip file")
                  InputStream zipFile
          ) throws RESTError;
}
