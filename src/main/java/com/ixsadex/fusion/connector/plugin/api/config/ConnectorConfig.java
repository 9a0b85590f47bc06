/*
 * Declares the schema-annotated shape of a connector configuration. It holds core identifiers,
 * pipeline and parser IDs, timestamps and a diagnostic flag. It also holds a plugin-specific
 * properties object of type T and the shared core settings. Default methods derive
 * security-trimming state from the plugin properties, and schematize rebuilds a config against a
 * given schema from its raw data.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.HashMap;
import java.util.Map;

public interface ConnectorConfig<T extends ConnectorPluginProperties> extends Model {

  // ConnectorConfig core plugin metadata
  @StringSchema
  @Property(title = "Type", description = "A type ID for this connector.", hints = {"readonly", "hidden"})
  String type();


  /**
   * The pattern allows only ASCII letters, digits, underscore and hyphen, with at least one
   * character; for example "my-config_1" passes and "my config" fails on the space.
   */
  @StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
  @Property(title = "Configuration ID", description = "A unique identifier for this Configuration.", required = true, order = -100)
  String id();

  @StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
  @Property(title = "Collection ID", description = "The associated content Collection.", hints = {"readonly", "hidden"})
  String collectionId();

  @StringSchema(minLength = 1, pattern = "^[a-zA-Z0-9_-]+$")
  @Property(title = "Pipeline ID", description = "Name of the IndexPipeline used for processing output.", required = true, order = -90)
  String pipelineId();

  @StringSchema(pattern = "^[a-zA-Z0-9_-]+$")
  @Property(title = "Parser ID", description = "The Parser to use in the associated IndexPipeline.", order = -80)
  String parserId();

  @StringSchema(maxLength = 125)
  @Property(title = "Description", description = "Optional description", order = -70, hints = "lengthy")
  String description();

  @StringSchema
  @Property(title = "Date Created", description = "The date at which this Configuration was created.", hints = {"readonly", "hidden"})
  String created();

  @StringSchema
  @Property(title = "Date Modified", description = "The date at which this Configuration was last modified.", hints = {"readonly", "hidden"})
  String modified();

  @BooleanSchema
  @Property(title = "Diagnostic Logging", description = "Enable diagnostic logging; disabled by default")
  Boolean diagnosticLogging();


  // ConnectorPlugin parameterized properties
  @Property(title = "Plugin Configuration", description = "Plugin specific properties.", required = true, order = 2147483646)
  T properties();

  /**
   * Order 2147483647 is Integer.MAX_VALUE, one above the plugin properties, so these two groups
   * carry the largest order values in the interface.
   */
  @Property(title = "Core Properties", description = "Common behavior and performance settings.", required = false, hints = {"advanced"}, order = 2147483647)
  CoreConfig coreProperties();

  /**
   * Returns false when properties() is null, since instanceof is false for null.
   */
  default boolean supportsSecurityTrimming() {
    return properties() instanceof SecurityTrimmingConfig;
  }

  /**
   * The && short-circuit guards the cast, so configs without SecurityTrimmingConfig return false
   * instead of throwing ClassCastException; a null enableSecurityTrimming value would throw when
   * unboxed.
   */
  default boolean securityTrimmingIsEnabled() {
    return supportsSecurityTrimming()
        && ((SecurityTrimmingConfig) properties()).securityTrimmingProperties().enableSecurityTrimming();
  }

  default ConnectorConfig schematize(ObjectType schema) {
    return schematize(schema, _data());
  }

  /**
   * The data map is copied into a new HashMap first, so ModelGenerator never receives the caller's
   * map itself; a null map throws NullPointerException in the HashMap constructor.
   */
  static ConnectorConfig schematize(ObjectType schema, Map<String, Object> _data) {
    return ModelGenerator.generate(ConnectorConfig.class, schema, new HashMap<>(_data));
  }
}
