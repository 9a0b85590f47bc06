/*
 * Builds a Swagger resource whose JAX-RS application registers only the link and licence
 * resources, and checks that the generated JSON lists their paths and the API title.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.junit.Test;

/**
 * The Swagger description of the API lists the operations of its registered resources.
 */
public class SwaggerResourceTest {

  @Test
  public void describesTheResourcesOfTheApplication() throws Throwable {
    ConfigurationComponent config = new ConfigurationComponent(null, new MetricRegistry());
    SwaggerResource resource = new SwaggerResource(null, new DefaultServiceInstanceFactory(config), config);
    // The application field is set directly, so the description covers only these two resource
    // classes.
    resource.application = new Application() {
      @Override
      public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<>();
        classes.add(LinkResource.class);
        classes.add(LicenseResource.class);
        return classes;
      }
    };

    String json = resource.allJson();
    // The quotes around the path make the check match the JSON key "/links" rather than a longer
    // path that contains it.
    assertTrue(json, json.contains("\"/links\""));
    assertTrue(json, json.contains("\"/license/check\""));
    assertTrue(json, json.contains("Fusion REST API"));
  }
}
