/*
 * Defines the JDBC data source type. Its schema comes from JdbcConfig, and a suggestion builds a
 * data source from a pasted URL. validate runs the base checks, the JDBC property checks, a URL
 * check and, unless verify_access is false, a test import using drivers from the blob store.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.dih.config.JdbcConfig;
import com.ixsadex.connectors.dih.driver.BlobStoreDriverSource;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Data Source Type for connectors using Solr's DataImportHandler
 */
public class JDBCType extends DataSourceType {

  private final BlobClientResource blobStore;
  private final ConnectorManagerController connectorManagerController;

  @Inject
  public JDBCType(
          final ConnectorManagerController connectorManagerController,
          final BlobClientResource blobStore)
  {
    super("Database",
            "Connector for any JDBC database. This connector requires a JDBC driver to be loaded before creating the datasource.",
            "JDBC");

    this.connectorManagerController = connectorManagerController;
    this.blobStore = blobStore;
  }

  protected void addConnectorSpecificSchema() {
    // Schema is defined by JdbcConfig
  }

  /**
   * {@inheritDoc}
   */
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // The input becomes the url property of a new "lucid.jdbc" data source built on the JdbcConfig
    // schema.
    DataSource dataSource = new DataSource(dataSourceType, "lucid.jdbc", getSchema());
    dataSource.setProperty("url", input);
    return dataSource;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);

    // Base errors return at once, so the JDBC checks run only on a data source that passes them.
    if (!errors.isEmpty()) {
      return errors;
    }

    Map<String, Object> properties = ds.getProperties();
    // These errors do not stop the URL check, but because the list is then non-empty they block
    // the access test.
    errors.addAll(JDBCDataSourceValidator.validate(properties));

    final String url = ds.getString("url", "").trim();
    final String charEncoding = "UTF-8";
    try {
      final String[] urlParts = url.split(":");
      if (!urlParts[0].equals("jdbc")) {
        throw new URISyntaxException(url, "Invalid url schema type -'" + urlParts[0] + "' must start with 'jdbc'");
      }

      // The URI is parsed from the URL-encoded string; a parse or encoding failure returns at once
      // with one error on properties.url.
      new URI(URLEncoder.encode(url, charEncoding));
    } catch (URISyntaxException e) {
      errors.add(new ValidationError("properties.url", url, "Invalid URL: " + url, e));
      return errors;
    } catch (UnsupportedEncodingException e) {
      errors.add(new ValidationError("properties.url", url, "URL Validator Unsupported Encoding : " + charEncoding, e));
      return errors;
    }
    // The trimmed url replaces the stored one.
    ds.setProperty("url", url);

    // skip the access test when verify_access is set to false
    if ((ds.getProperty("verify_access") != null)
        && (!StringUtils.getBoolean(ds.getProperty("verify_access")))) {
      return errors;
    }
    if (errors.isEmpty()) {
      final BlobStoreDriverSource driverSource = new BlobStoreDriverSource(blobStore);
      errors.addAll(JDBCDataSourceValidator.testImport(
              connectorManagerController,
              driverSource,
              properties));
    }

    return errors;
  }

  /**
   * {@inheritDoc}
   */
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(JdbcConfig.class);
  }

  /**
   * {@inheritDoc}
   */
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.JDBC.test(input);
  }
}
