/*
 * Drops response documents that satisfy every configured match rule and records how many were
 * dropped. process returns early when there is no response or no rules. Otherwise it runs
 * applyRules over the flat document list, or over each group's list for grouped responses, and
 * writes each pruned list back. It then stores the summed count in the context. applyRules removes
 * documents in place through the list iterator.
 */
package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.responses.ResponseDocExcludeQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Removes documents from the result set that match all configured rules.
 */
@AutoDiscover(type="result-doc-exclusion")
public class ResponseDocExcludeQueryStage extends QueryStage<ResponseDocExcludeQueryStageConfig> {

  /**
   * The removal count, including zero, is set under this context key, but not when process returns
   * early.
   */
  public static final String CONTEXT_KEY_NUM_REMOVED = "ResultDocExcludeQueryStage.numDocsRemoved";

  @Inject
  public ResponseDocExcludeQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    if (!message.response.isPresent()) {
      return message; // nothing to do if there's no Response
    }

    List<MatchRule> rules = getConfiguration().getMatchRules();
    if (rules == null || rules.isEmpty()) {
      return message; // nothing to do if there are no match rules to apply
    }

    AbstractResponse innerResponse = message.response.get().getInnerResponse();
    List<ResponseDocument> docs = innerResponse.getDocuments();

    int numDocsRemoved = 0;
    if (!innerResponse.isGrouped()) {
      numDocsRemoved += applyRules(rules, docs);      
      innerResponse.updateDocuments(docs);
    } else {
      // have to apply to each group
      for (String groupKey : innerResponse.getGroupValues()) {
        List<ResponseDocument> docsInGroup = innerResponse.getDocumentsForGroupValue(groupKey);
        numDocsRemoved += applyRules(rules, docsInGroup);      
        innerResponse.updateDocumentsForGroupValue(groupKey, docsInGroup);       
      }
    }    
    context.set(CONTEXT_KEY_NUM_REMOVED, numDocsRemoved);

    return message;
  }

  @SuppressWarnings("unchecked")
  private int applyRules(List<MatchRule> rules, List<ResponseDocument> docs) {
    int numDocsRemoved = 0;
    ListIterator<ResponseDocument> it = docs.listIterator();
    for (; it.hasNext();) {
      ResponseDocument doc = it.next();
      // Counts how many rules this document satisfies; each rule adds at most one.
      int matches = 0;
      for (MatchRule rule : rules) {
        Pattern pattern = rule.getPattern();
        Object val = doc.getField(rule.getField());
        // A missing field fails that rule, so the document is kept. With rules type=pdf and
        // tags=draft, a pdf with no tags gets 1 of 2 matches and stays.
        if (val == null) continue;
        
        // For a multi-valued field one matching element is enough, and the break stops a rule from
        // counting twice. matches() needs the whole string form of the value to fit the pattern,
        // not just a substring.
        if (val instanceof Collection) {
          for (Object item : (Collection<Object>)val) {
            if (pattern.matcher(String.valueOf(item)).matches()) {
              ++matches;
              break;
            }
          }
        } else {
          if (pattern.matcher(String.valueOf(val)).matches()) {
            ++matches;
          }
        }
      }
      
      // need to satisfy all rules to remove the doc
      if (matches == rules.size()) {
        // Removing through the iterator edits the caller's list directly and avoids
        // ConcurrentModificationException. That same list is then passed to the update method.
        it.remove();
        ++numDocsRemoved;
      }      
    }
    
    return numDocsRemoved;
  }
  
  public Class<ResponseDocExcludeQueryStageConfig> getStageConfigClass() {
    return ResponseDocExcludeQueryStageConfig.class;
  }
  
}
