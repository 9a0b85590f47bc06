/*
 * Translates autocomplete documents to and from flat maps keyed by Solr field names, and builds
 * documents for the objects of an export. toSolrFieldMap writes the fields that mapToDoc and
 * mapToResult read back through str, lng and userFields, so both directions depend on the same
 * name constants. extractAutocompleteDocsFromExport walks each object list of the export and
 * filters it with defaultEntitiesToReject. It hands each kept entity, with a view from the viewer,
 * to the factory and collects what the factory returns.
 */
package com.ixsadex.apollo.common.util;

import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversions between autocomplete documents, their Solr form and query results, and generation
 * of documents for the objects of an export.
 */
public class AutocompleteDocumentUtils {
  private static final Logger LOG = LoggerFactory.getLogger(AutocompleteDocumentUtils.class);

  /**
   * Field names shared by the writer and the readers; renaming one means documents stored under
   * the old name are no longer read back.
   */
  public static final String ID = "id";
  public static final String CANONICAL_FORM = "canonical_form_s";
  public static final String CANONICAL_TYPE = "canonical_type_s";
  public static final String CANONICAL_LABEL = "canonical_label_t";
  public static final String SURFACE_FORM = "surface_form_s";
  public static final String SURFACE_PRIORITY = "surface_priority_l";
  public static final String AUTOCOMPLETE = "autocomplete";
  public static final String AUTOCOMPLETE_TITLE = "autocomplete_title";
  public static final String SNIPPET = "snippet";
  /**
   * A user field key is wrapped as USER_PREFIX + key + USER_SUFFIX: "color" is stored as
   * "user_color_s", and userFields strips the wrapping again.
   */
  public static final String USER_PREFIX = "user_";
  public static final String USER_SUFFIX = "_s";

  private AutocompleteDocumentUtils() {
  }

  /**
   * The Solr fields of a document. The id combines type, canonical form and surface form, so the
   * same entry indexed twice replaces itself.
   */
  public static Map<String, Object> toSolrFieldMap(AutocompleteDocument doc) {
    Map<String, Object> map = new LinkedHashMap<>();
    // Null parts are concatenated as "null". Type "product", form "tv" and surface "television"
    // give the id "product|tv|television".
    map.put(ID, doc.getCanonicalType() + "|" + doc.getCanonicalForm() + "|" + doc.getSurfaceForm());
    putIfNotNull(map, CANONICAL_FORM, doc.getCanonicalForm());
    putIfNotNull(map, CANONICAL_TYPE, doc.getCanonicalType());
    putIfNotNull(map, CANONICAL_LABEL, doc.getCanonicalLabel());
    putIfNotNull(map, SURFACE_FORM, doc.getSurfaceForm());
    putIfNotNull(map, SURFACE_PRIORITY, doc.getSurfacePriority());
    // The surface form is written a second time under AUTOCOMPLETE, but readers take it back only
    // from SURFACE_FORM.
    putIfNotNull(map, AUTOCOMPLETE, doc.getSurfaceForm());
    putIfNotNull(map, AUTOCOMPLETE_TITLE, doc.getTitle());
    doc.getUserFields().forEach((k, v) -> putIfNotNull(map, USER_PREFIX + k + USER_SUFFIX, v));
    return map;
  }

  /** A document from the stored Solr fields (first values). */
  public static AutocompleteDocument mapToDoc(Map<String, Object> fields) {
    // Absent fields become null. The priority goes through lng, so an unparseable value also
    // yields null instead of an exception.
    return new AutocompleteDocument(str(fields, CANONICAL_FORM), str(fields, CANONICAL_TYPE),
        str(fields, CANONICAL_LABEL), str(fields, SURFACE_FORM), lng(fields, SURFACE_PRIORITY),
        str(fields, AUTOCOMPLETE_TITLE), userFields(fields));
  }

