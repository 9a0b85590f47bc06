/*
 * Replaces text in configured document fields using two kinds of rules: list rules, whose find
 * terms are read line by line from a resource and all map to one replacement value, and key-value
 * rules with explicit pairs. init turns every rule into parallel find and replace arrays held in
 * listsMap and valuesMap, and process then applies all list rules followed by all key-value rules
 * to each document through findAndReplace. init must therefore run before process, or no rule is
 * applied.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.FindListReplaceRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FindReplaceConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FindReplaceRule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.logging.log4j.core.util.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "find-replace")
public class FindReplaceStage extends SimpleIndexStage<FindReplaceConfig> {

  private final ResourceLoader loader;
  private final static Logger log = LoggerFactory.getLogger(FindReplaceStage.class);

  /**
   * Keyed by rule object, filled once in init and only read afterwards; iteration order over a
   * HashMap is unspecified, so rules of the same kind run in no fixed order.
   */
  private final Map<FindListReplaceRule, FindReplaceValues> listsMap;
  private final Map<FindReplaceRule, FindReplaceValues> valuesMap;

  @Inject
  public FindReplaceStage(@Assisted StageAssistFactoryParams params, ResourceLoader loader)
          throws Exception {
    super(params);
    this.loader = loader;
    listsMap = new HashMap<>();
    valuesMap = new HashMap<>();
  }

  @Override
  public void init() {
    super.init();

    // We're fine if getFindListReplaceRules returns null
    if (getConfiguration().getFindListReplaceRules() != null) {
      for (FindListReplaceRule rule : getConfiguration().getFindListReplaceRules()) {

        try {
          listsMap.put(rule, loadList(rule));
        } catch (Exception e) {
          // A list that cannot be loaded, for example a missing resource, is rethrown so stage
          // initialisation fails instead of running without that rule.
          Throwables.rethrow(e);
        }

      }
    }

    if (getConfiguration().getFindReplaceRules() != null) {
      for (FindReplaceRule rule : getConfiguration().getFindReplaceRules()) {

        List<KeyValue> keyValues = rule.getKeyValues();
        if (keyValues != null) {
          String [] keys = new String[keyValues.size()];
          String [] values = new String[keyValues.size()];

          for (int i = 0; i < keyValues.size(); i++) {
            KeyValue keyValue = keyValues.get(i);

            // For case-insensitive rules the find keys are stored lowercased ahead of time,
            // matching how loadList lowercases list entries; replacement values keep their case.
            if (rule.getCaseSensitive()) {
              keys[i] = keyValue.getKey();
            } else {
              keys[i] = keyValue.getKey().toLowerCase();
            }
            values[i] = keyValue.getValue();
          }
          valuesMap.put(rule, new FindReplaceValues(keys, values));
        } else {
          // A key-value rule without pairs gets no entry in valuesMap and is never applied.
          log.info("The key values list variable 'keyValues' is empty");
        }
      }
    }
  }

  @Override
  public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
    getConfiguration().getFindListReplaceRules();
    getConfiguration().getFindReplaceRules();


    // Loop Through each of the rules
    for (Map.Entry<FindListReplaceRule, FindReplaceValues> entry : listsMap.entrySet()) {
      FindListReplaceRule rule = entry.getKey();
      FindReplaceValues findReplaceValues = entry.getValue();
      findAndReplace(findReplaceValues, rule.getSourceField(), doc, context.getStageCallback(), getConfiguration(), context,
              rule.getCaseSensitive());

    }

    // Loop Through each of the rules
    for (Map.Entry<FindReplaceRule, FindReplaceValues> entry : valuesMap.entrySet()) {
      FindReplaceRule rule = entry.getKey();
      FindReplaceValues findReplaceValues = entry.getValue();
      findAndReplace(findReplaceValues, rule.getSourceField(), doc, context.getStageCallback(), getConfiguration(), context,
              rule.getCaseSensitive());

    }

    return doc;
  }

  private void findAndReplace(FindReplaceValues findReplaceValues, String sourceField, PipelineDocument doc, StageCallback<PipelineDocument> callback,
                              FindReplaceConfig config, Context context, boolean caseSensitive) {

    if (doc.hasField(sourceField)) {

      List<Object> values = doc.getFieldValues(sourceField);

      List<String> newValues = new ArrayList<>();

      // Each value is converted to its string form; null values are left out of newValues and so
      // vanish from the field once it is rebuilt.
      for (Object value : values) {
        String stringValue = String.valueOf(value);
        if (value != null) {

          String newValue = StringUtils.replaceEach(stringValue, findReplaceValues.getFindValues(),
                  findReplaceValues.getReplaceValues(), caseSensitive);

          newValues.add(newValue);

          // The meter counts changed values, not replacements: a value with three matches marks it
          // once.
          if (!stringValue.equals(newValue)) {
            getMetricRegistry().meter("found.replaced").mark();
          }
        }

      }

      // The field is rebuilt from the string results, so numeric or other typed values come back
      // as strings, and hints are recomputed from the new values.
      doc.removeFields(sourceField);

      for (Object value : newValues) {
        doc.addField(sourceField, value);
      }
      Set<String> hints = PipelineHints.getHints(newValues);
      if (!hints.isEmpty())
        doc.setHints(sourceField, hints);
    }

  }

  private FindReplaceValues loadList(FindListReplaceRule rule) throws Exception {

    String location = rule.getListLocation();
    Boolean caseSensitive = rule.getCaseSensitive();

    List<String> lookupValues = new ArrayList<>();
    log.info("Trying to load the list");

    if (loader.exists(location)) {
      InputStream is = loader.get(location);
      log.info("Loading list from location {}", location);
      String s;
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      while ((s = br.readLine()) != null) {
        if (caseSensitive) {
          lookupValues.add(s);
        } else {
          lookupValues.add(s.toLowerCase());
        }

      }
      br.close();
      is.close();
    } else {
      log.error("Could not find the resource");
      throw new Exception("Could not find list resource at: " + location);
    }

    // Every find term maps to the same replacement, so a list of 3 lines yields find and replace
    // arrays of length 3 with identical replace entries.
    String[] replaceValues = new String[lookupValues.size()];
    for (int i = 0; i < lookupValues.size(); i++) {
      replaceValues[i] = rule.getReplacementValue();
    }

    return new FindReplaceValues(lookupValues.toArray(new String[lookupValues.size()]), replaceValues);
  }

  /**
   * Holds the parallel find and replace arrays for one rule; index i of findValues is replaced by
   * index i of replaceValues.
   */
  private static class FindReplaceValues {

    private String[] findValues;
    private String[] replaceValues;

    protected FindReplaceValues (String[] findValues, String[] replaceValues) {
      this.findValues = findValues;
      this.replaceValues = replaceValues;
    }

    public String[] getFindValues() {
      return findValues;
    }

    public String[] getReplaceValues() {
      return replaceValues;
    }
  }

}
