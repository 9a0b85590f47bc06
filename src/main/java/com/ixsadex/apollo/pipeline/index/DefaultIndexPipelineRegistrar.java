/*
 * Declares the stage configs and field-mapping rules for signal ingestion as constants, filling
 * the rule list in a static block. The constructor builds two pipelines from those constants:
 * "_signals_ingest" with five stages and "_system" with only the system Solr stage.
 * pipelinesToRegister hands both pipelines to the registrar base class, and no standalone stage
 * configs are registered.
 */
package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.UpdateRelatedDocConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.GeoipLookupConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SolrDynamicFieldNameMappingConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@AutoBindSingleton
public class DefaultIndexPipelineRegistrar extends AbstractIndexPipelineRegistrar {

  /**
   * The source pattern captures the whole field name, so a field such as title would move to
   * title_txt.
   */
  public static final StageConfig DEFAULT_SOLR_STAGE =
      new SolrIndexStageConfig("solr-default", true, null, null, false,
          new FieldMappingRule("/(^.*)$/", "$1_txt", FieldMappingRule.Operation.MOVE));

  /**
   * The same instance serves as the last stage of both pipelines built in the constructor. Unlike
   * the default Solr stage, it has no mapping rule and passes true where that one passes false.
   */
  public static final StageConfig SYSTEM_SOLR_STAGE =
      new SolrIndexStageConfig("solr-system", true, null, null, true, null);

  public static final StageConfig DEFAULT_DYN_MAPPING_STAGE =
      new SolrDynamicFieldNameMappingConfig("dyn-mapping-default", false, null, true, 100);

  /* Each of the following fields is moved from `params.<field_name>` to `<field_name>`, i.e. the `params.` prefix is dropped */
  private static final String[] MOVE_PARAMS_FIELDS = {"timestamp", "user", "user_token", "url", "label",
          "ctype", "host", "ip_address", "app_id", "has_query", "has_clicks", "has_filters",
          "domain", "filter_field", "filter", "twigkitRequestToken", "response_type",
          "anonymous", "browser_name", "browser_type", "browser_version", "ctx_curr_path",
          "ctx_curr_query", "ctx_prev_path", "ctx_prev_path_original", "ctx_prev_query",
          "ctx_prev_uri", "locale", "orientation", "os_device", "res_offset", "os_group",
          "os_id", "os_manufacturer", "os_name", "page_title", "path", "path_transition",
          "query_transition", "query_type", "referrer", "referrer_domain", "request_transition",
          "res_pos", "user_roles", "url_domain", "url_path", "url_type", "score", "hits", "rows",
          "qtime", "collection", "page", "platform", "http_method"};

  /**
   * The initial capacity equals the number of params fields, and the list grows past it when the
   * fixed rules are appended in the static block below.
   */
  private static final List<FieldMappingRule> mappings = new ArrayList<>(MOVE_PARAMS_FIELDS.length);

