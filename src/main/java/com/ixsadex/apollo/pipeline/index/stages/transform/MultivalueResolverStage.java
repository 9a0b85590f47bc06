/*
 * Collapses each field that holds two or more values into one value chosen by a configured
 * strategy. Per field, the strategy comes from the field-name list when that list is non-empty.
 * Otherwise it comes from the type list, keyed by the Java type of the field's last value; a
 * missing entry means DEFAULT, which leaves the field alone. A resolved non-null value is set on
 * the field and the field_multi_valued hint is removed, while a null result leaves the field
 * unchanged. Min and max work on numbers converted to the last value's type, and concatenation
 * returns a space-separated string.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.MultivalueResolverConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

@AutoDiscover(type = "multivalue-resolver")
public class MultivalueResolverStage extends SimpleIndexStage<MultivalueResolverConfig> {
  
  @Inject
  public MultivalueResolverStage(@Assisted StageAssistFactoryParams factoryParams) {
    super(factoryParams);
  }
  
  @Override
  public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
    Set<String> fields = doc.getFieldNames();
    for (String field : fields) {
      List<Object> values = doc.getFieldValues(field);

      // Fields with zero or one value are skipped. This also guarantees the pickers below see at
      // least two values, so index 0 and size - 1 are valid.
      if (values == null || values.size() == 0 || values.size() == 1) {
        // we only care about multi-valued fields
        continue;
      }
  
      // resolver strategy map (field -> mr.strategy)
      Map<String, MultivalueResolverConfig.ResolverStrategy> fieldStrategies = mapify(getConfiguration().getFieldStrategy());
  
      // resolver strategy map (type -> mr.strategy)
      Map<String, MultivalueResolverConfig.ResolverStrategy> typeStrategies = mapify(getConfiguration().getTypeStrategy());
      
      // see which strategy applies per field
      MultivalueResolverConfig.ResolverStrategy strategy = null;
      // A non-empty field list disables type strategies for every field, including fields it does
      // not name. With field list [title: PICK_FIRST] and type list [integer: PICK_MAX], an
      // integer field named count gets no strategy and stays as it is.
      if (!fieldStrategies.isEmpty()) {
        strategy = fieldStrategies.get(field);
      } else if (!typeStrategies.isEmpty()) {
        strategy = getTypeStrategy(values, typeStrategies);
      }
      
      if (strategy == null) {
        strategy = MultivalueResolverConfig.ResolverStrategy.DEFAULT;
      }
  
      Object object = null;
      switch (strategy) {
        case PICK_FIRST:
          object = pickFirst(values);
          break;
        case PICK_LAST:
          object = pickLast(values);
          break;
        case PICK_BY_CREATOR:
          // This strategy needs the PipelineField objects rather than bare values, because it
          // reads each value's creator metadata.
          List<PipelineField> pFields = doc.getFields(field);
          object = pickByCreator(field, pFields, getConfiguration().getCreatorStrategy());
          break;
        case CONCATENATE_UNIQUE:
          object = concatenateUnique(values);
          break;
        case PICK_MIN:
          object = pickMin(values);
          break;
        case PICK_MAX:
          object = pickMax(values);
          break;
        case DEFAULT:
          // continue moves straight to the next field, skipping the setField step below.
          continue;
      }
      // everything that doesn't match a defined strategy should stay untouched
      if (object != null) {
        doc.setField(field, object);
        // The hint is removed only when a value was set, so a field left multi-valued keeps it.
        doc.removeHint(field, "field_multi_valued");
      }
    }
    
    return doc;
  }
  
  /**
   * A null or empty list gives an empty map. A field name listed twice keeps the later strategy,
   * since each put overwrites the earlier one.
   */
  private Map<String, MultivalueResolverConfig.ResolverStrategy> mapify(List<MultivalueResolverConfig.FieldAndResolverStrategy> strategyList) {
    if (strategyList == null || strategyList.isEmpty()) {
      return Collections.emptyMap();
    }
  
    Map<String, MultivalueResolverConfig.ResolverStrategy> map = new HashMap<>();
    for (MultivalueResolverConfig.FieldAndResolverStrategy fieldAndResolverStrategy : strategyList) {
      map.put(fieldAndResolverStrategy.getFieldName(), fieldAndResolverStrategy.getResolverStrategy());
    }
    return map;
  }
  
  private Object pickFirst(List<Object> values) {
    return values.get(0);
  }
  private Object pickLast(List<Object> values) {
    return values.get(values.size() - 1);
  }
  /**
   * Scans all fields and keeps the last one whose creator metadata matches the creator configured
   * for this field name. Fields with null or empty metadata never match, even when no creator is
   * configured. Example: values a {creator: x}, b {creator: y} and c {creator: x} with creator x
   * give c.
   */
  private Object pickByCreator(String fieldName, List<PipelineField> fields, List<MultivalueResolverConfig.FieldAndCreator> creatorStrategy) {
    if (creatorStrategy == null) {
      // TODO misconfigured pipeline? What should we do here?
      return null;
    }
    Object result = null;
    // A null creator here means the field is not in the creator list, and then only a value whose
    // metadata has no creator key is picked.
    String creator = getCreator(fieldName, creatorStrategy);
    for (PipelineField pf : fields) {
      if (pf == null) {
        continue;
      }
      Map<String, String> metadata = pf.getMetadata();
      if (metadata == null || metadata.size() == 0) {
        continue;
      }
      String createdBy = metadata.get("creator");
      if (creator == null) {
        if (createdBy == null) {
          // no creator configured: take a value that has no creator either
          result = pf.getValue();
        }
      } else if (creator.equals(createdBy)) {
        result = pf.getValue();
      }
    }
    return result;
  }
  
  private String getCreator(String fieldName, List<MultivalueResolverConfig.FieldAndCreator> fieldAndCreators) {
    for (MultivalueResolverConfig.FieldAndCreator fieldAndCreator : fieldAndCreators) {
      if (fieldAndCreator.getFieldName().equals(fieldName)) {
        return fieldAndCreator.getCreatorName();
      }
    }
    // misconfigured pipeline?
    return null;
  }
  
  /**
   * Values are compared by their String.valueOf form in first-seen order, so 1 and "1" count as
   * one value. Example: ["a", 1, "a", null, "b"] gives "a 1 b". A list of only nulls gives an
   * empty string, which is non-null and so is set on the field.
   */
  private Object concatenateUnique(List<Object> values) {
    String space = " ";
    // this strategy can't know which type of object to return
    Set<String> uniques = new HashSet<>();
    StringBuilder sb = new StringBuilder();
    for (Object object : values) {
      if (object == null) {
        continue;
      }
      String string = String.valueOf(object);
      if (!uniques.contains(string)) {
        uniques.add(string);
        // The space goes before every unique value except the first, checked after the add, so
        // there is no leading or trailing space.
        if (uniques.size() != 1) {
          sb.append(space);
        }
        sb.append(string);
      }
    }
    return sb.toString();
  }
  
  /**
   * The numeric type is taken from the last value, and every numeric value is converted to that
   * type. Nulls and non-numeric values are skipped.
   * Non-numeric values give null, so the field is left unchanged.
   */
  private Object pickMin(List<Object> values) {
    // Example: [3L, 2.5, 7] ends in an Integer, so getMinInt converts 3L to 3 and 2.5 to 2 and
    // returns 2. Other last-value types, such as String, Short or BigDecimal, leave the result
    // null.
    Object last = values.get(values.size() - 1);
    Object result = null;
    if (last instanceof Integer) {
      result = getMinInt(values);
    } else if (last instanceof Long) {
      result = getMinLong(values);
    } else if (last instanceof Float) {
      result = getMinFloat(values);
    } else if (last instanceof Double) {
      result = getMinDouble(values);
    }
    return result;
  }
  
  /**
   * Mirrors pickMin but takes the maximum. Example: [2.9, 1] ends in an Integer, so 2.9 becomes 2
   * and the result is 2, not 2.9.
   */
  private Object pickMax(List<Object> values) {
    Object last = values.get(values.size() - 1);
    Object result = null;
    if (last instanceof Integer) {
      result = getMaxInt(values);
    } else if (last instanceof Long) {
      result = getMaxLong(values);
    } else if (last instanceof Float) {
      result = getMaxFloat(values);
    } else if (last instanceof Double) {
      result = getMaxDouble(values);
    }
    return result;
  }
  
  /**
   * The first Number seeds the minimum, so a list with no Number returns null, and each later
   * Number replaces it only when strictly smaller; the seven helpers below follow the same
   * pattern.
   */
  private Integer getMinInt(List<Object> values) {
    Integer min = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      // intValue narrows larger types: 3000000000L becomes -1294967296, and 7.9 becomes 7.
      Integer intValue = ((Number) value).intValue();
      if (min == null) {
        min = intValue;
      } else {
        if (intValue < min) {
          min = intValue;
        }
      }
    }
    return min;
  }

  private Long getMinLong(List<Object> values) {
    Long min = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      Long longValue = ((Number) value).longValue();
      if (min == null) {
        min = longValue;
      } else {
        if (longValue < min) {
          min = longValue;
        }
      }
    }
    return min;
  }

  private Float getMinFloat(List<Object> values) {
    Float min = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      // floatValue can lose precision: a Long such as 16777217 becomes 16777216.0f.
      Float floatValue = ((Number) value).floatValue();
      if (min == null) {
        min = floatValue;
      } else {
        // A NaN never replaces the minimum, since comparisons with NaN are false, but a NaN seen
        // first stays the result.
        if (floatValue < min) {
          min = floatValue;
        }
      }
    }
    return min;
  }

  private Double getMinDouble(List<Object> values) {
    Double min = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      Double doubleValue = ((Number) value).doubleValue();
      if (min == null) {
        min = doubleValue;
      } else {
        if (doubleValue < min) {
          min = doubleValue;
        }
      }
    }
    return min;
  }

  private Integer getMaxInt(List<Object> values) {
    Integer max = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      Integer intValue = ((Number) value).intValue();
      if (max == null) {
        max = intValue;
      } else {
        if (intValue > max) {
          max = intValue;
        }
      }
    }
    return max;
  }

  private Long getMaxLong(List<Object> values) {
    Long max = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      Long longValue = ((Number) value).longValue();
      if (max == null) {
        max = longValue;
      } else {
        if (longValue > max) {
          max = longValue;
        }
      }
    }
    return max;
  }

  private Float getMaxFloat(List<Object> values) {
    Float max = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      Float floatValue = ((Number) value).floatValue();
      if (max == null) {
        max = floatValue;
      } else {
        if (floatValue > max) {
          max = floatValue;
        }
      }
    }
    return max;
  }

  private Double getMaxDouble(List<Object> values) {
    Double max = null;
    for (Object value : values) {
      if (!(value instanceof Number)) continue;
      // doubleValue can round large longs: 9007199254740993L becomes 9007199254740992.0.
      Double doubleValue = ((Number) value).doubleValue();
      if (max == null) {
        max = doubleValue;
      } else {
        if (doubleValue > max) {
          max = doubleValue;
        }
      }
    }
    return max;
  }
  
  /**
   * Only the last value's Java type is checked, against the keys integer, long, float, double and
   * string. Other types keep DEFAULT, and a key absent from the map gives null, which process also
   * turns into DEFAULT. Example: ["a", 5] ends in an Integer, so the integer entry applies even
   * though the first value is a String.
   */
  private MultivalueResolverConfig.ResolverStrategy getTypeStrategy(List<Object> values, Map<String, MultivalueResolverConfig.ResolverStrategy> typeStrategy) {
    Object last = values.get(values.size() - 1);
  
    MultivalueResolverConfig.ResolverStrategy s = MultivalueResolverConfig.ResolverStrategy.DEFAULT;
    if (last instanceof Integer) {
      s = typeStrategy.get("integer");
    } else if (last instanceof Long) {
      s = typeStrategy.get("long");
    } else if (last instanceof Float) {
      s = typeStrategy.get("float");
    } else if (last instanceof Double) {
      s = typeStrategy.get("double");
    } else if (last instanceof String) {
      s = typeStrategy.get("string");
    }
  
    return s;
  }
}
