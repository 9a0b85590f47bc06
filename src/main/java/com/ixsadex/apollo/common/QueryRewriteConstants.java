package com.ixsadex.apollo.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface fields are implicitly public static final. The String constants here are compile-time
 * constants inlined into callers, so changing a value requires recompiling those callers.
 */
public interface QueryRewriteConstants {
  String QUERY_REWRITE_PATH = "/query-rewrite";

  /**
   * This is the "built-in" service for managing Query Rewrite strategies
   * using the core index.
   */
  String QUERY_REWRITE_SERVICE = "query-rewrite";

    String DEFAULT_CONFIG_TEMPLATE = "solr/conf/query_rewrite.zip";

    /**
     * Collection name where strategies are stored
     */
  String QUERY_REWRITE = "query_rewrite";

    /**
     * Collection name where staged strategies are stored
     */
    String QUERY_REWRITE_STAGING = "query_rewrite_staging";

    /**
     * Name of the staging version for this collection name
     */
    String QUERY_REWRITE_STAGING_SUFFIX = "_query_rewrite_staging";

    /**
     * Collection name where job reports are stored.
     */
    String JOB_REPORTS = "job_reports";

    /**
     * Built-in version of job reports must end in _job_reports
     */
    String JOB_REPORTS_SUFFIX = "_job_reports";

    /**
     * DOC_TYPE holds the document kind. The queries below match it against values such as "rule"
     * and "query_rewrite".
     */
    String DOC_TYPE = "doc_type";
    String ID_FIELD = "id";
    String TYPE_FIELD = "type";
    String SURFACE_FORM = "surface_form";
    String ACTION_FIELD = "action";
    String OUTPUT_FIELD = "output";
    String SOURCE_FIELD = "source";
    String SOURCE_TYPE_FIELD = "sourceType";
    String CREATED_ON_FIELD = "createdOn";
    String REVIEWED_ON_FIELD = "reviewedOn";
    String REVIEWER_FIELD = "reviewer";
    String REVIEW_FIELD = "review";
    String TAGS_FIELD = "tags";
    String CONFIDENCE_FIELD = "confidence";
    String POPULARITY_FIELD = "popularity";
    String ID_SEP = "-";

    String DEPLOYED_FIELD = "deployed";

    // for tagger docs
    String WORD_COUNT = "word_count";

    // a dynamic field
    String EXTRACTED_PHRASE = "extracted_phrase";
    String BOOST = "boost";
    String SLOP = "slop";
    String PHRASE_COUNT = "phrase_count";

    // for rule docs
    String RULE = "rule";
    /**
     * This evaluates to the query "doc_type:rule".
     */
    String RULE_NOT_NULL = DOC_TYPE + ":" + RULE;
    String ENABLED_FIELD = "enabled";
    String EFFECTIVE_RANGE_FIELD = "effective_range";

    String SEARCH_TERMS_KEYWORD_FIELD = "search_terms_keywords"; // split on whitespace
    String SEARCH_TERMS_FIELD = "search_terms";

    String MATCHING_FIELD = "matching";
    String NAME_FIELD = "name";
    String DESCRIPTION_FIELD = "description";
    String DISPLAY_TYPE_FIELD = "display_type";
    String PRIORITY_FIELD = "priority";
    String FIELD_NAME = "field_name";
    String FIELD_VALUES = "field_values";
    String BOOST_PARAM_FIELD = "boost_param";
    String BOOST_QUERY_FIELD = "boost_query";
    String USE_QEC_FIELD = "use_qec";

    String RESPONSE_VALUES = "response_values";
    String QUERY_FIELD = "query";
    String DOC_ID_FIELD = "docId";
    String WEIGHT_FIELD = "weight";
    String ROLLUP = "rollup";
    String GROUPS_FIELD = "groups";
    String UPDATED_ON_FIELD = "updatedOn";

    String KEYS_FIELD = "keys";
    String VALUES_FIELD = "values";

