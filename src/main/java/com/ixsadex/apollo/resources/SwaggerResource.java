/*
 * Serves Swagger specifications for the application's REST resources, built from the JAX-RS
 * Application's classes that carry @ServiceName and pass
 * ServiceInstanceFactory.isAnnotatedResourceClass. allJson and allYaml merge every such class into
 * one specification, while perServiceJson and perServiceYaml build a separate specification per
 * class. All four pass the selected classes through getSwagger, then set base path /api/apollo,
 * the HTTP scheme and an Info whose version is read from the app.version configuration key, with
 * "unknown" as the fallback argument. The class list comes from the injected Application field.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.ixsadex.apollo.client.resources.SwaggerClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.DefaultReaderConfig;
import io.swagger.models.Info;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("swagger")
@Path("/swagger")
public class SwaggerResource extends AbstractResource implements SwaggerClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SwaggerResource.class);

  private final CuratorServiceRegistryComponent serviceRegistry;
  private final ConfigurationComponent configurationComponent;
  
  @Context
  ServletContext context;

  /**
   * Injected by the JAX-RS runtime after construction, so it is available in the request methods
   * but not inside the constructor.
   */
  @Context
  Application application;

  @Inject
  public SwaggerResource(final CuratorServiceRegistryComponent serviceRegistry,
                         final ServiceInstanceFactory serviceInstanceFactory,
                         final ConfigurationComponent configuration) {
    super(serviceInstanceFactory);
    this.serviceRegistry = serviceRegistry;
    this.configurationComponent = configuration;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String allJson() {
    Set<Class<?>> allClasses = new HashSet<>();
    // A class is kept only when it has a ServiceName annotation and the factory accepts it as a
    // resource class; classes failing either test are left out of the document.
    for (Class<?> aClass : application.getClasses()) {
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null && ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
        allClasses.add(aClass);
      }
    }

    // Scanning the whole set at once produces one combined specification rather than one per
    // service.
    Swagger swagger = getSwagger(allClasses);
    swagger = swagger.basePath("/api/apollo");
    swagger = swagger.scheme(Scheme.HTTP);
    Info info = new Info().title("Fusion REST API")
            .version(this.configurationComponent.getString("app.version", "unknown"));
    swagger = swagger.info(info);
    return Json.pretty(swagger);
  }

  @GET
  @Path("yaml")
  @Produces("text/yaml")
  public String allYaml() throws RESTError {
    StringBuffer result = new StringBuffer();

    Set<Class<?>> allClasses = new HashSet<>();
    for (Class<?> aClass : application.getClasses()) {
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null && ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
        allClasses.add(aClass);
      }
    }

    Swagger swagger = getSwagger(allClasses);
    swagger = swagger.basePath("/api/apollo");
    swagger = swagger.scheme(Scheme.HTTP);
    Info info = new Info().title("Fusion REST API")
            .version(this.configurationComponent.getString("app.version", "unknown"));
    swagger = swagger.info(info);

    // YAML serialization can throw a checked exception, which is wrapped as a RESTError with
    // status 500 and Errors.General.
    try {
      ObjectWriter ow = Yaml.pretty();
      result.append(ow.writeValueAsString(swagger));
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    return result.toString();
  }

  @GET
  @Path("multi-json")
  @Produces(MediaType.APPLICATION_JSON)
  public String perServiceJson() throws RESTError {
    // The JSON array is assembled by hand. Two services a and b give "[", "\n{ \"a\": ...}", ",",
    // "\n{ \"b\": ...}", then "\n]\n". With no matching classes the result is "[\n]\n".
    StringBuffer result = new StringBuffer();
    result.append("[");

    Set<Class<?>> allClasses = new HashSet<>();

    boolean isNext = false;
    for (Class<?> aClass : application.getClasses()) {
      // The set is reused across iterations, and clearing it keeps each generated specification
      // limited to the current class.
      allClasses.clear();

      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null) {
        String sName = serviceName.value();
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          allClasses.add(aClass);

          Swagger swagger = getSwagger(allClasses);
          Info info = new Info().title("Fusion Service " + sName)
                  .version(this.configurationComponent.getString("app.version", "unknown"));
          swagger = swagger.info(info);
          Tag tag = new Tag();
          tag.setName(sName);
          // Tagging each specification with its service name distinguishes entries that otherwise
          // share the same base path and scheme.
          swagger = swagger.tag(tag);
          swagger = swagger.basePath("/api/apollo");
          swagger = swagger.scheme(Scheme.HTTP);

          // isNext turns true after the first emitted entry, so a comma precedes every entry
          // except the first.
          if (isNext) {
            result.append(",");
          } else {
            isNext = true;
          }

          result.append("\n{ \"" + serviceName.value() + "\": ");
          result.append(Json.pretty(swagger));
          result.append("}");
        }
      }
    }
    result.append("\n]\n");

    return result.toString();
  }

  @GET
  @Path("multi-yaml")
  @Produces("text/yaml")
  public String perServiceYaml() throws RESTError {
    // YAML specifications are appended one after another in the Application's class order. A
    // serialization failure for any class throws and discards everything built so far.
    StringBuffer result = new StringBuffer();

    Set<Class<?>> allClasses = new HashSet<>();

    for (Class<?> aClass : application.getClasses()) {
      allClasses.clear();

      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null) {
        String sName = serviceName.value();
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          allClasses.add(aClass);

          Swagger swagger = getSwagger(allClasses);
          Info info = new Info().title("Fusion Service " + sName)
                  .version(this.configurationComponent.getString("app.version", "unknown"));
          swagger = swagger.info(info);
          Tag tag = new Tag();
          tag.setName(sName);
          swagger = swagger.tag(tag);
          swagger = swagger.basePath("/api/apollo");
          swagger = swagger.scheme(Scheme.HTTP);

          try {
            ObjectWriter ow = Yaml.pretty();
            result.append(ow.writeValueAsString(swagger));
          } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }

        }
      }

    }

    return result.toString();
  }

  /**
   * A new Swagger model and reader config are created per call, so separate requests and
   * per-service iterations share no scan state.
   */
  private Swagger getSwagger(Set<Class<?>> classes) {
    Swagger swagger = null;

    // Scan the passed in set of resources and get an object representing the Swagger specification
    DefaultReaderConfig config = new DefaultReaderConfig();
    // Scanning all resources makes the swagger-jaxrs Reader include JAX-RS classes even when they
    // lack Swagger's @Api annotation.
    config.setScanAllResources(true);
    swagger = new Reader(new Swagger(), config).read(classes);

    return swagger;
  }
}