  static {
      // Each name yields one MOVE rule. For example, "user" gives params.user to user, and all of
      // these rules precede the fixed rules in the list.
      for (String f : MOVE_PARAMS_FIELDS) {
        mappings.add(new FieldMappingRule("params." + f, f, FieldMappingRule.Operation.MOVE));
      }
      // Several source fields get a COPY rule and then a MOVE rule, producing two targets. For
      // example, timestamp is copied to timestamp_tdt and then moved to date, and params.query is
      // copied to query and then moved to query_t. In the first of the last two patterns, the
      // lookbehind rejects names ending in an underscore plus one or two characters. So
      // params.color matches it and becomes params.color_ss, while params.color_s does not match
      // it but can match the second pattern, giving params_color_s.
      mappings.addAll(Arrays.asList(
          // Preserve `type` field in signals
          new FieldMappingRule("type", "type", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("params.type", "type", FieldMappingRule.Operation.MOVE),
          // Move weight and query fields into more appropriate field names
          new FieldMappingRule("flag", "flag_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.flag", "flag_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("timestamp_tdt", "timestamp_tdt", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("timestamp", "timestamp_tdt", FieldMappingRule.Operation.COPY),
          new FieldMappingRule("timestamp", "date", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.count", "count_i", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.weight", "weight_d", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.query", "query", FieldMappingRule.Operation.COPY),
          new FieldMappingRule("params.query", "query_t", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.doc_ids_s", "doc_ids_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.docId", "doc_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.userId", "user_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.user_id", "user_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.filterQueries", "filters_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.click_type", "ctype", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.offset", "res_offset", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.query_object", "query_object", FieldMappingRule.Operation.DELETE),
          new FieldMappingRule("query_hash", "query_hash", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("request_id_s", "request_id_s", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("has_query", "has_query", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("has_clicks", "has_clicks", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("params.start", "res_offset", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.lw.pipelineId", "pipeline_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.q", "query", FieldMappingRule.Operation.DELETE),
          new FieldMappingRule("params.numdocs", "hits", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.totaltime", "time", FieldMappingRule.Operation.COPY),
          new FieldMappingRule("params.totaltime", "totaltime", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.fl", "fields", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.doc_ids", "doc_ids", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.bq", "boost_query_ss", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.username", "user_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.session_id", "session", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.sessionId", "session", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.session", "session", FieldMappingRule.Operation.MOVE),
          // Fusion experiment information
          new FieldMappingRule("params.fusionExperimentId", "experiment_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.fusionExperimentSignalsCollection", "experiment_collection", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.queryId", "query_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.query_id", "query_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("query_id", "query_id", FieldMappingRule.Operation.KEEP),
          new FieldMappingRule("facet_field_ss", "facet_field_ss", FieldMappingRule.Operation.KEEP),

          // fusion query ID
          new FieldMappingRule("params.fusionQueryId", "fusion_query_id", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.fusionQueryId", "fusion_query_id", FieldMappingRule.Operation.KEEP),

          new FieldMappingRule("params.fusionExperimentVariant", "experiment_variant", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.isFusionQuery", "is_fusion_query", FieldMappingRule.Operation.MOVE),

          // all those not explicitly mapped (i.e. move_params_fields) should be dynamically sniffed
          new FieldMappingRule("/params\\.(.*)(?<!_.{1,2})$/", "params.$1_ss", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("/params\\.(.*)/", "params_$1", FieldMappingRule.Operation.MOVE)
      ));
  }
  /**
   * Static initialisers run in textual order, so the static block above has already filled the
   * mappings list when this config is built.
   */
  public static final FieldMappingConfig SIGNALS_INGEST_FIELD_MAPPING_STAGE =
      new FieldMappingConfig("mapping-signals", mappings, null);

  /**
   * This is the first stage of the signals ingest pipeline, ahead of field mapping.
   */
  public static final SignalFormatterConfig SIGNALS_INGEST_FORMATTER_STAGE =
      new SignalFormatterConfig("ingest-signals", true, null, "general", "en-US");

  /**
   * Names ip_address and host, which are among the fields the mapping stage moves out of params.
   * The mapping stage comes right before this one in the signals pipeline.
   */
  public static final GeoipLookupConfig GEOIP_LOOKUP_CONFIG_STAGE =
      new GeoipLookupConfig("geo-lookup", null, "ip_address", "host");

  /**
   * The query templates use request_id_s and query_id, which the mapping rules keep, and sort on
   * timestamp_tdt, which the rules copy from timestamp. The condition tests type, which the rules
   * keep or move from params.type. When the condition holds, has_clicks is set to "true".
   */
  public static final UpdateRelatedDocConfig UPDATE_HAS_CLICK_ON_REQUEST_STAGE =
      new UpdateRelatedDocConfig("update-has_clicks-on-request", null, "id:${request_id_s} AND has_clicks:false",
          "+query_id:\"${query_id}\" +type:request +has_clicks:false", "timestamp_tdt desc",
          "type == click", Arrays.asList(new KeyValue("has_clicks", "true")), "id", null, 120);

  /**
   * Both definitions are built once per registrar in the constructor and returned on every call to
   * pipelinesToRegister.
   */
  private final IndexPipelineDefinition signalsIngestPipeline;
  private final IndexPipelineDefinition systemPipeline;

  @Inject
  public DefaultIndexPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
    // This mutates the shared static config, so every holder of the constant sees the new label.
    UPDATE_HAS_CLICK_ON_REQUEST_STAGE.updateLabel("Update has_clicks flag");
    // Stage order: format, map fields, geo lookup, index to system Solr, then update the related
    // request document. The later stages read field names that the mapping stage produces. The
    // pipeline gets an empty properties map.
    signalsIngestPipeline =
            new IndexPipelineDefinition("_signals_ingest",
                    Arrays.asList(SIGNALS_INGEST_FORMATTER_STAGE, SIGNALS_INGEST_FIELD_MAPPING_STAGE,
                        GEOIP_LOOKUP_CONFIG_STAGE, SYSTEM_SOLR_STAGE, UPDATE_HAS_CLICK_ON_REQUEST_STAGE),
                    Collections.emptyMap());
    systemPipeline =
            new IndexPipelineDefinition("_system",
                    Arrays.asList(SYSTEM_SOLR_STAGE),
                    Collections.emptyMap());
  }

  /**
   * The pipelines carry their stage configs inline, so none are registered separately.
   */
  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  /**
   * Returns a new list on each call, with "_system" first and "_signals_ingest" second, holding
   * the same definition objects each time.
   */
  @Override
  protected List<IndexPipelineDefinition> pipelinesToRegister() {
    return Arrays.asList(
        systemPipeline,
        // our default pipeline for signals ingest
        signalsIngestPipeline);
  }
}