    // for params 
    String PARAM_KEYS_FIELD = "param_keys";
    String PARAM_VALUES_FIELD = "param_values";
    String PARAM_POLICIES_FIELD = "param_policies";

    String PARAMS_FIELD = "params";
    String FILTERS_FIELD = "filters";
    String FILTERS_NORMALIZED_FIELD = "filters_normalized";

    // for Facet Sync
    String FACET_DATA = "facet_data";

    // indicates that a doc is unpublished edits
    String HAS_EDITS = "has_edits_s";

    // indicates the publish/unpublished doc is deleted
    String IS_DELETED = "is_deleted";

    // indicates the work in progress session id
    String EDIT_SESSION_ID = "edit_session_id";

    String PIPELINE_ID = "pipeline_id";

    String PIPELINE_RETURN_PARAMS = "pipeline_return_params";
    String PIPELINE_RETURN_PARAM_KEYS = "pipeline_return_param_keys";
    String PIPELINE_RETURN_PARAM_POLICIES = "pipeline_return_param_policies";

    String CUSTOM_TYPE = "custom_type";
    String SCHEMA_FIELD = "schema";
    String BANNER = "Banner";
    String REDIRECT = "Redirect";
    String BANNER_ZONE = "zone";
    String BANNER_URL = "banner_url";
    String REDIRECT_URL = "redirect_url";

    String SPELL_CORRECTIONS = "spell_corrections_enabled";
    String PHRASE_BOOSTING = "phrase_boosting_enabled";
    String SYNONYM_EXPANSION = "synonym_expansion_enabled";
    String TAIL_REWRITES = "tail_rewrites_enabled";

    /**
     * In Lucene query syntax "+" makes a clause required, so this matches only documents that are
     * rules and are enabled.
     */
    String HAS_ACTIVE_RULES = "+doc_type:rule +enabled:true";
    /**
     * This evaluates to "+doc_type:query_rewrite" and is built from QUERY_REWRITE, so changing
     * that constant changes this query too.
     */
    String HAS_ACTIVE_TAGGER = "+doc_type:" + QUERY_REWRITE;

    /**
     * The topic name contains a space and must be matched exactly.
     */
    String QUERY_REWRITE_NOTIFICATIONS_TOPIC = "query_rewrite notifications";

    /**
     * The "lw.rules." params are written out in full rather than built from LW_RULES. Changing
     * LW_RULES does not change them.
     */
    String LW_RULES = "lw.rules";
    String SIMULATE_COLLECTION_PARAM = "lw.rules.simulate";
    String RULES_EXCLUDE = "lw.rules.exclude";
    String RULES_DEBUG = "lw.rules.debug";
    String TAGGER_DEBUG = "lw.tagger.debug";
    String SKIP_RESPONSE_SIGNAL = "lw.skip_response_signal";
    String TAGGER_TAGS_IN_CONTEXT = "lw.tagger.tags";
    String TAGGER_ORIG_QUERY = "lw.tagger.original_query";
    String TAGGER_DISABLE = "lw.tagger.disable";

    String SYNONYM_FIELD = "synonym";
    String SYNONYM_CONTEXT_FIELD = "context";
    String SYNONYM_DIRECTION_FIELD = "direction";
    String SYNONYM_MAPPINGS_FIELD = "mappings";
    String SYNONYM_SIMILARITY_FIELD = "similarity";

    String COUNT_FIELD = "count";

    String SYNONYM_CATEGORY_FIELD = "category";
    String SYNONYM_SUGGESTION_FIELD = "suggestion";

    // Field used for filtering a set of docs to a particular "context"
    // without requiring each doc to have a separate "context" field.
    String SYN_CONTEXT = "syn_context";


    /**
     * Defines which QueryRewrite Strategies are supported by reporting and analytics reports.
     * If any strategy types are added or removed to any of the supported mechanisms described
     * in this file, they need to be added or removed here.
     */
    public static Set<String> supportedStrategyTypes = new HashSet<>(Arrays.asList(
        "rule",
        "synonym",
        "tail",
        "spell",
        "phrase"));
}
