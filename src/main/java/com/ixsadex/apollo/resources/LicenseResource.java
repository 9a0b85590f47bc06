/*
 * Exposes license administration over HTTP under /license, with each endpoint delegating to the
 * injected LicenseManager. A license can be read as JSON, exported as raw bytes, checked for
 * validity and expiration, queried for one capability, or replaced from either a JSON map or a raw
 * properties file. Both replace paths end by trying to empty the Ignite cache named "license"
 * through clearCache, whether or not the install succeeded. Failures become RESTError responses:
 * license-format problems on install map to 400 and other exceptions to 500.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.license.LicenseException;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "license")
@Path("/license")
public class LicenseResource extends AbstractResource implements LicenseClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseResource.class);

    @Context
    AuthorizationContext authContext;

    @Context
    HttpHeaders httpHeaders;

    /**
     * Holds the license state; every endpoint except clearCache reads or writes through it.
     */
    private final LicenseManager licenseManager;

    /**
     * Used only by clearCache to reach the "license" cache.
     */
    private final Ignite ignite;

    @Inject
    public LicenseResource(ServiceInstanceFactory serviceFactory, LicenseManager licenseManager, Ignite ignite) {
        super(serviceFactory);
        this.licenseManager = licenseManager;
        this.ignite = ignite;
        LOG.debug("Successfully initialized License Resource as {}, License Manager is {}",
                LicenseResource.class, licenseManager);
    }

    /**
     * Any exception from the manager becomes a 500, with the cause attached.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public LicenseInfo getLicense() throws RESTError {
        try {
            return licenseManager.getLicense();
        } catch (Exception e) {
            LOG.error("Exception while getting Fusion license", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while getting Fusion license", e);
        }
    }

    /**
     * The empty check sits before the try, so an empty map gets a 400 without running the finally
     * block and the cache is left as it was.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Stateful(collectAll = true)
    public void replaceLicense(Map<String, String> licenseMap) throws RESTError {
        Properties licenseProps = new Properties();
        licenseProps.putAll(licenseMap);
        if (licenseProps.isEmpty()) {
            LOG.error("License passed is empty");
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "License passed is empty");
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Properties.store writes escaped key=value lines plus comment and timestamp lines, so
            // the manager receives the same properties-file text that the octet-stream variant
            // passes through.
            licenseProps.store(baos, "");
            licenseManager.setLicense(baos.toByteArray());
        } catch (LicenseException e) {
            LOG.error("Exception while installing Fusion license", e);
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Exception while installing Fusion license: " + e);
        } catch (Exception e) {
            LOG.error("Exception while installing Fusion license", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while installing Fusion license: " + e);
        } finally {
            try {
                clearCache();
            } catch (RESTError e) {
                // clearing the cache is best effort
            }
        }
    }

    /**
     * The body is parsed only to check that it holds at least one property, and the unmodified
     * bytes are what get installed. For example, a body containing only comment lines loads zero
     * properties and gets a 400.
     */
    @PUT
    @Consumes("application/octet-stream")
    @Stateful(collectAll = true)
    public void replaceLicense(byte[] input) throws RESTError {
        Properties licenseProps = new Properties();
        try {
            InputStream inputStream = new ByteArrayInputStream(input);
            licenseProps.load(inputStream);
            // Unlike the JSON variant, this check is inside the try, so the cache is still cleared
            // when it fails.
            if (licenseProps.isEmpty()) {
                LOG.error("License property file passed is empty or does not exist");
                throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "License property file passed is empty or does not exist");
            }
            licenseManager.setLicense(input);
        } catch (LicenseException e) {
            LOG.error("Exception while installing Fusion license", e);
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Exception while installing Fusion license: " + e);
        } catch (RESTError e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Exception while installing Fusion license", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while installing Fusion license: " + e);
        } finally {
            try {
                clearCache();
            } catch (RESTError e) {
                // clearing the cache is best effort
            }
        }
    }

    /**
     * It shares the GET path with getLicense; qs=0.9 makes JAX-RS prefer the JSON form when a
     * client accepts both.
     */
    @GET
    @Produces("application/octet-stream; qs=0.9")
    public byte[] exportLicense() throws RESTError {
        return licenseManager.exportLicense();
    }

    @GET
    @Path("/check")
    public Boolean checkLicense() throws RESTError {
        try {
            return licenseManager.isLicenseValid();
        } catch (LicenseException e) {
            LOG.error("Exception while checking Fusion license", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while checking Fusion license", e);
        }
    }

    @GET
    @Path("/expiration")
    @Produces(MediaType.APPLICATION_JSON)
    public Date getExpirationDate() throws RESTError {
        try {
            return licenseManager.getLicenseExpirationDate();
        } catch (Exception e) {
            LOG.error("Exception while getting Fusion License expiration date: ", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while getting Fusion License expiration date", e);
        }
    }

    @GET
    @Path("/capability/{capability}")
    @Produces({MediaType.APPLICATION_JSON})
    public Map<String, String> getCapability(@PathParam("capability") String capability) throws RESTError {
        // For example, a licensed capability x returns {"capability": "x", "scope": <value from
        // the manager>}; an unlicensed one gets a 403 with Errors.NotLicensed.
        try {
            if (!licenseManager.isCapable(capability)) {
                throw new RESTError(Response.Status.FORBIDDEN, Errors.NotLicensed, "Capability " + capability + " is not licensed");
            }
            Map<String, String> result = new HashMap<>();
            result.put("capability", capability);

            String scope = licenseManager.getCapability(capability);
            result.put("scope", scope);
            return result;
        } catch (RESTError e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Exception while getting capability {}", capability, e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Exception while getting capability", e);
        }
    }

    /**
     * Also reachable as DELETE /license/cache; it removes every entry in the cache, not only one
     * key.
     */
    @DELETE
    @Path("/cache")
    public void clearCache() throws RESTError {
        try {
            IgniteCache<String, Boolean> cache = ignite.cache("license");
            // Ignite.cache returns null when no cache by that name exists, so there is nothing to
            // clear.
            if (cache != null) {
                cache.clear();
                LOG.info("Cleared 'license' cache.");
            }
        } catch (IllegalArgumentException iae) {
            // cache unavailable, nothing to clear
        }
    }
}
