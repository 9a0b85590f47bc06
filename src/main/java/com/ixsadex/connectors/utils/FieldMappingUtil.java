/*
 * Converts field-mapping configurations between FieldMappingConfig objects and plain maps keyed by
 * the constants below, and builds two ready-made configurations. fromMap and toMap use the same
 * source, target and operation keys for each rule. Ordinary rules sit under mappings and the
 * catch-all rule sits under unmapped. defaultFieldMapping returns a configuration with no rules,
 * while dynamicFieldMapping returns a fixed list of renaming rules followed by pattern rules that
 * keep matching fields. All methods but toString are static, and none of them share state.
 */
package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMappingUtil {
  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingUtil.class);
  public static final String DEFAULT_MAPPING_KEY = "mapping.tika";
  /**
   * Map keys shared by fromMap and toMap, so changing one changes both the format that is read and
   * the format that is written.
   */
  public static final String MAPPINGS = "mappings";
  public static final String UNMAPPED = "unmapped";
  public static final String SOURCE = "source";
  public static final String TARGET = "target";
  public static final String OPERATION = "operation";

  /**
   * Builds a configuration from a map such as one produced by toMap, though only the unmapped,
   * mappings and reservedFieldsMappingAllowed keys are read, and the id is always FromMap. A
   * missing or null mappings list gives an empty rule list, and a missing or null unmapped entry
   * leaves the catch-all rule null.
   */
  public static FieldMappingConfig fromMap(Map<String, Object> map) {
    List<FieldMappingRule> fmRules = new ArrayList<>();
    FieldMappingRule unmapped = null;
    if (map.containsKey(UNMAPPED)) {
      // A value that is not a Map fails here with ClassCastException; source and target below must
      // likewise be strings or null.
      Map<String, Object> om = (Map) map.get(UNMAPPED);
      if (om != null) {
        String source = (String) om.get(SOURCE);
        String target = (String) om.get(TARGET);
        // String.valueOf turns a missing operation into the text null rather than a null
        // reference, so Operation.create always receives a string.
        String op = String.valueOf(om.get(OPERATION));
        unmapped = new FieldMappingRule(source, target, FieldMappingRule.Operation.create(op));
      }
    }
    List<Object> rules = (List) map.get(MAPPINGS);
    if (rules != null) {
      for (Object o : rules) {
        // Rules may already be rule objects, which are added as they are, or maps in the same
        // shape as the unmapped entry; anything else is logged and skipped, so one bad entry does
        // not drop the rest.
        if (o instanceof FieldMappingRule) {
          fmRules.add((FieldMappingRule) o);
        } else if (o instanceof Map) {
          Map<String, Object> om = (Map) o;
          String source = (String) om.get(SOURCE);
          String target = (String) om.get(TARGET);
          String op = String.valueOf(om.get(OPERATION));
          FieldMappingRule r = new FieldMappingRule(source, target, FieldMappingRule.Operation.create(op));
          fmRules.add(r);
        } else {
          LOG.warn("Invalid type in mappings, skipping: " + o.getClass().getName() + ", value: " + o);
        }
      }
    }
    // Accepts both a Boolean and a string: Boolean.TRUE and "TRUE" both become the text true and
    // enable the flag, while "yes", false or an absent key leave it disabled.
    boolean internalFieldsMappingAllowed = map.containsKey("reservedFieldsMappingAllowed") && "true".equalsIgnoreCase(String.valueOf(map.get("reservedFieldsMappingAllowed")));
    FieldMappingConfig fm = new FieldMappingConfig("FromMap", fmRules, unmapped, internalFieldsMappingAllowed);
    return fm;
  }

  /**
   * Writes a configuration into a map that fromMap can read. The unmapped entry is written only
   * when a catch-all rule exists, the mappings list is present even when empty, and id,
   * reservedFieldsMappingAllowed and skip are always written. Operations are stored as their
   * toString text, and type, condition and label are added only when they are neither null nor
   * empty.
   */
  public static Map<String, Object> toMap(FieldMappingConfig fm) {
    Map<String, Object> res = new HashMap<>();
    FieldMappingRule unmapped = fm.getUnmapped();
    List<FieldMappingRule> mappings = fm.getMappings();
    if (unmapped != null) {
      Map<String, Object> rm = new HashMap<>();
      rm.put(SOURCE, unmapped.getSource());
      rm.put(TARGET, unmapped.getTarget());
      rm.put(OPERATION, unmapped.getOperation().toString());
      res.put(UNMAPPED, rm);
    }
    List<Object> rules = new ArrayList<>();
    // The list is put in the map before it is filled; the rules added later still show up through
    // the map because the same list object is stored.
    res.put(MAPPINGS, rules);
    for (FieldMappingRule r : mappings) {
      Map<String, Object> rm = new HashMap<>();
      rm.put(SOURCE, r.getSource());
      rm.put(TARGET, r.getTarget());
      rm.put(OPERATION, r.getOperation().toString());
      rules.add(rm);
    }
    res.put("id", fm.getId());
    res.put("reservedFieldsMappingAllowed", fm.isReservedFieldsMappingAllowed());
    res.put("skip", fm.isSkip());
    if (StringUtils.isNotEmpty(fm.getType())) {
      res.put("type", fm.getType());
    }
    if (StringUtils.isNotEmpty(fm.getCondition())) {
      res.put("condition", fm.getCondition());
    }
    if (StringUtils.isNotEmpty(fm.getLabel())) {
      res.put("label", fm.getLabel());
    }

    return res;
  }

  /**
   * Uses the three-argument constructor, so no reserved-fields flag is passed; the result has the
   * id Default, no rules and no catch-all rule.
   */
  public static FieldMappingConfig defaultFieldMapping() {
    return new FieldMappingConfig("Default", Collections.emptyList(), null);
  }

  /**
   * Builds a configuration with the given id whose rules move common document metadata names to
   * fixed target field names, with no catch-all rule. Several sources share one target: for
   * example created, ContentCreated, meta:creation_date, Creation-Date and date all go to
   * dateCreated_dt, and eight sources, including svn:last-author, go to author.
   */
  public static FieldMappingConfig dynamicFieldMapping(String id) {
    List<FieldMappingRule> rules = new ArrayList<>();
    rules.add(new FieldMappingRule("Content-Encoding", "contentEncoding_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Character-Set", "characterSet_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Content-Length", "contentLength_l", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("FileSize", "fileSize_l", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("FileName", "fileName_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Content-Type", "mimeType_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("MimeType", "mimeType_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Title", "title", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Description", "description", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Subject", "subject", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("created", "dateCreated_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("ContentCreated", "dateCreated_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("meta:creation_date", "dateCreated_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Creation-Date", "dateCreated_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("date", "dateCreated_dt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Author", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("meta:author", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Contributor", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("LastModifiedBy", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Last-Author", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("fullname", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("meta:last-author", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Last-Modified", "last_modified", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("fileLastModified", "last_modified", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("ContentLastModified", "last_modified", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Last-Save-Date", "last_modified", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("fullText", "content_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("plainTextContent", "content_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("plainTextMessageContent", "content_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body", "content_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("content", "content_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("keyword", "keywords", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Keywords", "keywords", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("messageSubject", "title", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("name", "title", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Page-Count", "pageCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("PageCount", "pageCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Slide-Count", "pageCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Slides", "pageCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("xmpTPg:NPages", "pageCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("parsing_time", "parsing_time_l", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("parsing", "parsing_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Comments", "comments", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("resourceName", "resourcename_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("resource_name", "resourcename_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Content-Location", "url", FieldMappingRule.Operation.MOVE));

    rules.add(new FieldMappingRule("meta:character-count", "character-count_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Word-Count", "wordCount_i", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("type", "type_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("X-Parsed-By", "xParsedBy_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body.links.anchor", "body_links_anchor_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body.links.params.alt", "body_links_params_alt_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body.links.params.type", "body_links_params_type_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body.links.title", "body_links_title_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("body.links.targetUri", "body_links_targetUri_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("Brightness Value", "Brightness_Value_ss", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:eol-style", "svn_eol_style_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:keywords", "svn_keywords", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:last-author", "author", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:last-change-date", "last_modified", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:last-change-revision", "svn_last_change_revision_s", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:mergeinfo", "svn_mergeinfo_txt", FieldMappingRule.Operation.MOVE));
    rules.add(new FieldMappingRule("svn:mime-type", "svn_mime_type_ss", FieldMappingRule.Operation.MOVE));

    // The remaining rules have their sources written between slashes, a null target and KEEP
    // instead of MOVE, so they name fields to keep by pattern rather than one field to rename. All
    // of them come after every MOVE rule in the list.
    rules.add(new FieldMappingRule("/(.*)_[isltbfd]s?/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_txt/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_en/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_dts?/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_t[ilfd]/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_p/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_c/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/(.*)_coordinate/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/attr_(.*)/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/random_(.*)/", null, FieldMappingRule.Operation.KEEP));
    rules.add(new FieldMappingRule("/ignored_(.*)/", null, FieldMappingRule.Operation.KEEP));
    FieldMappingConfig def = new FieldMappingConfig(id, rules, null);
    return def;
  }

  /**
   * Unlike the rest of the class this is an instance method, and it reports only the mappings and
   * the unmapped rule, so the id, flags, type, condition and label do not appear.
   */
  public String toString(FieldMappingConfig fieldMapping) {
    return "FieldMapping [mappings=" + fieldMapping.getMappings()+ ", unmapped=" + fieldMapping.getUnmapped() + "]";
  }
}
