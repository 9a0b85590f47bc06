/*
 * Lookup rule that adds two lists of named entity types to the base rule, one whose definitions
 * are model file references and one whose definitions are plain strings, plus a case sensitivity
 * flag. The constructor replaces nulls, then builds a map for each list from entity name to every
 * definition given under that name. These maps are kept out of JSON and exposed as public fields.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupExtractionRule extends ExtractionRule {

  @SchemaProperty(title = "Entity Types", required = true)
  @ArrayProperty(minItems = 1)
  private final List<ModelBasedEntityType> entityTypes;

  @SchemaProperty(title = "Additional Entities")
  private final List<ListBasedEntityType> additionalEntities;

  @SchemaProperty(title = "Case Sensitive", defaultValue = "false")
  private final Boolean caseSensitive;

  /**
   * Built once by the constructor from entityTypes through mapify.
   */
  @JsonIgnore
  public final Map<String, List<String>> entityTypeMap;

  /**
   * Same shape as entityTypeMap, built from additionalEntities.
   */
  @JsonIgnore
  public final Map<String, List<String>> additionalEntityMap;

  @JsonCreator
  public LookupExtractionRule(
      @JsonProperty("source") List<String> source,
      @JsonProperty("target") String target,
      @JsonProperty("writeMode") ExtractionRule.WriteMode writeMode,
      @JsonProperty("entityTypes") List<ModelBasedEntityType> entityTypes,
      @JsonProperty("additionalEntities") List<ListBasedEntityType> additionalEntities,
      @JsonProperty("caseSensitive") Boolean caseSensitive) throws IOException, RESTValidationError {
    // super compiles the source patterns first, so an invalid source regex throws before any
    // entity list is examined.
    super(source, target, writeMode);
    if(entityTypes != null) {
      this.entityTypes = Collections.unmodifiableList(entityTypes);
    } else {
      this.entityTypes = Collections.emptyList();
    }
    if(additionalEntities != null) {
      this.additionalEntities = Collections.unmodifiableList(additionalEntities);
    } else {
      this.additionalEntities = Collections.emptyList();
    }
    // A missing flag becomes false, so isCaseSensitive never returns null after construction.
    if(caseSensitive != null) {
      this.caseSensitive = caseSensitive;
    } else {
      this.caseSensitive = false;
    }
    // Must follow the null checks above, because mapify calls size() on its argument and the
    // empty-list substitutes keep it from seeing null.
    this.entityTypeMap = mapify(this.entityTypes);
    this.additionalEntityMap = mapify(this.additionalEntities);
  }

  @JsonProperty("caseSensitive")
  public Boolean isCaseSensitive() {
    return caseSensitive;
  }

  @JsonProperty("entityTypes")
  public List<ModelBasedEntityType> getEntityTypes() {
    return entityTypes;
  }

  @JsonProperty("additionalEntities")
  public List<ListBasedEntityType> getAdditionalEntities() {
    return additionalEntities;
  }

  /**
   * Groups definitions by entity name and merges lists that share a name in list order. For
   * example, two entries named "person" with ["a.bin"] and ["b.bin"] give person -> ["a.bin",
   * "b.bin"]. An empty input gives an empty map.
   */
  private Map<String, List<String>> mapify(List<? extends NamedEntityType> entities) {
    Map<String, List<String>> map = new HashMap<>(entities.size());
    for(NamedEntityType entity : entities) {
      List<String> res = map.get(entity.name);
      if(res == null) {
        res = new ArrayList<>();
        map.put(entity.name, res);
      }
      // Private fields of the nested subclasses are readable here because they share the enclosing
      // class. An entity of any other subclass still gets a key, with no definitions added.
      if(entity instanceof ModelBasedEntityType) {
        res.addAll(((ModelBasedEntityType)entity).entityDefinitions);
      } else if(entity instanceof ListBasedEntityType) {
        res.addAll(((ListBasedEntityType)entity).entityDefinitions);
      }
    }
    return map;
  }

  /**
   * Name holder shared by both entity kinds; mapify keys its maps on this name.
   */
  public static abstract class NamedEntityType {
    @SchemaProperty(title = "Entity Name", required = true)
    private final String name;

    public NamedEntityType(String name) {
      this.name = name;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }
  }

  /**
   * Entity type whose definitions are model blob references, per its schema annotations; the list
   * is stored as given, not copied.
   */
  public static class ModelBasedEntityType extends NamedEntityType {

    @SchemaProperty(title = "Entity Definitions (Model files)", required = true)
    @ArrayProperty(minItems = 1)
    @StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final List<String> entityDefinitions;

    @JsonCreator
    public ModelBasedEntityType(@JsonProperty("name") String name, @JsonProperty("entityDefinitions") List<String> entityDefinitions) {
      super(name);
      this.entityDefinitions = entityDefinitions;
    }

    @JsonProperty("entityDefinitions")
    public List<String> getDefinitions() {
      return entityDefinitions;
    }
  }

  /**
   * Entity type whose definitions are literal strings from the config, stored as given and not
   * copied.
   */
  public static class ListBasedEntityType extends NamedEntityType {

    @SchemaProperty(title = "Entity Definitions (List of entities)", required = true)
    @ArrayProperty(minItems = 1)
    private final List<String> entityDefinitions;

    @JsonCreator
    public ListBasedEntityType(@JsonProperty("name") String name, @JsonProperty("entityDefinitions") List<String> entityDefinitions) {
      super(name);
      this.entityDefinitions = entityDefinitions;
    }

    @JsonProperty("entityDefinitions")
    public List<String> getDefinitions() {
      return entityDefinitions;
    }
  }

  /**
   * Compares only the fields declared in this class and the two derived maps. Source, target and
   * writeMode from ExtractionRule take no part.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LookupExtractionRule that = (LookupExtractionRule) o;

    if (!entityTypes.equals(that.entityTypes)) return false;
    if (!additionalEntities.equals(that.additionalEntities)) return false;
    if (caseSensitive != null ? !caseSensitive.equals(that.caseSensitive) : that.caseSensitive != null) return false;
    if (!entityTypeMap.equals(that.entityTypeMap)) return false;
    return additionalEntityMap.equals(that.additionalEntityMap);
  }

  /**
   * Combines the same five values that equals compares, with the usual 31 multiplier, so equal
   * rules hash alike.
   */
  @Override
  public int hashCode() {
    int result = entityTypes.hashCode();
    result = 31 * result + additionalEntities.hashCode();
    result = 31 * result + (caseSensitive != null ? caseSensitive.hashCode() : 0);
    result = 31 * result + entityTypeMap.hashCode();
    result = 31 * result + additionalEntityMap.hashCode();
    return result;
  }
}
