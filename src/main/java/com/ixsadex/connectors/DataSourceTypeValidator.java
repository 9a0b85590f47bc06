package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.utils.FieldMappingUtil;
import com.ixsadex.utils.RandomId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates DataSource objects against the registered DataSourceTypes.
 */
public class DataSourceTypeValidator {

  private static final Logger LOG = LoggerFactory.getLogger(DataSourceTypeValidator.class);

  /**
   * validate looks up the lower-cased type while getType uses the name as given, so types should
   * be registered in lower case.
   */
  protected final Map<String, DataSourceType> types = new HashMap<>();

  /**
   * Registering an existing name replaces the earlier type.
   */
  public void registerDataSourceType(String name, DataSourceType type) {
    this.types.put(name, type);
  }

  /**
   * Returns the live map, so changes by callers affect validation.
   */
  public Map<String, DataSourceType> getDataSourceTypes() {
    return this.types;
  }

  public DataSourceType getType(String type) {
    if (type == null) {
      return null;
    }

    return types.get(type);
  }

  /**
   * Validates a DataSource against its type.
   * @param ds DataSource config doc
   * @return validated DataSource
   * @throws DataSourceValidationException
   */
  public DataSource validate(DataSource ds) throws DataSourceValidationException {
    // work on a copy so the caller's DataSource is left unchanged
    ds = new DataSource(ds);

    String dsType = ds.getType();
    String id = ds.getId();

    DataSourceType conf = null;

    if (dsType != null) {
      // TODO: check user's permission on type

      // get ds conf and setup ds
      conf = this.types.get(dsType.toLowerCase());
      if (conf == null) {
        throw new DataSourceValidationException("Unsupported data source type.",
            new ValidationError("type", dsType, "value.not.allowed"));
      }
      // A missing id is filled with a random one.
      if (id != null) {
        ds.setId(id);
      } else if (ds.getId() == null) {
        ds.setId(RandomId.create());
      }
      if (dsType != null) {
        ds.setType(dsType);
      }

    } else {
      throw new DataSourceValidationException("Missing data source type.",
          new ValidationError("type", null, "value.required"));
    }

    // set readonly values to null.
    // TODO: make this recursive.
    ObjectType props = (ObjectType)conf.getSchema().getProperties().get("properties");
    // Only top-level properties are checked; client values for readonly properties are discarded.
    for (Map.Entry<String, AnyType> e : props.getProperties().entrySet()) {
      if (e.getValue().getHints() != null && e.getValue().getHints().contains("readonly")) {
        ds.setProperty(e.getKey(), null);
      }
    }

    // store the initial field mapping as a property, falling back to the type's default
    FieldMappingConfig fm = ds.getInitialFieldMapping();
    // An explicit mapping wins, then the type's default. With neither, no "initial_mapping" is
    // stored.
    if (fm == null) {
      fm = conf.getInitialFieldMapping();
      if (fm != null) {
        ds.setProperty("initial_mapping", FieldMappingUtil.toMap(fm));
      }
    } else {
      ds.setProperty("initial_mapping", FieldMappingUtil.toMap(fm));
    }

    // All errors are reported together, and cast runs only on a DataSource that passed validation.
    List<ValidationError> err = conf.validate(ds);
    if (!err.isEmpty()) {
      throw new DataSourceValidationException("Validation errors", err);
    }

    conf.cast(ds);

    return ds;
  }
}
