package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.SolrSchemaLoader;
import com.ixsadex.apollo.component.SolrSchemaLoader.SolrDynField;
import com.ixsadex.apollo.component.SolrSchemaLoader.SolrSchema;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.SolrDynamicFieldNameMappingConfig;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.solr.util.SpatialUtils;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.exception.InvalidShapeException;
import org.locationtech.spatial4j.shape.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "solr-dynamic-field-name-mapping")
public class SolrDynamicFieldNameMappingStage extends SimpleIndexStage<SolrDynamicFieldNameMappingConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(SolrDynamicFieldNameMappingStage.class);
  private final SolrSchemaLoader solrSchemaLoader;
  /**
   * Shared by all stage instances. The true-flagged instance is used only for values that
   * hasTimezoneComponent reports on.
   */
  private static DateUtils dateUtils = new DateUtils(false);
  private static DateUtils dateUtilsTimezone = new DateUtils(true);
  /**
   * Values at or above this length never get the string type and fall back to text_general.
   */
  private static final int MAX_INDEXABLE_STRING_LEN = 32766;

  /**
   * These strings are compared for equality with schema field type names, so they must match the
   * schema's type names exactly. They also serve as switch case labels, which only compiles while
   * they stay constant expressions.
   */
  private final String SOLR_TYPE_TINT = "tint";
  private final String SOLR_TYPE_INT = "int";
  private final String SOLR_TYPE_TLONG = "tlong";
  private final String SOLR_TYPE_LONG = "long";
  private final String SOLR_TYPE_TDOUBLE = "tdouble";
  private final String SOLR_TYPE_DOUBLE = "double";
  private final String SOLR_TYPE_TFLOAT = "tfloat";
  private final String SOLR_TYPE_FLOAT = "float";
  private final String SOLR_TYPE_TDATE = "tdate";
  private final String SOLR_TYPE_DATE = "date";
  private final String SOLR_TYPE_LOCATION = "location";
  private final String SOLR_TYPE_BOOLEAN = "boolean";
  private final String SOLR_TYPE_TEXT_EN = "text_en";
  private final String SOLR_TYPE_STRING = "string";
  private final String SOLR_TYPE_TEXT_GENERAL = "text_general";

  @Inject
  public SolrDynamicFieldNameMappingStage(@Assisted StageAssistFactoryParams params, SolrSchemaLoader solrSchemaLoader) {
    super(params);
    this.solrSchemaLoader = solrSchemaLoader;
  }

  @Override
  public PipelineDocument process(final PipelineDocument doc, final Context context) {
    LOG.debug("SolrDynamicFieldNameMappingStage.process entered: doc = {}, context = {}", doc, context);
    String targetCollection = context.getString("collection");
    // With no collection in the context there is no schema. Every field not already finalized then
    // gets name_not_finalized and is named by suffix templates alone.
    Optional<SolrSchemaLoader.SolrSchema> solrSchema = targetCollection != null ?
        solrSchemaLoader.getSchemaForCollection(context.getString("collection")) :
        Optional.absent();
    List<String> fieldsToExclude = getConfiguration().getFieldsToExclude();
    // Iterates a snapshot taken before any rename, so fields created by renames and copies in this
    // loop are never visited. The visiting order is unspecified.
    Set<String> names = new HashSet<>(doc.getFilteredFieldNames(PipelineDocument.ALL_RESERVED_PREFIXES));
    for (String name : names) {
      if (fieldsToExclude.contains(name)) {
        LOG.info("SolrDynamicFieldNameMappingStage.process: field {} is in the exclusion list, skipping.", name);
        continue;
      }
      // Empty fields are skipped here because the later methods read values.get(0) without a
      // guard.
      if (doc.getFieldValues(name).isEmpty()) {
        LOG.warn("SolrDynamicFieldNameMappingStage.process: field {} has no values, skipping.", name);
        continue;
      }
      // Must run before applyHintsToDocumentField, which acts only on the hints this call sets.
      checkTypesAndSolrSchemaCompliance(doc, name, solrSchema);
      applyHintsToDocumentField(doc, name, solrSchema);
    }
    LOG.debug("SolrDynamicFieldNameMappingStage.process done: doc = {}", doc);
    return doc;
  }

  /**
   * Only sets hints (name_finalized, name_not_finalized, mismatched_type) and removes stale type
   * hints. It never renames a field.
   */
  void checkTypesAndSolrSchemaCompliance(final PipelineDocument doc, final String name, final Optional<SolrSchemaLoader.SolrSchema> schema) {
    LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance entered: doc = {}, name = {}, schema = {}", doc, name, schema);

    List<Object> values = doc.getFieldValues(name);
    // Only the first value decides whether the field counts as pre-mapped.
    Object value = values.get(0);

    // if field value is Map it looks like something is pre-mapped, so don't touch it
    if (value instanceof Map) {
      doc.addHint(name, "name_finalized");
    }

    // add any hints for field/value which may have been set earlier in the pipeline
    Set<String> hints = PipelineHints.getHints(values);
    if (!hints.isEmpty()) {
      doc.addHints(name, hints);
    }

    // short-circuit and do not do anything for docs which were explicitly marked as NAME_FINALIZED
    if (doc.hasHint(name, "name_finalized")) {
      LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: field {} has NAME_FINALIZED tag set, continue.", name);
      return;
    }

    // if the field was not marked as NAME_FINALIZED earlier and the schema is empty (hence cannot
    // check against it), treat the field as "unmapped" and mark a NAME_NOT_FINALIZED tag on it.
    if (!schema.isPresent()) {
      // keep the other hints for determining the best type later
      LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: field {} has no NAME_FINALIZED tag set. The solrSchema is not present, so cannot check against the schema. Setting NAME_NOT_FINALIZED tag and continue.", name);
      doc.addHint(name, "name_not_finalized");
      return;
    }
    SolrSchema solrSchema = schema.get();
    // ... and solrSchema map is available

    // inspect the current candidate and check it against the solr schema
    // if this candidate is a static field match, simply set NAME_FINALIZED tag and exit shortcut
    SolrField m = solrSchema.fields.get(name);
    if (m != null) {
      LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: doc field is a match to a STATIC schema field, setting NAME_FINALIZED for field {} and exiting.", name);
      doc.addHint(name, "name_finalized");
      return;
    }
    List<SolrDynField> dynamicFields = solrSchema.dynFields;
    // The first dynamic field that matches, in schema list order, is used.
    for (SolrDynField df : dynamicFields) {
      if (df.matches(name)) {
        m = df;
        break;
      }
    }

    // if this candidate is NOT a dyn field match, simply mark it as NAME_NOT_FINALIZED leaving all the other hints intact and finish iteration
    if (m == null) {
      doc.addHint(name, "name_not_finalized");
      LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: no matches in schema, setting NAME_NOT_FINALIZED for field {} and exiting.", name);
      return;
    }

    // if this candidate is a dyn field match, run a deeper check

    // check #1: the schema field is single-valued but the pipeline field has several values - Mismatch
    if (!m.multiValued && (values.size() > 1)) {
      LOG.info("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is a single-valued but the actual pipeline doc field {} has {} values. Setting MISMATCHED_TYPE hints.", m.name, name, values.size());
      doc.addHint(name, "mismatched_type");
      return;
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_INT) || m.type.equals(SOLR_TYPE_TINT)) { // integer and its trie-derivative
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Integer) continue;
        try {
          // Values like "42" pass. "4.2" fails, and so does "3000000000", which overflows int.
          Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException nfe) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_INTEGER (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_INTEGER hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_integer");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_LONG) || m.type.equals(SOLR_TYPE_TLONG)) { // long and its trie-derivative
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Long) continue;
        try {
          // Values like "3000000000" pass here even though they fail the int check.
          Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException nfe) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_LONG (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_LONG hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_long");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_FLOAT) || m.type.equals(SOLR_TYPE_TFLOAT)) { // float and its trie-derivative
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Long) continue;
        try {
          Float.parseFloat(String.valueOf(v));
        } catch (NumberFormatException nfe) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_FLOAT (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_FLOAT hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_float");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_DOUBLE) || m.type.equals(SOLR_TYPE_TDOUBLE)) { // double and its trie-derivative
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Long) continue;
        try {
          Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException nfe) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_DOUBLE (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_DOUBLE hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_double");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_BOOLEAN)) { // boolean
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Boolean) continue;
        String sValue = String.valueOf(v);
        // Accepts only true/false in any case, "0" and "1". An Integer 1 passes as "1", while
        // "yes" fails.
        if (("true".equalsIgnoreCase(sValue) || "false".equalsIgnoreCase(sValue) || "0".equals(sValue) || "1".equals(sValue))) {
          continue;
        } else {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_BOOLEAN (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_BOOLEAN hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_boolean");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_DATE) || m.type.equals(SOLR_TYPE_TDATE)) { // date and its trie-derivative
      boolean failed = false;
      for (Object v : values) {
        if (v instanceof Date) continue;
        try {
          // Only the non-timezone parser is tried here, unlike in isParseableDate.
          dateUtils.parse(v);
        } catch (ParseException pe) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_DATE (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);

        // remove misguided TYPE_DATE hint, set MISMATCHED_TYPE hint
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_date");
        // proceed, as there may be better matches
      }
    }

    // check #2: type is different, but try parsing anyway to check if it is consistent
    if (m.type.equals(SOLR_TYPE_LOCATION)) { // location
      boolean failed = false;
      // Only the first value is parsed for location.
      Object value1 = values.get(0);
      if (!(value1 instanceof Point)) {
        try {
          SpatialUtils.parsePoint(String.valueOf(value1), SpatialContext.GEO);
        } catch (InvalidShapeException e) {
          failed = true;
        }
      }
      if (!failed) {
        // all parsed OK
        doc.addHint(name, "name_finalized");
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field is a match for doc field " + name + ", and the data parses OK. Setting NAME_FINALIZED hint and exiting.", m.name);
        return;
      } else {
        LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is {} but the actual pipeline doc field {} cannot be parsed to it. Removing TYPE_LOCATION (if any) and setting MISMATCHED_TYPE hints.", m.name, m.type, name);
        doc.addHint(name, "mismatched_type");
        doc.removeHint(name, "type_location");
        // proceed, as there may be better matches
      }
    }

    // no parse check applies to this type: accept the matched dynamic field name as-is (parsing failures keep MISMATCHED_TYPE)
    if (!doc.hasHint(name, "mismatched_type")) {
      LOG.debug("SolrDynamicFieldNameMappingStage.checkTypesAndSolrSchemaCompliance: found Solr field {} is a match for doc field {}. Parsing was not checked. Setting NAME_FINALIZED hint and exiting.", m.name, name);
      doc.addHint(name, "name_finalized");
    }

  }

  /**
   * A name_finalized hint takes precedence over any other hint. name_not_finalized is checked
   * before mismatched_type, so the hint removed is the one that caused the rename.
   */
  private void applyHintsToDocumentField(PipelineDocument doc, String name, Optional<SolrSchemaLoader.SolrSchema> solrSchema) {
    LOG.debug("SolrDynamicFieldNameMappingStage.applyHintsToDocumentField entered: doc = {} , name = {}, solrSchema = {}", doc, name, solrSchema);

    // if NAME_FINALIZED hint present leave the pipeline doc field as-is
    if (doc.hasHint(name, "name_finalized")) {
      LOG.debug("SolrDynamicFieldNameMappingStage.applyHintsToDocumentField: Pipeline doc field {} has NAME_FINALIZED hint set, no mapping needed, passing through unchanged.", name);
      return;
    }

    if (doc.hasHint(name, "name_not_finalized")) {
      // this doc was not mapped to any field in Solrschema. Choose the best possible dynamic field and rename the
      // pipeline doc field accordingly.

      renameFieldAndRemoveHint(solrSchema, doc, name, "name_not_finalized");
    } else if (doc.hasHint(name, "mismatched_type")) {
      // the field does not fit the matched schema field. Choose the best possible dynamic field
      // and rename the pipeline doc field accordingly.

      renameFieldAndRemoveHint(solrSchema, doc, name, "mismatched_type");
    } else {
      // neither NAME_FINALIZED, MISMATCHED_TYPE, nor NAME_NOT_FINALIZED
      // do nothing, leaving this field in 'as-is' form
      LOG.debug("SolrDynamicFieldNameMappingStage.applyHintsToDocumentField: pipeline doc field {} has no relevant hints set, passing through unchanged.", name);
    }

    LOG.debug("SolrDynamicFieldNameMappingStage.applyHintsToDocumentField done.");
  }

  /**
   * Renames the field to the best dynamic name, then optionally copies it to a multivalued name
   * and to a secondary text name. All hint calls after the rename address newName.
   */
  void renameFieldAndRemoveHint(Optional<SolrSchema> solrSchema, PipelineDocument doc, String name, String hintToRemove) {
    // These are out-parameters for bestDynFieldName. A null left in either one means that copy is
    // not made.
    AtomicReference<String> multivaluedFieldName = new AtomicReference<>();
    AtomicReference<String> secondaryTextFieldName = new AtomicReference<>();
    String newName = bestDynFieldName(solrSchema, name, doc, multivaluedFieldName, secondaryTextFieldName);
    doc.renameField(name, newName);
    doc.removeHint(newName, hintToRemove);
    doc.addHint(newName, "name_finalized");
    LOG.debug("SolrDynamicFieldNameMappingStage.renameFieldAndRemoveHint: renamed pipeline doc field {} to {} and removed {} hint.", name, newName, hintToRemove);
    Optional<String> _mv = Optional.fromNullable(multivaluedFieldName.get());
    if (_mv.isPresent()) {
      String multivaluedName = _mv.get();
      // The copy is taken from the renamed field, so it holds the same values.
      doc.copyField(newName, multivaluedName);
      doc.addHint(multivaluedFieldName.get(), "field_multi_valued");
      doc.addHint(multivaluedFieldName.get(), "name_finalized");
      LOG.debug("SolrDynamicFieldNameMappingStage.renameFieldAndRemoveHint: copied field {} to multivalued field {} since the copyToMultivaluedField flag is set in stage config.", newName, multivaluedName);
    }

    Optional<String> _alt = Optional.fromNullable(secondaryTextFieldName.get());
    // if there is a secondary text field and it is not yet added as multivalued secondary field
    if (_alt.isPresent() && !_alt.get().equals(_mv.orNull())) {
      String altName = _alt.get();
      doc.copyField(newName, altName);
      // the copy gets the opposite text kind: toggle the string hint
      if (doc.hasHint(altName, "type_string")) {
        doc.removeHint(altName, "type_string");
      } else {
        doc.addHint(altName, "type_string");
        // a string copy should not keep the english text hint
        if (doc.hasHint(altName, SOLR_TYPE_TEXT_EN)) {
          doc.removeHint(altName, SOLR_TYPE_TEXT_EN);
        }
      }
      doc.addHint(altName, "name_finalized");
      LOG.debug("SolrDynamicFieldNameMappingStage.renameFieldAndRemoveHint: copied field {} to additional field {} since the Advanced Indexing of Text Fields flag is set in stage config.", newName, altName);
    }

  }

  /**
   * Derives the target type from hints and the first value only. Adds an inferred type hint and
   * may drop type_string. It fills the two references only when the matching config flags allow.
   */
  String bestDynFieldName(Optional<SolrSchema> schema, String fieldName, PipelineDocument doc, AtomicReference<String> multivaluedFieldName, AtomicReference<String> altTextFieldName) {
    LOG.debug("SolrDynamicFieldNameMappingStage.bestDynFieldName entered: fieldName = {}, schema = {}, doc = {}", fieldName, schema, doc);

    //
    // determine all qualities of the pipeline doc field
    //
    List<Object> values = doc.getFieldValues(fieldName);
    Object firstValue = values.get(0);

    boolean isTrie = doc.hasHint(fieldName, "type_trie");
    // A field is treated as multivalued if it has the hint or more than one value, even if the
    // hint is absent.
    boolean multivalued = doc.hasHint(fieldName, "field_multi_valued") || values.size() > 1;
    boolean indexed = !doc.hasHint(fieldName, "not_indexed");
    boolean stored = !doc.hasHint(fieldName, "not_stored");

    boolean typeHintFound = false;
    // The inferred type hint is added only when no type_ hint exists yet, so hints from earlier
    // stages win.
    for (String hint : doc.getHints(fieldName)) {
      if (hint.startsWith("type_")) {
        typeHintFound = true;
        break;
      }
    }

    if (!typeHintFound) {
      String typeHint = PipelineHints.getTypeHint(firstValue);
      if (typeHint != null) {
        doc.addHint(fieldName, typeHint);
      }
    }

    String type = SOLR_TYPE_TEXT_GENERAL;

    // The first branch that matches wins: integer, then long, double, float, location, boolean,
    // text_en, and finally string or date. A branch matches on its type hint or on the Java class
    // of the first value. For example, a first value of Long 5 with no hints gives long, or tlong
    // when type_trie is set.
    if (doc.hasHint(fieldName, "type_integer") || (firstValue instanceof Integer)) {
      type = isTrie ? SOLR_TYPE_TINT : SOLR_TYPE_INT;
    } else if (doc.hasHint(fieldName, "type_long") || (firstValue instanceof Long)) {
      type = isTrie ? SOLR_TYPE_TLONG : SOLR_TYPE_LONG;
    } else if (doc.hasHint(fieldName, "type_double") || (firstValue instanceof Double)) {
      type = isTrie ? SOLR_TYPE_TDOUBLE : SOLR_TYPE_DOUBLE;
    } else if (doc.hasHint(fieldName, "type_float") || (firstValue instanceof Float)) {
      type = isTrie ? SOLR_TYPE_TFLOAT : SOLR_TYPE_FLOAT;
    } else if (doc.hasHint(fieldName, "type_location") || (firstValue instanceof Point)) {
      type = SOLR_TYPE_LOCATION;
    } else if (doc.hasHint(fieldName, "type_boolean") || (firstValue instanceof Boolean)) {
      type = SOLR_TYPE_BOOLEAN;
    } else if (doc.hasHint(fieldName, "text_en")) {
      type = SOLR_TYPE_TEXT_EN;
    } else if (firstValue instanceof String) {
      if (doc.hasHint(fieldName, "type_string")) {
        String stringFirstValue = firstValue instanceof String ? (String) firstValue : String.valueOf(firstValue);
        if (stringFirstValue.length() < MAX_INDEXABLE_STRING_LEN) {
          type = doc.hasHint(fieldName, "type_string") ? SOLR_TYPE_STRING : SOLR_TYPE_TEXT_GENERAL;
        } else {
          if (doc.hasHint(fieldName, "type_string")) {
            LOG.info("Field {} has {} hint but its value is greater than {} characters, removing hint.", fieldName, "type_string", MAX_INDEXABLE_STRING_LEN);
            doc.removeHint(fieldName, "type_string");
          }
          type = SOLR_TYPE_TEXT_GENERAL;
        }
      } else if (doc.hasHint(fieldName, "type_date") || isParseableDate(firstValue)) {
        type = isTrie ? SOLR_TYPE_TDATE : SOLR_TYPE_DATE;
      }
    } else if (firstValue instanceof Date) { // Solr specific
      type = isTrie ? SOLR_TYPE_TDATE : SOLR_TYPE_DATE;
    } else if (isParseableDate(firstValue)) { // Solr specific
      type = isTrie ? SOLR_TYPE_TDATE : SOLR_TYPE_DATE;
    }

    String newName = lookupDynFieldName(schema, fieldName, type, multivalued, indexed, stored);

    // Single-valued fields also get a multivalued name for a duplicate copy when duplication is
    // enabled.
    if (getConfiguration().isDuplicationOfSingleValuedFieldsEnabled() && !multivalued) {
      multivaluedFieldName.set(lookupDynFieldName(schema, fieldName, type, true, indexed, stored));
    }

    // if this is a text type we need to add alternative original and tokenized text entries
    if ((SOLR_TYPE_STRING.equals(type) || SOLR_TYPE_TEXT_EN.equals(type) || SOLR_TYPE_TEXT_GENERAL.equals(type))
        && getConfiguration().isAdvancedTextFieldsIndexingEnabled()
        && String.valueOf(doc.getFieldValues(fieldName).get(0)).length() <= getConfiguration().getMaxTextLengthForAdvancedIndexing()) {
      // since string is not analyzed, there is no benefit using english analyzer for it.
      String alt_type = SOLR_TYPE_STRING.equals(type) ? SOLR_TYPE_TEXT_GENERAL : SOLR_TYPE_STRING;
      altTextFieldName.set(lookupDynFieldName(schema, fieldName, alt_type, multivalued, indexed, stored));
    }

    return newName;
  }

  /**
   * Picks a field name for the given type in three passes, each looser than the last: type,
   * multiValued, indexed and stored must all match; then stored is ignored; then indexed is
   * ignored too. Type and multiValued must always match. Every "*" in the chosen template is
   * replaced by the field name, so "*_s" with "title" gives "title_s".
   */
  String lookupDynFieldName(Optional<SolrSchema> schema, String fieldName, String type, boolean multivalued, boolean indexed, boolean stored) {
    // name derived from the matching dynamic field, if any
    Optional<String> newName = Optional.absent();

    // if schema is present we can try to find dyn field match for this value
    if (schema.isPresent()) {
      SolrSchema solrSchema = schema.get();
      List<String> name_template_candidates = new ArrayList<>();
      for (SolrDynField df : solrSchema.dynFields) {
        if ((df.type.equals(type) && (df.multiValued == multivalued) && (df.indexed == indexed) && (df.stored == stored))) {
          name_template_candidates.add(df.name);
        }
      }
      if (!name_template_candidates.isEmpty()) {
        String name_template = getBestCandidate(name_template_candidates);
        newName = Optional.of(name_template.replace("*", fieldName));
        name_template_candidates.clear();
      }
      if (!newName.isPresent()) { // relax: ignore the stored flag
        for (SolrDynField df : solrSchema.dynFields) {
          if ((df.type.equals(type) && (df.multiValued == multivalued) && (df.indexed == indexed))) {
            name_template_candidates.add(df.name);
          }
        }
        if (!name_template_candidates.isEmpty()) {
          String name_template = getBestCandidate(name_template_candidates);
          newName = Optional.of(name_template.replace("*", fieldName));
          name_template_candidates.clear();
        }
      }
      if (!newName.isPresent()) { // relax further: ignore the indexed flag too
        for (SolrDynField df : solrSchema.dynFields) {
          if (df.type.equals(type) && (df.multiValued == multivalued)) {
            name_template_candidates.add(df.name);
          }
        }
        if (!name_template_candidates.isEmpty()) {
          String name_template = getBestCandidate(name_template_candidates);
          newName = Optional.of(name_template.replace("*", fieldName));
          name_template_candidates.clear();
        }
      }
    }

    if (newName.isPresent()) {
      LOG.debug("SolrDynamicFieldNameMappingStage.bestDynFieldName: Found match in schema, returning newName {}", newName);
      return newName.get();
    }

    // proceed if no matches found so far...

    // if the matching dyn field is still not found, generate it from template according to the type
    switch (type) {
      case SOLR_TYPE_INT:
        newName = Optional.of(fieldName + (multivalued ? "_is" : "_i"));
        break;
      case SOLR_TYPE_TINT:
        newName = Optional.of(fieldName + (multivalued ? "_is" : "_ti"));
        break;
      case SOLR_TYPE_LONG:
        newName = Optional.of(fieldName + (multivalued ? "_ls" : "_l"));
        break;
      case SOLR_TYPE_TLONG:
        newName = Optional.of(fieldName + (multivalued ? "_ls" : "_tl"));
        break;
      case SOLR_TYPE_DOUBLE:
        newName = Optional.of(fieldName + (multivalued ? "_ds" : "_d"));
        break;
      case SOLR_TYPE_TDOUBLE:
        newName = Optional.of(fieldName + (multivalued ? "_ds" : "_td"));
        break;
      case SOLR_TYPE_FLOAT:
        newName = Optional.of(fieldName + (multivalued ? "_fs" : "_f"));
        break;
      case SOLR_TYPE_TFLOAT:
        newName = Optional.of(fieldName + (multivalued ? "_fs" : "_tf"));
        break;
      case SOLR_TYPE_DATE:
        newName = Optional.of(fieldName + (multivalued ? "_dts" : "_dt"));
        break;
      case SOLR_TYPE_TDATE:
        newName = Optional.of(fieldName + (multivalued ? "_dts" : "_tdt"));
        break;
      case SOLR_TYPE_BOOLEAN:
        newName = Optional.of(fieldName + (multivalued ? "_bs" : "_b"));
        break;
      case SOLR_TYPE_STRING:
        newName = Optional.of(fieldName + (multivalued ? "_ss" : "_s"));
        break;
      case SOLR_TYPE_LOCATION:
        newName = Optional.of(fieldName + "_p");
        break;
      case SOLR_TYPE_TEXT_GENERAL:
      default:
        newName = Optional.of(fieldName + (multivalued ? "_txt" : "_t"));
        break;
    }

    if (!newName.isPresent()) {
      newName = Optional.of(fieldName + (multivalued ? "_txt" : "_t"));
    }
    LOG.debug("SolrDynamicFieldNameMappingStage.bestDynFieldName done. Returning newName = {}", newName);
    return newName.get();
  }

  /**
   * Uses toString. The plain parser is tried first, and the timezone parser only when the text has
   * a timezone component. Any exception means the value is not a date, and null is never a date.
   */
  private boolean isParseableDate(Object value) {
    if (value == null) {
      return false;
    }
    String strval = value.toString();
    try {
      dateUtils.parse(strval);
      return true;
    } catch (Exception e) {
      if (DateUtils.hasTimezoneComponent(strval)) {
        try {
          dateUtilsTimezone.parse(strval);
          return true;
        } catch (Exception e1) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Takes candidates in schema order and needs a non-empty list. "attr_*" is dropped only when
   * there are other candidates, so a more specific template wins. If "attr_*" is the only
   * candidate, it is still returned. Note that this changes the caller's list.
   */
  private String getBestCandidate(List<String> candidates) {
    if (candidates.size() > 1) {
      if (candidates.contains("attr_*")) {
        candidates.remove("attr_*");
      }
    }
    return candidates.get(0);
  }
}
