/*
 * Registers a JAX-RS writer for a single DataSource as JSON, handing
 * DataSourceMessageBodyRedactor, the DataSource class and the Jackson mapper to the shared
 * redacting writer.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingDataSourceMessageBodyWriter extends RedactingMessageBodyWriter<DataSource> {

  @Inject
  protected RedactingDataSourceMessageBodyWriter(DataSourceMessageBodyRedactor redactor, ObjectMapper mapper) {
    super(redactor, DataSource.class, mapper);
  }
}