  /** A suggestion from the stored Solr fields (first values) and the highlighting snippet. */
  public static AutocompleteResult mapToResult(Map<String, Object> fields) {
    AutocompleteResult result = new AutocompleteResult(str(fields, CANONICAL_FORM), str(fields, CANONICAL_TYPE),
        str(fields, CANONICAL_LABEL), str(fields, SURFACE_FORM), lng(fields, SURFACE_PRIORITY),
        str(fields, AUTOCOMPLETE_TITLE), str(fields, SNIPPET), userFields(fields));
    // user fields can also be grouped by under their short names
    result.getUserFields().forEach(result::setAdditionalProperty);
    return result;
  }

  /** Hidden objects and system objects (ids starting with "_" or "system_") get no entries. */
  public static Predicate<Entity> defaultEntitiesToReject() {
    // Returns true for entities to drop: null, hidden, without an id, or with an id like "_draft"
    // or "system_logs"; an id such as "products" is kept.
    return entity -> {
      if (entity == null) {
        return true;
      }
      if (entity instanceof PossiblyHiddenEntity && ((PossiblyHiddenEntity) entity).isHidden()) {
        return true;
      }
      String id = entity.getId();
      return id == null || id.startsWith("_") || id.startsWith("system_");
    };
  }

  /** Autocomplete documents for every object of an export that is not rejected by default. */
  public static List<AutocompleteDocument> extractAutocompleteDocsFromExport(ExportContainer export,
                                                                             AutocompleteDocumentFactory factory,
                                                                             AutocompleteEntityViewer viewer) {
    List<AutocompleteDocument> docs = new ArrayList<>();
    // A missing export or object set yields an empty list that can still be modified.
    if (export == null || export.objects == null) {
      return docs;
    }
    ExportContainer.FusionObjects o = export.objects;
    Predicate<Entity> reject = defaultEntitiesToReject();
    // Documents come out in this category order, and a null category list is skipped.
    for (List<?> list : Arrays.<List<?>>asList(o.collections, o.indexPipelines, o.queryPipelines, o.indexProfiles,
        o.queryProfiles, o.dataSources, o.parsers, o.fusionApps, o.objectGroups, o.tasks, o.sparkJobs, o.blobs,
        o.experiments)) {
      if (list == null) {
        continue;
      }
      for (Object item : list) {
        if (!(item instanceof Entity) || reject.test((Entity) item)) {
          continue;
        }
        Entity entity = (Entity) item;
        try {
          // A RuntimeException for one entity is logged and skipped, so the remaining entities
          // still produce documents.
          docs.addAll(factory.generate(FusionResource.of(entity), viewer.createView(entity)));
        } catch (RuntimeException e) {
          LOG.warn("Could not generate autocomplete documents for " + entity.getId(), e);
        }
      }
    }
    return docs;
  }

  private static Map<String, String> userFields(Map<String, Object> fields) {
    Map<String, String> user = new LinkedHashMap<>();
    fields.forEach((k, v) -> {
      // The length check excludes keys like "user_s", where prefix and suffix overlap and
      // substring would throw, and "user__s", which would give an empty name; "user_color_s"
      // becomes "color".
      if (k.startsWith(USER_PREFIX) && k.endsWith(USER_SUFFIX) && k.length() > USER_PREFIX.length() + USER_SUFFIX.length()
          && v != null) {
        user.put(k.substring(USER_PREFIX.length(), k.length() - USER_SUFFIX.length()), v.toString());
      }
    });
    return user;
  }

  private static String str(Map<String, Object> fields, String key) {
    Object v = fields.get(key);
    return v == null ? null : v.toString();
  }

  private static Long lng(Map<String, Object> fields, String key) {
    Object v = fields.get(key);
    // Numbers are narrowed with longValue, so 2.7 becomes 2. Other values are parsed from their
    // text: "12" gives 12 and "abc" gives null.
    if (v instanceof Number) {
      return ((Number) v).longValue();
    }
    if (v != null) {
      try {
        return Long.parseLong(v.toString());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
    if (value != null) {
      map.put(key, value);
    }
  }
}
