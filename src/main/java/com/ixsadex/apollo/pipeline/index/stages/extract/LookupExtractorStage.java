/*
 * Dictionary-based extractor: for each configured rule, init builds a PatriciaTrie mapping phrases
 * to entity types. Phrases are loaded line by line from list resources through the ResourceLoader,
 * and inline entries are added from the rule's additional map. For each field value,
 * processForEachField takes the rule's trie and scans the text for phrases that start at a word
 * boundary or symbol and end at the text end, whitespace or punctuation. Each hit becomes an
 * annotation on the field, and its text in original case is returned. init must run before
 * processing, because lookups depend on the tries it stores.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionRule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.collections4.Trie;
import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.logging.log4j.core.util.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "lookup-extractor")
public class LookupExtractorStage extends ExtractionStage<LookupExtractionRule, LookupExtractionConfig> {
  private static final Logger log = LoggerFactory.getLogger(LookupExtractorStage.class);

  final private ResourceLoader loader;
  /**
   * Keyed by the rule instances from the configuration, so processForEachField finds a trie only
   * for a rule that init stored, or one equal to it.
   */
  final private Map<LookupExtractionRule, Trie<String, String>> lookupTries;

  /**
   * Candidate phrase starts: a zero-width word boundary or any Unicode symbol character.
   */
  private final static String NEXT_WORD_SEPARATOR = "\\b|\\p{S}";

  @Inject
  public LookupExtractorStage(final ResourceLoader loader, @Assisted StageAssistFactoryParams params) throws Exception {
    super(params);
    this.loader = loader;
    this.lookupTries = new HashMap<>();
  }

  @Override
  public void init() {
    super.init();

    if (getConfiguration().getRules() != null) {
      for (LookupExtractionRule rule : getConfiguration().getRules()) {
        Trie<String,String> trie = null;
        try {
          trie = loadTrieForRule(rule);
        } catch (Exception e) {
          // Throwables.rethrow throws the checked exception unchecked, so a failed load aborts
          // init and the put below is not reached.
          Throwables.rethrow(e);
        }
        this.lookupTries.put(rule, trie);
      }
    }
  }

  @Override
  protected List<String> processForEachField(final ExtractionContext context, LookupExtractionRule rule) {
    PipelineField field = context.field;
    List<String> res = new ArrayList<>();

    LookupExtractionRule lookupRule = rule;

    Trie trie = lookupTries.get(lookupRule);

    Map<String, List<ExtractedEntity>> entities = extract(trie, (String)field.getValue(), lookupRule.isCaseSensitive(), lookupRule.entityTypeMap.keySet(), lookupRule.additionalEntityMap.keySet());

    for (String entityType : entities.keySet()) {
      for (ExtractedEntity entity : entities.get(entityType)) {
        field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
        res.add(entity.getText());
      }
    }

    return res;
  }

  private static final Pattern pattern = Pattern.compile(NEXT_WORD_SEPARATOR, Pattern.DOTALL);

  private Map<String, List<ExtractedEntity>> extract(Trie<String,String> trie, String text, Boolean caseSensitive, Set<String> entityTypes, Set<String> additionalTypes) {
    Map<String, List<ExtractedEntity>> extractedEntities = new HashMap<>();

    for (String entityType : entityTypes) {
      extractedEntities.put(entityType, new ArrayList<>());
    }
    for (String entityType: additionalTypes) {
      if (!extractedEntities.containsKey(entityType)) {
        extractedEntities.put(entityType, new ArrayList<>());
      }
    }

    // Keeping the original text so we can give back the original casing for the text
    String originalText = text;

    // For case-insensitive rules the keys were lowercased at load time, so the text is lowered the
    // same way; lowering char by char keeps every index valid for originalText.
    if (!caseSensitive) {
      text = toLowerCaseSameLength(text);
    }

    // Do the matching
    Matcher m = pattern.matcher(text);
    while (m.find()) {
      int i = m.start();
      // Candidates start at two characters long, so one-character entries are never reported.
      int j = i + 2;
      if (j <= text.length()) {
        SortedMap<String, String> prefixMap = trie.prefixMap(text.substring(i, j));
        // grow the candidate one character at a time while it is still a prefix of some trie entry
        while (prefixMap != null && !prefixMap.isEmpty() && j <= text.length()) {
          if (prefixMap.containsKey(text.substring(i, j))) {
            // Example, case-insensitive with key "new york" -> city: in "Visit New York now" the
            // boundary at 6 grows to j=14, "new york" is a key and the char at 14 is a space, so
            // "New York" is recorded with start 6 and inclusive end 13. The loop keeps growing
            // after a hit, so a key "new york city" would also be reported.
            if ((j == text.length()) || text.substring(j, j + 1).matches("\\s|\\p{Punct}")) {
              String entityType = trie.get(text.substring(i, j));
              if (entityType != null) {
                Collection<ExtractedEntity> setOfEntities = extractedEntities.get(entityType);
                if (setOfEntities != null && j > i + 1) {
                  ExtractedEntity extractedEntity = new ExtractedEntity(originalText.substring(i, j), entityType, i, j - 1);
                  setOfEntities.add(extractedEntity);
                }
              }
            }
          }
          if (j >= text.length()) {
            break;
          } else {
            prefixMap = trie.prefixMap(text.substring(i, ++j));
          }
        }
      }
    }
    return extractedEntities;
  }

  /**
   * List files load before inline entries, and a later put for the same key replaces the type, so
   * an inline entry overrides a listed phrase.
   */
  private Trie<String,String> loadTrieForRule(LookupExtractionRule rule) throws Exception {
    Trie<String, String> trie = new PatriciaTrie<>();

    for (Map.Entry<String, List<String>> entity : rule.entityTypeMap.entrySet()) {
      for (String location :  entity.getValue()) {
        loadList(entity.getKey(), location, trie, rule.isCaseSensitive());
      }
    }
    for (Map.Entry<String, List<String>> entityType :  rule.additionalEntityMap.entrySet()) {
      for (String entity : entityType.getValue()) {
        if (rule.isCaseSensitive()) {
          trie.put(entity, entityType.getKey());
        } else {
          trie.put(toLowerCaseSameLength(entity), entityType.getKey());
        }
      }
    }
    return trie;
  }

  /**
   * Unlike String.toLowerCase, which can change a string's length for some characters, this maps
   * each char to exactly one char, keeping offsets aligned.
   */
  private static String toLowerCaseSameLength(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int k = 0; k < s.length(); k++) {
      sb.append(Character.toLowerCase(s.charAt(k)));
    }
    return sb.toString();
  }

  /**
   * Every line, including blank ones and any surrounding whitespace, becomes a key as read; a
   * missing resource only logs a warning and adds nothing.
   */
  private void loadList(String entityType, String location, Trie<String, String> trie, boolean caseSensitive) throws IOException {
    if (loader.exists(location)) {
      InputStream is = loader.get(location);
      log.info("Loading list from location {}", location);
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String s;
      while ((s = br.readLine()) != null) {
        if (caseSensitive) {
          trie.put(s, entityType);
        } else {
          trie.put(toLowerCaseSameLength(s), entityType);
        }
      }
      br.close();
      is.close();
    } else {
      log.warn("Could not find list resource at: {}", location);
    }
  }
}
