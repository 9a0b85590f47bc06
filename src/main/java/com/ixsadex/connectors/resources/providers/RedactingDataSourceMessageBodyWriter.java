/*
 * JAX-RS provider that writes a single DataSource as JSON, handing the DataSource redactor, the
 * entity class and the injected ObjectMapper to the generic redacting writer.
 */
package com.ixsadex.connectors.resources.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.providers.RedactingMessageBodyWriter;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingDataSourceMessageBodyWriter extends RedactingMessageBodyWriter<DataSource> {

  @Inject
  protected RedactingDataSourceMessageBodyWriter(DataSourceMessageBodyRedactor redactor, ObjectMapper mapper) {
    super(redactor, DataSource.class, mapper);
  }

}
