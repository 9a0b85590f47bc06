package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This stage cleans up and normalizes signals data.
 */
@AutoDiscover(type="signal-formatter")
public class SignalFormatterStage extends SimpleIndexStage<SignalFormatterConfig> {

  private static final Logger log = LoggerFactory.getLogger(SignalFormatterStage.class);

  Pattern urlPattern = Pattern.compile("^(?:.*):\\/\\/([\\w\\-\\.]+)(.*)$"); // match scheme://domain/path

  /**
   * Group 3 is the field before the first colon. Group 4 is the value with an optional "(...)" and
   * quotes stripped. For example, {!tag=abc}myfilter:("hard rock") gives "myfilter" and "hard
   * rock".
   */
  private final Pattern insightFilter =
    Pattern.compile("^(\\{\\!tag=(.*?)\\})?(.*?)\\:\\(?\"?(.*?)\"?\\)?$", Pattern.CASE_INSENSITIVE);

  private ObjectMapper mapper;
  private IgniteCache<String,String> latestRequestCache;

  @Inject
  public SignalFormatterStage(@Assisted StageAssistFactoryParams params, ObjectMapper mapper, Ignite ignite) {
    super(params);
    this.mapper = mapper;

    // Locking the shared Ignite instance makes stages built at the same time create the cache one
    // at a time. getOrCreateCache reuses an existing cache, and hasCacheAlready only decides the
    // log line.
    synchronized (ignite) {
      Collection<String> cacheNames = ignite.cacheNames();
      boolean hasCacheAlready = (cacheNames != null && cacheNames.contains("latestRequestSignal"));

      CacheConfiguration config = new CacheConfiguration();
      // The cache is replicated so a signal on any node can see a request cached on another.
      // Entries expire 5 minutes after creation, and under CreatedExpiryPolicy a later put of the
      // same key does not extend that.
      config.setCacheMode(CacheMode.REPLICATED);
      config.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES,5)));
      config.setName("latestRequestSignal");
      latestRequestCache = ignite.getOrCreateCache(config);
      if (!hasCacheAlready) {
        log.debug("Initialized replicated cache 'latestRequestSignal' using config: {}", config);
      }
    }
  }

  @Override
  public PipelineDocument process(PipelineDocument pipelineDocument, Context context) throws Exception {

    if (log.isDebugEnabled()) {
      log.debug("Incoming signal: " + (pipelineDocument != null ? mapper.writeValueAsString(pipelineDocument) : "NULL"));
    }

    // commands are assigned to the signal doc from the connector stage
    boolean isCommandsDocument = PipelineDocumentUtils.isCommandsDocument(pipelineDocument);

    // fields that we extract in the beginning
    PipelineField idField = removeField(pipelineDocument, "id", "params.id");
    // For each alias list, the first name with a non-null value wins and only that name is
    // removed; other aliases in the same doc are copied through unchanged. All extraction happens
    // before the result doc is built, so extracted fields never reach it under their incoming
    // names.
    PipelineField typeField = removeField(pipelineDocument, "type", "type", "params.type" );
    PipelineField timestampField = removeField(pipelineDocument, "timestamp", "timestamp_tdt","timestamp_dt","timestamp_tdt");
    PipelineField epochField = removeField(pipelineDocument, "epoch");
    PipelineField countField = removeField(pipelineDocument, "count", "params.count", "count_i");
    PipelineField weightField = removeField(pipelineDocument, "weight", "params.weight", "weight_d");
    PipelineField flagField = removeField(pipelineDocument, "flag", "flag_s");
    PipelineField docIdField = removeField(pipelineDocument, "docId", "params.docId", "doc_id", "params.doc_id");
    PipelineField userIdField = removeField(pipelineDocument, "userId", "params.userId", "user_id", "params.user_id", "params.username", "username");
    PipelineField userTokenField = removeField(pipelineDocument, "user_token", "params.user_token");
    PipelineField sessionIdField = removeField(pipelineDocument, "sessionId", "params.sessionId", "session_id_s", "session_id", "params.session_id", "params.session");
    PipelineField titleField = removeField(pipelineDocument, "title", "params.title", "title_s");
    PipelineField urlField = removeField(pipelineDocument, "url", "params.url", "url");
    PipelineField platformField = removeField(pipelineDocument, "platform", "params.platform", "platform_s");

    String platform = (platformField != null) ? String.valueOf(platformField.getValue()).trim() : "fusion";

    // * make sure type is defined and supported
    String type = (typeField != null) ? String.valueOf(typeField.getValue()).trim() : null;
    // A blank type counts as missing. An empty allowed-types set allows every type, and returning
    // null drops the signal.
    if (type != null && !type.isEmpty()) {
      // drop documents with type that is not on allowed set (if defined or non-empty set)
      if (!getConfiguration().getAllowedTypesSet().isEmpty() && !getConfiguration().getAllowedTypesSet().contains(type)) {
        getMetricRegistry().meter("allowedTypes.discard."+type).mark();
        return null;
      }
    } else {
      // drop documents with no signal type specified, unless config allows undefined type to be set
      if (getConfiguration().getUndefinedType() != null) {
        type = getConfiguration().getUndefinedType();
        getMetricRegistry().meter("undefinedType.set").mark();
      } else {
        getMetricRegistry().meter("undefinedType.discard").mark();
        return null; // drop event request signals w/o type
      }
    }

    // These params are removed before the result is built and are re-added at the end, sorted and
    // de-duplicated.
    Set<String> flSet = normalizeMultivalueParam(pipelineDocument, "params.fl");
    Set<String> ffSet = normalizeMultivalueParam(pipelineDocument, "params.facet.field");

    PipelineField fusionQueryIdField =
      removeField(pipelineDocument, "params.fusion_query_id", "params.fusionQueryId", "fusion_query_id", "fusionQueryId");

    // automatic aliasing
    if (fusionQueryIdField == null && "click".equals(type)) {
      // params.query_id becomes the fusion query id only for clicks, and only when no other alias
      // had a value.
      fusionQueryIdField = removeField(pipelineDocument, "params.query_id");
    }

    // set id field on doc
    if (pipelineDocument.getId() == null) {
      // pull the incoming id off the doc
      if (idField != null) {
        // need to convert to string
        pipelineDocument.setId(String.valueOf(idField.getValue()));
      } else {
        // use a generated UUID if id is not set on doc
        pipelineDocument.setId(UUID.randomUUID().toString());
        getMetricRegistry().meter("id.set").mark();
      }
    }

    // Date handling using joda ...must always see a date.
    DateTime timestamp = null;
    if (isCommandsDocument) {
      // commands docs get the current time as their timestamp
      timestamp = DateTime.now(DateTimeZone.UTC);
    } else if (timestampField!=null && timestampField.getValue()!=null) {
      // */timestamp defined on doc, true core signals format
      Object object = timestampField.getValue();
      // A Long is taken as epoch milliseconds in UTC. Any other type, Integer included, is parsed
      // from its string form by the configured DateUtils.
      if (object instanceof Long) {
        timestamp = new DateTime((long)object,DateTimeZone.UTC);
      } else {
        timestamp = getConfiguration().getDateUtils().parse(String.valueOf(object));
      }
    } else {
      // */epoch timestamp defined on doc, legacy format
      if (epochField!=null && epochField.getValue()!=null) {
        long epoch = DateUtils.toEpoch(String.valueOf(epochField.getValue()), false);
        if (epoch != Long.MIN_VALUE) {
          timestamp = new DateTime(epoch, DateTimeZone.UTC);
        }
      }
    }
    // A signal without a usable timestamp fails with an exception instead of being dropped.
    if (timestamp == null) {
      throw new ParseException("No timestamp field and/or value present in input document",0);
    }

    // Create result doc ...
    PipelineDocument result;

    // With flatten on, a new doc keeps the id, metadata and commands. With flatten off, the
    // incoming doc is changed and returned.
    if (getConfiguration().isFlatten()) {
      result = new PipelineDocument(pipelineDocument.getId());
      result.setMetadata(pipelineDocument.getMetadata());
      result.addCommands(pipelineDocument.getCommands());

      // flatten any complex structures as part of normalizing multi-value fields
      for (PipelineField field : pipelineDocument.getFlattenedFields()) {
        flatten(result, field.getName(), field.getValue(), field.getAnnotations(), field.getMetadata());
      }
    } else {
      result = pipelineDocument;
    }

    // sniff type ...
    if (type != null && type.startsWith("general ") && type.length() > 8) {
      type = type.substring(8);
    }
    result.setField("type", type);
    result.addHint("type", "type_string");

    // includes day of week, hour etc
    result.setField("timestamp", DateUtils.solrFormat(timestamp));
    result.addHint("timestamp", "type_date");

    // client-adjusted timestamp
    if ("click".equals(type)) {
      result.setField("tz_timestamp_txt", DateUtils.zonedFormat(timestamp));
    }

    // loose date mapping for faceting stuff
    result.setField("day_of_week", timestamp.dayOfWeek().getAsText(Locale.ENGLISH));
    result.setField("hour_of_day", timestamp.hourOfDay().getAsText(Locale.ENGLISH));
    result.setField("date_day", DateUtils.solrFormat(timestamp.withTimeAtStartOfDay()));
    result.setField("date_month", DateUtils.solrFormat(timestamp.withTimeAtStartOfDay().withDayOfMonth(1)));
    result.setField("date_year", DateUtils.solrFormat(timestamp.withTimeAtStartOfDay().withDayOfYear(1)));

    // flag?
    if (flagField != null) {
      result.setField("flag_s", flagField.getValue());
    } else {
      result.setField("flag_s", "event");
    }
    result.addHint("flag_s", "type_string");

    // handle query
    String origQ = null;
    PipelineField origQField = removeField(result, "query", "params.query", "query");
    if (origQField!=null &&  origQField.getValue()!=null) {
      origQ = String.valueOf(origQField.getValue());
      // An empty query counts as none. origQ keeps the raw text, which feeds has_query and the
      // query_id hash, while params.query gets the cleaned text.
      if (!origQ.isEmpty()) {
        String q = QueryUtils.cleanup(origQ, true, false);
        result.setField("params.query", q);
        result.addHint("params.query", "type_string");
        result.setField("query_orig_s", origQ);
        result.addHint("query_orig_s", "type_string");
      } else {
        origQ = null;
      }
    }
    // This matches the "*:*" the query_id hash uses when there is no query.
    if (origQ == null && "click".equals(type)) {
      result.setField("params.query", "*:*"); // if not a query action, just set it to *:*
    }

    /*
      From:
        {"query":"*:*","timestamp":1427582446441,"type":"query","flag":"init&result",
          "filters":["{!tag=makers:Toyota AND modelYear:2013 AND (makeIdent:\"4_22485\") AND bodyStyle:\"Sport Tourer\"}"],
          "appName":"auto","sessionId":"7d17fa6b-ac1f-4c4e-9299-b41df15723f8"}

      To:
        {"type":"request", "timestamp": 1422517127557}
        {"type":"request", "fq": ["makers:{ASD..%230}1960-03-20T10:01:56Z"], "filters": ["makers:Lancia AND date:1960-03-20"] }
    */
    List<PipelineField> filters = removeFields(result, "filterQueries", "params.filterQueries", "filters", "params.fq");
    log.debug("Extracted filters: {}", filters);
    String filtersForQueryId = "";
    if (!filters.isEmpty()) {

      // handle <prefix>.filter and <prefix>.fq settings from search-ui if not already
      if (!result.hasField("params.filter")) {
        // The insights rewrite runs only when the doc brought no params.filter of its own.
        filtersForQueryId = appendInsightsFilters(result, filters);
      }

      // the input may be a string repr of an array with escaped double-quotes using java .toString syntax, such as
      //    [\"brand_ss:(\\\"Panasonic\\\" OR \\\"SanDisk\\\")\"]
      // assumption being we can convert filter F into a string literal using the same scheme at Java's String .toString()
      // but with the double-quotes trimmed off first
      ArrayList<String> fqs = new ArrayList<String>();
      Collection<String> filterQueries = new ArrayList<String>();
      for (PipelineField f : filters) {
        Object o = f.getValue();
        if (o instanceof Collection) {
          for (Object v : (Collection)o) {
            filterQueries.add(String.valueOf(v));
          }
        } else {
          filterQueries.add(String.valueOf(o));
        }
      }

      // Duplicates are detected after cleanup, so filters that differ only in what cleanup removes
      // count once.
      Set<String> fqSet = new HashSet<String>();
      for (String fq : filterQueries) {
        // trim off leading/trailing \"
        String fqClean = QueryUtils.cleanup(fq, true, false);
        if (fqClean.length() == 0) // no filter for this one
          continue;
        if (fqSet.contains(fqClean))
          continue; // only preserve unique filter queries ...
        fqSet.add(fqClean);
        fqs.add(fqClean);
      }

      // found at least one unique filter query, so join them (sorted) into a single filter query key
      if (!fqs.isEmpty()) {
        // Sorting makes the same filters in any order give the same key; for example, "b:2" and
        // "a:1" join to "a:1 $ b:2".
        Collections.sort(fqs);
        StringBuilder sb = new StringBuilder();
        for (String fq : fqs) {
          if (sb.length() > 0)
            sb.append(" $ ");
          sb.append(fq);

          result.addField("filters_orig_ss", fq);
        }

        String filterQueryKey = sb.toString();
        result.setField("params.filterQueries", filterQueryKey);
        result.addHints("filters_orig_ss", "type_string", "field_multi_valued");
        result.addHint("params.filterQueries", "type_string");
      } // end unique filter quer(ies)
    } // end filter query normalization

    // request flags
    if ("request".equals(type)) {
      final String has_filters = "params.has_filters";
      if (!result.hasField(has_filters)) {
        // This is true only if params.filter exists now, either from the doc or from the insights
        // rewrite. Existing has_filters and has_clicks values are never overwritten.
        result.setField(has_filters, result.hasField("params.filter"));
      }
      final String has_clicks = "params.has_clicks";
      if (!result.hasField(has_clicks)) {
        result.addField(has_clicks, false);
      }
    }

    // */count
    if (countField != null) {
      result.addField("params.count", countField.getValue());
      result.addHint("params.count", "type_integer");
    } else if ("click".equals(type)) {
      result.addField("params.count", 1); // click events always have a 1 count
      result.addHint("params.count", "type_integer");
    }

    // */weight
    if (weightField != null) {
      result.addField("params.weight", weightField.getValue());
      result.addHint("params.weight", "type_double");
    }

    // item. generic */docId field that contains the unique item in the system that the signal is about
    if (docIdField != null) {
      result.addField("params.docId", docIdField.getValue());
      result.addHint("params.docId", "type_string");
    }

    // user*
    if (userIdField != null) {
      result.addField("params.userId", userIdField.getValue());
      result.addHint("params.userId", "type_string");
    }

    // user_token, falls back to the user id
    if (userTokenField != null) {
      result.addField("params.user_token", userTokenField.getValue());
    } else if (userIdField != null) {
      result.addField("params.user_token",userIdField.getValue());
    }

    // has_query ...
    if ("request".equals(type)) {
      // has_query is false for a missing query, an empty one, or the literal "null".
      result.addField("has_query", hasQuery(origQ));
    }

    // session*
    String sessionId = null;
    if (sessionIdField != null) {
      // For a list, only the first element is used. A blank session id counts as none, and then no
      // query_id is made.
      sessionId = flattenStringValue(sessionIdField.getValue());
      if (sessionId != null) {
        result.addField("params.sessionId", sessionId);
        result.addHint("params.sessionId", "type_string");
      }
    }

    // incoming titles/labels
    if (titleField != null) {
      result.addField("params.title", titleField.getValue());
      result.addHint("params.title", "type_string");
    }

    // url
    if (urlField != null) {
      // removeField only returns fields with a non-null value.
      String url = urlField.getValue().toString();

      // The anchored pattern matches at most once. A host with characters outside [\w.-], such as
      // an IPv6 literal, leaves url_domain and url_path unset.
      if (url.contains("://")) {
        result.addField("url_type", "absolute");

        // url domain and path
        Matcher matcher = urlPattern.matcher(url);
        while(matcher.find()){
          result.addField("url_domain", matcher.group(1));
          result.addField("url_path", matcher.group(2));
        }
      } else {
        result.addField("url_type", "relative");
        result.addField("url_domain", "localhost");
        result.addField("url_path", url);
      }

      Set<String> allFields = result.getAllFieldNames();
      if (allFields.contains("referrer")) {
        result.addField("origin_url", result.getFirstFieldValue("referrer").toString());
      }

      result.addField("params.url", url);
      result.addHint("params.url", "type_string");
    }

    // source platform
    result.addField("params.platform", platform);

    // param.filter
    List<PipelineField> filterFields = removeFields(result, "params.filter");
    if (filterFields != null && !filterFields.isEmpty()) {
      Set<String> filterSet = new TreeSet<String>();
      for (PipelineField pf : filterFields) {

        Object pfVal = pf.getValue();
        if (pfVal == null)
          continue;

        if (pfVal instanceof Collection) {
          for(Iterator pfIter=((Collection)pfVal).iterator(); pfIter.hasNext(); ) {
            String tmp = flattenStringValue(pfIter.next());
            if (tmp != null) {
              filterSet.add(tmp);
            }
          }
        } else {
          String pfStr = flattenStringValue(pf.getValue());
          if (pfStr != null) {
            filterSet.add(pfStr);
          }
        }
      }

      if (!filterSet.isEmpty()) {
        for (String f : filterSet) {
          result.addField("params.filter", f);
        }
        // This replaces the insights string, so the hash uses this sorted set.
        filtersForQueryId = StringUtils.toStringList(filterSet);
      }
    }

    // add a query_id if we have a sessionId and query
    if (sessionId != null) {
      // create query id for tracking requests and clicks with the same id
      String requestUniq = sessionId + ":" + ((origQ != null && !origQ.isEmpty()) ? origQ : "*:*") + ":" + filtersForQueryId;
      String requestHash = DigestUtils.sha1Hex(requestUniq.getBytes());
      log.debug("Created query_id={} from requestUniq={} for signal type {}", requestHash, requestUniq, type);
      result.setField("query_id", requestHash);

      // A request stores its doc id under the hash. Any other type looks it up, and only within
      // the 5-minute expiry.
      if ("request".equals(type)) {
        // cache this in ignite for clicks to reference later
        putCached(requestHash, result.getId());
      } else {
        // see if this is a click associated with an earlier request, save the request_id for joins
        String requestId = getCached(requestHash);
        if (requestId != null) {
          result.setField("request_id_s", requestId);
        }
      }
    }

    // Clicks always get a fusion_query_id, which is generated when none or a blank one is
    // supplied. Other types keep only a supplied, non-blank id.
    if (fusionQueryIdField != null) {
      String fusionQueryId = flattenStringValue(fusionQueryIdField.getValue());
      if (fusionQueryId != null) {
        result.addField("fusion_query_id", fusionQueryId);
      } else if ("click".equals(type)) {
        result.addField("fusion_query_id", UUIDUtils.shortAlphanumeric());
      }
    } else if ("click".equals(type)) {
      result.addField("fusion_query_id", UUIDUtils.shortAlphanumeric());
    }

    if (!flSet.isEmpty()) {
      for (String fl : flSet)
        result.addField("params.fl", fl);
    }

    if (!ffSet.isEmpty()) {
      for (String ff : ffSet)
        result.addField("facet_field_ss", ff);
    }

    if (log.isDebugEnabled()) {
      log.debug("Formatted signal: "+ mapper.writeValueAsString(result));
    }
    return result;
  }

  /**
   * Every value is split on commas, trimmed, and has blanks dropped into a sorted set; for
   * example, "id, title,,score" gives [id, score, title]. An absent param gives an immutable empty
   * set.
   */
  private Set<String> normalizeMultivalueParam(PipelineDocument pipelineDocument, String paramName) {
    PipelineField flField = removeField(pipelineDocument, paramName);
    if (flField != null) {
      Object flVal = flField.getValue();
      if (flVal != null) {
        Set<String> flSet = new TreeSet<String>();

        // even if the underlying data has multiple values here, we cannot rely on the multi-valued field to normalize
        // that so we store them in a Set instead, you can have content like: field(a),b,c OR field(a,c,s)
        if (flVal instanceof Collection) {
          for (Iterator<String> flIter = ((Collection<String>)flVal).iterator(); flIter.hasNext();) {
            appendToSet(flIter.next(), flSet);
          }
        } else {
          appendToSet(flVal.toString(), flSet);
        }
        return flSet;
      }
    }

    return Collections.EMPTY_SET;
  }

  /**
   * Returns the trimmed first element of a collection or the trimmed string form of the value.
   * Null, an empty collection or a blank value give null.
   */
  private String flattenStringValue(Object fieldVal) {
    if (fieldVal != null) {
      if (fieldVal instanceof Collection) {
        Collection coll = (Collection)fieldVal;
        if (!coll.isEmpty()) {
          String fieldValStr = coll.iterator().next().toString().trim();
          if (!fieldValStr.isEmpty()) {
            return fieldValStr;
          }
        }
      } else {
        String fieldValStr = fieldVal.toString().trim();
        if (!fieldValStr.isEmpty()) {
          return fieldValStr;
        }
      }
    }

    return null;
  }

  private boolean hasQuery(String origQ) {
    return (origQ != null && !origQ.isEmpty() && !"null".equals(origQ));
  }

  /**
   * Null leaves are skipped. After cleanup, runs of whitespace or dots in map keys become "_".
   * Collection and array elements repeat the same name, and every leaf carries the parent's
   * annotations and metadata.
   */
  private void flatten(PipelineDocument result, String name, Object v, List<Annotation> annotations, Map<String,String> metadata) {
    if (v==null) return;

    if (v instanceof Map) {
      for (Map.Entry<Object,Object> e : ((Map<Object,Object>)v).entrySet()) {
        // replace spaces and periods with _ to make safe for field names
        String safeName = QueryUtils.cleanup(String.valueOf(e.getKey()), false, false).replaceAll("[\\s\\.]+", "_");
        flatten(result, name+"."+safeName, e.getValue(), annotations, metadata);
      }
    } else if (v instanceof Collection) {
      for (Object o : (Collection)v) {
        flatten(result, name, o, annotations, metadata);
      }
    } else if (v instanceof Object[]) {
      for (Object o : (Object[])v) {
        flatten(result, name, o, annotations, metadata);
      }
    } else {
      // simple property
      PipelineField f = new PipelineField(name, v, annotations);
      f.setMetadata(metadata);
      result.addField(f);
    }
  }

  /**
   * Only the first field is returned, but every field of that name is removed, so extra values of
   * a multi-valued field are lost. Names holding only null values stay on the doc.
   */
  private PipelineField removeField(PipelineDocument pipelineDocument, String ...names) {
    for (String name : names) {
      PipelineField pipelineField = pipelineDocument.getFirstField(name);
      if (pipelineField != null && pipelineField.getValue() != null) {
        pipelineDocument.removeFields(name);
        return pipelineField;
      }
    }
    return null;
  }

  /**
   * The first name with any fields wins, and all of its fields are returned. An absent name gives
   * an immutable empty list, never null.
   */
  private List<PipelineField> removeFields(PipelineDocument pipelineDocument, String ...names) {
    for (String name : names) {
      List<PipelineField> fields = pipelineDocument.getFields(name);
      if (!fields.isEmpty()) {
        pipelineDocument.removeFields(name);
        return fields;
      }
    }
    return Collections.emptyList();
  }

  // some fields may be csv
  private final void appendToSet(String value, Set<String> set) {
    if (value != null) {
      for (String next : value.trim().split(",")) {
        next = next.trim();
        if (!next.isEmpty())
          set.add(next);
      }
    }
  }

  /**
   * Only the first value of each field is used, and unmatched filters are kept verbatim. For
   * example, contentType_ss:"Recipe" gives params.filter "contentType_ss/Recipe" and filter_field
   * "contenttype_ss". The sorted values are returned as one string for the query_id hash.
   */
  private final String appendInsightsFilters(PipelineDocument result, List<PipelineField> filters) {
    String insightsFilters = "";

    // toggle filter
    //    { "timestamp" : "2017-07-31T12:37:17Z", "type":"view", "params.fq":"{!tag=abc}{!tag=abc}myfilter:(\"hard rock\")" }
    // OR ixsadex filter
    //    { "timestamp":"2017-07-14T20:12:19Z", "type":"view", "params.fq":"contentType_ss:\"Recipe\"" }

    Set<String> filterValues = new HashSet<String>();
    for (PipelineField pf : filters) {
      String filter = flattenStringValue(pf.getValue());
      if (filter != null)
        filterValues.add(filter);
    }

    if (!filterValues.isEmpty()) {
      Set<String> formatted = new TreeSet<String>();
      Set<String> fields = new TreeSet<String>();
      for (String fv : filterValues) {
        // toggle filter express ...
        Matcher m = insightFilter.matcher(fv);
        if (m.matches() && m.group(4) != null) {
          fields.add(m.group(3));

          // rewrite facet value ( "/" rewritten to %2F in fq from search UI )
          String g4 = m.group(4).replace("\\","").replace("/","%2F");

          formatted.add(m.group(3)+"/"+g4);
        } else {
          formatted.add(fv);
        }
      }

      for (String ff : formatted) {
        result.addField("params.filter", ff);
      }
      for (String f : fields) {
        result.addField("params.filter_field", f.toLowerCase(Locale.ENGLISH));
      }

      insightsFilters = StringUtils.toStringList(formatted);
    }

    return insightsFilters;
  }

  private final String getCached(String key) {
    return (latestRequestCache != null) ? latestRequestCache.get(key) : null;
  }

  private final void putCached(String key, String value) {
    if (latestRequestCache != null && key != null) {
      // A null value removes the key so no earlier request id stays mapped to it.
      if (value != null) {
        latestRequestCache.put(key, value);
      } else {
        latestRequestCache.remove(key);
      }
    }
  }
}
