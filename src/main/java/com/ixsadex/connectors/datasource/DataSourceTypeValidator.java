/*
 * Holds the registry of data source types by name and validates data sources against it. validate
 * works on a copy: it checks the type exists, fills in an id, clears properties the type's schema
 * marks readonly and records the initial field mapping. When access verification is requested, it
 * then runs the type's schema validation and cast on the copy before returning it.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.utils.FieldMappingUtil;
import com.ixsadex.connectors.utils.RandomId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceTypeValidator {
  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(DataSourceTypeValidator.class);
  /**
   * Keyed by the name given at registration; a repeated name replaces the earlier type.
   */
  protected final Map<String, DataSourceType> types = new HashMap<>();

  public void registerDataSourceType(String name, DataSourceType type) {
    types.put(name, type);
  }

  public Map<String, DataSourceType> getDataSourceTypes() {
    // Returns the live map, so changes made through it change the registry.
    return types;
  }

  public DataSourceType getType(String type) {
    if (type == null) return null;
    return types.get(type);
  }

  // stores the data source's initial field mapping, or the type's default, as the "initial_mapping" property
  public static void setInitialFieldMapping(DataSource dataSource, DataSourceType type) {
    // The type's default is consulted only when the data source has no mapping of its own; if both
    // are null the property is left unset.
    FieldMappingConfig fieldMapping = Optional.ofNullable(dataSource.getInitialFieldMapping()).orElseGet(()->type.getInitialFieldMapping());
    if (fieldMapping != null) {
      // Converting the mappings to a map for the initial mapping property
      dataSource.setProperty("initial_mapping", FieldMappingUtil.toMap(fieldMapping));
    }

  }

  public DataSource validate(DataSource ds, boolean verifyAccess) throws DatasourceValidationException {
    DataSource dsCopy = new DataSource(ds);
    Optional<String> dsType = Optional.ofNullable(dsCopy.getType());
    Optional<String> id = Optional.ofNullable(dsCopy.getId());
    if (dsType.isPresent()) {
      // The type name is lowercased before lookup, e.g. "S3" looks up "s3", so types must be
      // registered under lowercase names to be found here, while getType matches exactly.
      DataSourceType conf = types.get(dsType.map(t-> t.toLowerCase()).get());

      if (conf == null) {
        throw new DatasourceValidationException("Unsupported data source type.", new ValidationError("type", dsType.get(), "value.not.allowed"));
      }

      //if no id, then assign a random one
      if (id.isPresent()) {
        dsCopy.setId(id.get());
      } else {
        dsCopy.setId(RandomId.create());
      }
      // The copy keeps the type text as given, not the lowercased form used for the lookup.
      dsCopy.setType(dsType.get());

      //remove readonly props
      ObjectType props = (ObjectType)conf.getSchema().getProperties().get("properties");
      // Each property whose schema hints include "readonly" is set to null, so client-supplied
      // values for it never survive validation.
      props.getProperties().entrySet().forEach(e-> {
        Optional<Set<String>> hints =  Optional.ofNullable(e.getValue().getHints());
        if (hints.isPresent() && hints.get().contains("readonly")){
          //set to null to remove from copy
          dsCopy.setProperty(e.getKey(),null);
        }
      });
      setInitialFieldMapping(dsCopy, conf);

      // Without access verification the copy is returned before schema validation and cast, so it
      // may still hold invalid properties.
      if (!verifyAccess) return dsCopy;

      List<ValidationError> err = conf.validate(dsCopy);
      if (!err.isEmpty()) {
        // All schema errors are reported together in one exception rather than stopping at the
        // first.
        throw new DatasourceValidationException("Validation errors", err);
      }
      conf.cast(dsCopy);

    } else {
      throw new DatasourceValidationException("Missing data source type.", new ValidationError("type", null, "value.required"));
    }
    return dsCopy;
  }
}
