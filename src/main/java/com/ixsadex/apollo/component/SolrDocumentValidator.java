package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * Checks documents bound for Solr against the collection's schema. A field name may hold letters,
 * digits, "_", "." and "-"; any other character is unsafe. Values of date, number and boolean
 * fields are converted to what Solr takes; a value that does not convert is dropped and reported.
 */
public class SolrDocumentValidator {

  public static final Pattern UNSAFE_PATTERN = Pattern.compile("[^\\w.\\-]");
  private static final Pattern TYPED = Pattern.compile("^[pt]?(int|long|float|double|date|boolean)s?$");
  private static final Pattern INTEGRAL = Pattern.compile("[-+]?\\d+");

  private final SolrSchemaLoader schemaLoader;

  @Inject
  public SolrDocumentValidator(SolrSchemaLoader schemaLoader) {
    this.schemaLoader = schemaLoader;
  }

  /**
   * Reports each field whose name holds unsafe characters to errors (when not null) and, with
   * rename, moves its values to the name with those characters replaced by "_".
   */
  public static void fixUnsafeFieldNames(SolrInputDocument doc, List<ValidationError> errors, boolean rename) {
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      String safe = UNSAFE_PATTERN.matcher(name).replaceAll("_");
      if (safe.equals(name)) {
        continue;
      }
      if (errors != null) {
        errors.add(new ValidationError(name, null, "unsafe field name" + (rename ? ", renamed to " + safe : "")));
      }
      if (rename) {
        SolrInputField field = doc.removeField(name);
        doc.addField(safe, field.getValue());
      }
    }
  }

  /**
   * Fits the document to the collection's schema and returns what had to change. A field the schema
   * does not know is kept in a schemaless collection; otherwise the unmapped rule decides (move or
   * copy to its target, keep, or delete) and without one the field is dropped. With partialUpdate,
   * values may be atomic updates ({"set": value}) whose inner values are converted.
   */
  public List<ValidationError> validateDocument(String collection, SolrInputDocument doc, DateUtils dateUtils,
                                                boolean fixUnsafeNames, boolean partialUpdate, FieldMappingRule unmapped) {
    List<ValidationError> errors = new ArrayList<>();
    if (fixUnsafeNames) {
      fixUnsafeFieldNames(doc, errors, true);
    }
    Optional<SolrSchemaLoader.SolrSchema> schema = schemaLoader.getSchemaForCollection(collection);
    if (!schema.isPresent()) {
      return errors;
    }
    DateUtils dates = dateUtils != null ? dateUtils : DateUtils.getDefault();
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      SolrField field = findField(schema.get(), name);
      if (field == null) {
        if (!schema.get().isSchemaless) {
          applyUnmapped(doc, name, unmapped, errors);
        }
        continue;
      }
      Matcher typed = TYPED.matcher(String.valueOf(field.type));
      List<Object> values = new ArrayList<>();
      for (Object value : valuesOf(doc.getFieldValues(name))) {
        Object converted = value;
        if (typed.matches()) {
          converted = partialUpdate && value instanceof Map ? convertUpdate((Map<?, ?>) value, typed.group(1), dates)
              : convert(value, typed.group(1), dates);
        }
        if (converted == null) {
          errors.add(new ValidationError(name, value, "not a valid " + field.type + " value, dropped"));
        } else {
          values.add(converted);
        }
      }
      if (Boolean.FALSE.equals(field.multiValued) && values.size() > 1) {
        errors.add(new ValidationError(name, values, "several values for a single-valued field, the first is kept"));
        values = values.subList(0, 1);
      }
      doc.removeField(name);
      if (!values.isEmpty()) {
        doc.setField(name, values.size() == 1 ? values.get(0) : values);
      }
    }
    return errors;
  }

  private static SolrField findField(SolrSchemaLoader.SolrSchema schema, String name) {
    SolrField field = schema.fields.get(name);
    if (field == null) {
      for (SolrSchemaLoader.SolrDynField dynField : schema.dynFields) {
        if (dynField.matches(name)) {
          return dynField;
        }
      }
    }
    return field;
  }

  private static void applyUnmapped(SolrInputDocument doc, String name, FieldMappingRule unmapped, List<ValidationError> errors) {
    FieldMappingRule.Operation op = unmapped != null ? unmapped.getOperation() : FieldMappingRule.Operation.DELETE;
    if (op == FieldMappingRule.Operation.KEEP) {
      return;
    }
    boolean toTarget = (op == FieldMappingRule.Operation.MOVE || op == FieldMappingRule.Operation.COPY)
        && unmapped.getTarget() != null;
    if (toTarget) {
      doc.addField(unmapped.getTarget(), doc.getFieldValues(name));
    }
    if (op != FieldMappingRule.Operation.COPY || !toTarget) {
      doc.removeField(name);
    }
    errors.add(new ValidationError(name, null, "not in the schema, " + (toTarget ? op + " to " + unmapped.getTarget() : "dropped")));
  }

  private static Collection<?> valuesOf(Collection<?> values) {
    return values == null ? Collections.emptyList() : values;
  }

  private static Map<Object, Object> convertUpdate(Map<?, ?> update, String kind, DateUtils dates) {
    Map<Object, Object> converted = new LinkedHashMap<>();
    for (Map.Entry<?, ?> op : update.entrySet()) {
      if (op.getValue() instanceof Collection) {
        List<Object> values = new ArrayList<>();
        for (Object value : (Collection<?>) op.getValue()) {
          values.add(convert(value, kind, dates));
        }
        if (values.contains(null)) {
          return null;
        }
        converted.put(op.getKey(), values);
      } else {
        Object value = op.getValue() == null ? null : convert(op.getValue(), kind, dates);
        if (op.getValue() != null && value == null) {
          return null;
        }
        converted.put(op.getKey(), value);
      }
    }
    return converted;
  }

  /** The value as the kind of field takes it, or null when it does not convert. */
  private static Object convert(Object value, String kind, DateUtils dates) {
    String text = String.valueOf(value).trim();
    try {
      switch (kind) {
        case "int":
          return value instanceof Integer ? value : Integer.valueOf(Math.toIntExact((long) Double.parseDouble(text)));
        case "long":
          return value instanceof Long ? value : INTEGRAL.matcher(text).matches() ? Long.valueOf(text)
              : Long.valueOf((long) Double.parseDouble(text));
        case "float":
        case "double":
          return value instanceof Number ? value : Double.valueOf(text);
        case "boolean":
          return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? Boolean.valueOf(text) : null;
        default:
          return value instanceof java.util.Date ? value : DateUtils.solrFormat(dates.parse(value));
      }
    } catch (Exception e) {
      return null;
    }
  }
}
