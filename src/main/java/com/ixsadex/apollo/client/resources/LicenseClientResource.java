/*
 * Declares the license endpoints under /license. There are no class-level media types, so each
 * method states its own where it needs one. Two method pairs share a route: the two PUTs on the
 * root path differ by consumed type, and the two root GETs differ by produced type, so content
 * negotiation chooses the Java method.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Date;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Configuration resource for license handler.
 */
@ServiceName("license")
@Path("/license")
public interface LicenseClientResource {

  /**
   * Same GET route as exportLicense. A JSON Accept header selects this method.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get current Fusion License")
  LicenseInfo getLicense() throws RESTError;

  /**
   * Java overload for a JSON body of string properties. The octet-stream overload below takes raw
   * file bytes at the same path.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Replace current Fusion License with map of properties")
  void replaceLicense(
          @ApiParam(value = "New License")
          Map<String, String> properties
  ) throws RESTError;

  /**
   * Chosen when the request Content-Type is application/octet-stream. The body arrives as a byte
   * array.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @ApiOperation(value = "Replace current Fusion License with new license file")
  void replaceLicense(
          @ApiParam(value = "New License")
          byte[] licenseFile
  ) throws RESTError;

  /**
   * qs=0.9 ranks this representation below the JSON one, which has no qs and so counts as 1.0.
   */
  @GET
  @Produces({MediaType.APPLICATION_OCTET_STREAM + "; qs=0.9"})
  @ApiOperation(value = "Export current Fusion License")
  byte[] exportLicense() throws RESTError;

  /**
   * Neither this method nor the interface declares a media type.
   */
  @GET
  @Path("/check")
  @ApiOperation(value = "Check if the license is valid")
  Boolean checkLicense() throws RESTError;

  @GET
  @Path("/expiration")
  @ApiOperation(value = "Gets the Expiration Date for the current Fusion License")
  Date getExpirationDate() throws RESTError;

  /**
   * The {capability} segment is bound to the parameter, so GET /license/capability/x passes "x".
   */
  @GET
  @Path("/capability/{capability}")
  @ApiOperation(value = "Gets the licensed Capability details")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String,String> getCapability(@PathParam("capability") String capability) throws RESTError;

  /**
   * DELETE on /license/cache. It takes no input and returns no entity.
   */
  @DELETE
  @Path("/cache")
  @ApiOperation(value = "Clears any cached data related to a license, such as to apply a license change immediately.")
  void clearCache() throws RESTError;
}
