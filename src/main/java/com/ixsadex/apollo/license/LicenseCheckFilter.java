package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.LicenseComponent;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a request filter to check if the license is ok when it is not "license*” or “system*" or "GET"
 */
@Provider
@PreMatching
public class LicenseCheckFilter implements ContainerRequestFilter {

  private final Logger LOG = LoggerFactory.getLogger(LicenseCheckFilter.class);

  private final LicenseComponent licenseComponent;

  @Inject
  public LicenseCheckFilter(LicenseComponent licenseComponent) {
    this.licenseComponent = licenseComponent;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // get the resource and method to decide if need to check license
    String uri = requestContext.getUriInfo().getPath();
    String method = requestContext.getRequest().getMethod();

    LOG.debug("LicenseCheckFilter: request URI is {}. method is {}", uri, method);

    // empty paths are not checked
    if (StringUtils.isEmpty(uri)) {
      return;
    }

    // allow “license*” , “system*” and "GET" request
    if (uri.startsWith("license") || uri.startsWith("system") || "GET".equals(method)) {
      // Because startsWith is used, longer names such as "licenses" are also exempt. Only GET is
      // exempt by method, so HEAD and OPTIONS are still checked.
      return;
    }

    // raise exceptions if the check fails
    if (!licenseComponent.isFusionServerCapabilityLicensed()) {
      // Throwing ForbiddenException with this response sends the client a 403 with the message
      // text as its body.
      throw new ForbiddenException(Response.status(Response.Status.FORBIDDEN).entity("Fusion License is invalid or expired, cannot process this request.").build());
    }
  }
}
