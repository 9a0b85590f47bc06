/*
 * Keeps documents in memory. Each document's add, delete, delete_query and commit commands are
 * applied in order, and a document with no commands is added. ids holds the stored ids in order
 * while docs maps each id to a copy. Deletes by query use the small field:value parser in
 * findMatch and then delete each hit. reset clears all state and reattaches the counters map to
 * status.
 */
package com.ixsadex.connectors.mock;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.lucene.search.BooleanClause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockSink {
  private static final Logger LOG = LoggerFactory.getLogger(MockSink.class);

  /**
   * ids sets the iteration order for getDocs and findMatch and holds the same keys as docs;
   * deletedIds and deleteQueries record past deletions.
   */
  LinkedHashSet<String> ids = new LinkedHashSet<>();
  HashMap<String, PipelineDocument> docs = new HashMap<>();
  LinkedHashSet<String> deletedIds = new LinkedHashSet<>();
  LinkedHashSet<String> deleteQueries = new LinkedHashSet<>();
  /**
   * Field that delete matches against; with the default id it works on document ids, otherwise it
   * scans stored field values.
   */
  String uniqueKey = "id";
  protected Map<String, Number> counters = new ConcurrentHashMap<>();
  protected Map<String, Object> status = new ConcurrentHashMap<>();

  public void reset() {
    LOG.info("reset");
    status.clear();
    counters.clear();
    // Putting counters back under status after clearing makes getStatus expose the live counter
    // map; before the first reset, status is empty.
    status.put("counters", counters);
    docs.clear();
    ids.clear();
    deletedIds.clear();
    deleteQueries.clear();
  }
  
  public void incrementCounter(String name) {
    incrementCounter(name, 1L);
  }
  
  /**
   * Synchronized so the get-then-put of a new counter cannot create two AtomicLongs for one name;
   * values in counters must be AtomicLong or the cast fails.
   */
  public synchronized void incrementCounter(String name, Number value) {
    AtomicLong c = (AtomicLong)counters.get(name);
    if (c == null) {
      c = new AtomicLong();
      counters.put(name, c);
    }
    c.addAndGet(value.longValue());
  }
  
  private static final Number ZERO = Long.valueOf(0L);
  
  public Number getCounter(String name) {
    Number n = counters.get(name);
    if (n != null) return n;
    return ZERO;
  }
  
  public Map<String, Number> getCounters() {
    return counters;
  }
  
  public Map<String, Object> getStatus() {
    return status;
  }

  public String getUniqueKey() {
    return uniqueKey;
  }

  public void setUniqueKey(String uniqueKey) {
    this.uniqueKey = uniqueKey;
  }

  public Set<String> getDeletedIds() {
    return Collections.unmodifiableSet(deletedIds);
  }

  public Set<String> getDeleteQueries() {
    return Collections.unmodifiableSet(deleteQueries);
  }

  /**
   * The input is copied first and the copy is what add stores; the returned list holds the
   * original input.
   */
  public List<PipelineDocument> process(PipelineDocument doc, Context ctx) throws Exception {
    ctx.getString("pipeline");
    PipelineDocument cdoc = new PipelineDocument(doc);
    List<Command> commands = cdoc.getCommands();
    if (commands == null || commands.isEmpty()) {
      add(cdoc);
    } else {
      for (Command command : commands) {
        if (command.getName().equals("delete")) {
          delete(doc.getId());
        } else if (command.getName().equals("add")) {
          add(cdoc);
        } else if (command.getName().equals("delete_query")) {
          deleteByQuery((String)command.getParams().get("query"));
        } else if (command.getName().equals("commit")) {
          commit();
        } else {
          LOG.warn("Unknown command ignored: " + command);
        }
      }
    }
    return Collections.singletonList(doc);
  }
  
  public synchronized void add(PipelineDocument input) {
    incrementCounter("input");
    PipelineDocument doc = new PipelineDocument(input);
    String id = doc.getId();
    // Null, blank or literal null ids count toward input and failed and abort the add with a
    // RuntimeException.
    if (id == null || id.trim().equals("") || id.trim().equals("null")) {
      incrementCounter("failed");
      throw new RuntimeException("invalid value of id field " + getUniqueKey() + "=" + id);
    }
    incrementCounter("new");
    // Removing before re-adding moves an updated id to the end of the LinkedHashSet, since
    // re-inserting a present element keeps its old place; new is counted for updates too.
    if (ids.remove(id)) {
      LOG.debug("updated doc " + id);
    } else {
      LOG.debug("added doc " + id + ":" + doc.toString());
    }
    ids.add(id);
    docs.put(id, doc);
  }
  
  public void commit() {
    
  }
  
  public synchronized void delete(String id) {
    // Counted even when nothing is removed; with the id key, deletedIds records "+ id" for a
    // removal and "- id" for an absent id.
    incrementCounter("deleted");
    if ("id".equals(uniqueKey)) {
      if (ids.remove(id)) {
        LOG.debug("deleted doc " + id);
        docs.remove(id);
        deletedIds.add("+ " + id);
      } else {
        deletedIds.add("- " + id);
        LOG.info("delete doc " + id + " (not present)");
      }
    } else {
      // Matches are collected first and removed afterwards, because removing from ids while
      // iterating it would throw ConcurrentModificationException; a document matches when any
      // value of its uniqueKey field, as a string, equals id.
      List<PipelineDocument> docs = new ArrayList<>();
      for (String docId : ids) {
        PipelineDocument d = this.docs.get(docId);
        List<PipelineField> flds = d.getFields(uniqueKey);
        if (flds == null) continue;
        for (PipelineField f : flds) {
          if (String.valueOf(f.getValue()).equals(id)) {
            docs.add(d);
            break;
          }
        }
      }
      for (PipelineDocument doc : docs) {
        ids.remove(doc.getId());
        this.docs.remove(doc.getId());
        LOG.debug("deleted doc " + doc.getId());
        deletedIds.add(doc.getId());
      }
    }
  }
  
  public synchronized void deleteByQuery(String query) {
    // Both branches delete every case-insensitive findMatch hit and record the count with the
    // query, for example "3 title:foo".
    if (query.indexOf(' ') == -1 && query.indexOf(':') != -1) {
      List<PipelineDocument> docs = findMatch(query, true);
      LOG.info("delete term query " + query + " (matched " + docs.size() + " docs)");
      int cnt = 0;
      for (PipelineDocument doc : docs) {
        String id = doc.getId();
        cnt++;
        delete(id);
      }
      deleteQueries.add(cnt + " " + query);
    } else {
      List<PipelineDocument> docs = findMatch(query, true);
      int cnt = 0;
      LOG.info("delete simple query " + query + " (matched " + docs.size() + " docs)");
      for (PipelineDocument doc : docs) {
        String id = doc.getId();
        cnt++;
        delete(id);
      }
      deleteQueries.add(cnt + " " + query);
    }
  }
  
  /**
   * Returns documents in ids order: oldest first, with updated ones moved to the end.
   */
  public List<PipelineDocument> getDocs() {
    List<PipelineDocument> res = new ArrayList<>(docs.size());
    for (String id : ids) {
      res.add(docs.get(id));
    }
    return res;
  }
  
  public Set<String> getDocIds() {
    return ids;
  }
  
  public PipelineDocument getDoc(String id) {
    return docs.get(id);
  }
  
  /**
   * One parsed query clause: term is set for plain text, regex when the text has ? or *.
   */
  static class Clause {
    String fld;
    String term;
    Pattern regex;
    BooleanClause.Occur occur;
  }

  public List<PipelineDocument> findMatch(String pattern, boolean ignoreCase) {
    List<PipelineDocument> res = new ArrayList<>();
    if ("*:*".equals(pattern)) {
      for (String id : ids) {
        res.add(docs.get(id));
      }
      return res;
    }
    String[] parts = pattern.split("\\s+");
    ArrayList<Clause> clauses = new ArrayList<>();
    BooleanClause.Occur occur = null;
    for (String part : parts) {
      // AND makes the next clause MUST and promotes the previous clause from SHOULD, so title:a
      // AND body:b yields two MUST clauses; NOT and OR affect only the next clause, and a clause
      // with no operator is SHOULD.
      if (part.equals("AND")) {
        occur = BooleanClause.Occur.MUST;
        if (clauses.size() > 0) {
          Clause clause = clauses.get(clauses.size() - 1);
          if (clause.occur.equals(BooleanClause.Occur.SHOULD)) {
            clause.occur = BooleanClause.Occur.MUST;
          }
        }
        continue;
      } else if (part.equals("NOT")) {
        occur = BooleanClause.Occur.MUST_NOT;
        continue;
      } else if (part.equals("OR")) {
        occur = BooleanClause.Occur.SHOULD;
        continue;
      }
      if (occur == null) occur = BooleanClause.Occur.SHOULD;
      Clause clause = new Clause();
      clause.occur = occur;
      occur = null;
      
      int idx = part.indexOf(':');
      // Every clause needs the field:value form; text without a colon is rejected.
      if (idx == -1) {
        throw new UnsupportedOperationException("clause without field is not supported: " + part);
      }
      String fld = part.substring(0, idx);
      String q = part.substring(idx + 1);
      if (ignoreCase) {
        q = q.toLowerCase(Locale.US);
      }
      clause.fld = fld;
      if (q.indexOf('?') == -1 && q.indexOf('*') == -1) { // non-regex query
        clause.term = q;
      } else {
        // The lowercased text is compiled unchanged as a Java regex, so foo* means fo followed by
        // any number of o, and find matches it anywhere in a value; a pattern that fails to
        // compile becomes UnsupportedOperationException.
        try {
          clause.regex = Pattern.compile(q);
        } catch (Exception e) {
          throw new UnsupportedOperationException("unsupported clause '" + q + "' in query '" + pattern + "'");
        }
      }
      clauses.add(clause);
    }
    // OK, this is our simplistic parser, now let's implement
    // the matching functions
    for (String id : ids) {
      PipelineDocument doc = docs.get(id);
      boolean add = false;
      // initializations based on clause types
      if (clauses.get(0).occur.equals(BooleanClause.Occur.MUST)) {
        add = true;
      }
      for (Clause clause : clauses) {
        boolean matches = false;
        List<PipelineField> flds = doc.getFields(clause.fld);
        if (flds == null || flds.isEmpty()) {
          // a missing field only fails MUST clauses
          if (clause.occur.equals(BooleanClause.Occur.MUST)) {
            add = false;
          }
          continue;
        }
        for (PipelineField f : flds) {
          Object value = f.getValue();
          String text = String.valueOf(value);
          if (ignoreCase) {
            text = text.toLowerCase(Locale.US);
          }
          if (clause.regex != null) {
            if (clause.regex.matcher(text).find()) {
              matches = true;
            }
            continue;
          } else {
            // Plain terms match as substrings of any value, so title:foo matches a title of food.
            if (text.indexOf(clause.term) != -1) {
              matches = true;
            }
          }
        }
        // SHOULD can turn a document on, MUST can only keep or clear it, and MUST_NOT clears it on
        // any match; clauses apply in query order.
        if (clause.occur.equals(BooleanClause.Occur.SHOULD)) {
          add = add || matches;
        } else if (clause.occur.equals(BooleanClause.Occur.MUST)) {
          add = add && matches;
        } else {
          if (matches) add = false;
        }
      }
      if (add) {
        res.add(doc);
      }
    }
    return res;
  }
}
