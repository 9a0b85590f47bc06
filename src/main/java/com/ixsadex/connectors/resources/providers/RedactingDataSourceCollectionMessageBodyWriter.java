/*
 * JAX-RS provider that writes collections of DataSource as JSON, giving the generic redacting
 * collection writer the DataSource redactor, the element class and the injected ObjectMapper.
 */
package com.ixsadex.connectors.resources.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.providers.RedactingCollectionMessageBodyWriter;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingDataSourceCollectionMessageBodyWriter extends RedactingCollectionMessageBodyWriter<DataSource> {

  @Inject
  protected RedactingDataSourceCollectionMessageBodyWriter(DataSourceMessageBodyRedactor redactor, ObjectMapper mapper) {
    super(redactor, DataSource.class, mapper);
  }
}
