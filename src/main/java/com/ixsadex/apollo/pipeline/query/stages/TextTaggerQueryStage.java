/*
 * Rewrites one query parameter using rules looked up through a text tagger in a query-rewrite
 * collection. The collection is resolved from the config, or from the `lw.rules.simulate` request
 * parameter. A first lookup for spell and tail rules runs only when no filter override is set. A
 * tail rule that covers the whole query replaces it and ends the stage, while spell corrections
 * replace the text used by the later passes. A second lookup for phrase and synonym rules follows.
 * Its tags are either saved in the context, or applied: phrase tags become `bq` boosts and the
 * rest rewrite the output parameter. Tags applied while `lw.tagger.debug` is on collect in the
 * context under `lw.tagger.tags`.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.TextTaggerQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.sidecar.EmbeddedTaggerSidecarLookup;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupComponent;
import com.ixsadex.apollo.pipeline.query.sidecar.TaggerSidecarLookup;
import com.ixsadex.apollo.query_rewrite.QueryRewriteStore;
import com.ixsadex.apollo.query_rewrite.Tag;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "text-tagger")
/**
 * Tags query with synonyms, spell corrections, and phrases deployed to the tagger.
 */
public class TextTaggerQueryStage extends QueryStage<TextTaggerQueryStageConfig> implements QueryRewriteConstants  {

  private static final Logger log = LoggerFactory.getLogger(TextTaggerQueryStage.class);

  private final CollectionComponent collectionComponent;
  private final ObjectMapper objectMapper;
  private final QueryRewriteStore queryRewriteStore;
  private final SidecarLookupComponent sidecarLookupComponent;

  private static final MultivaluedMap<String, String> requestHeaders = new MultivaluedHashMap<>();

  static {
    requestHeaders.putSingle("Content-Type", "text/plain");
  }

  @Inject
  public TextTaggerQueryStage(@Assisted StageAssistFactoryParams params,
                              CollectionComponent collectionComponent,
                              QueryRewriteStore queryRewriteStore,
                              ObjectMapper objectMapper,
                              SidecarLookupComponent sidecarLookupComponent) {
    super(params);
    this.collectionComponent = collectionComponent;
    this.objectMapper = objectMapper;
    this.queryRewriteStore = queryRewriteStore;
    this.sidecarLookupComponent = sidecarLookupComponent;
  }

  @Override public void init() {
    log.info("Initialized with config: "+getConfiguration());
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

    String paramToTag = getConfiguration().getParamToTag();
    String textToTag = message.request.getFirstParam(paramToTag);
    // A missing or blank value or the match-all `*:*` leaves the request untouched, before
    // anything is written to the context.
    if (textToTag == null || textToTag.trim().isEmpty() || "*:*".equals(textToTag)) {
      return message;
    }

    // Records the text before any spell or tail rewrite, so later stages can still see what the
    // user typed.
    context.set("lw.tagger.original_query", textToTag);

    boolean DEBUG = log.isDebugEnabled();
    RTimer timer = new RTimer();

    TextTaggerQueryStageConfig config = getConfiguration();

    String simulateCollection = message.request.getFirstParam("lw.rules.simulate");
    // In simulation mode the `lw.tagger.disable` flag skips tagging. The original query has
    // already been stored at this point.
    if (simulateCollection != null && message.request.hasParam("lw.tagger.disable")) {
      return message;
    }

    if (DEBUG) {
      log.debug("simulateCollection={}, getConfiguration().getTaggerCollectionId()={}, context.collectionId={}",
                new Object[]{
                  simulateCollection,
                  getConfiguration().getTaggerCollectionId(),
                  context.getString("collection")});
    }

    // A simulation collection takes precedence over the configured tagger collection.
    String configuredCollectionId =
      (simulateCollection != null) ? simulateCollection : getConfiguration().getTaggerCollectionId();

    // try to resolve the tagger collection Id to query using the override or target collection
    Optional<String> maybeTaggerCollection =
      queryRewriteStore.resolveCollectionToQueryIfTaggerActive(configuredCollectionId, context.getString("collection"));

    if (!maybeTaggerCollection.isPresent()) {
      if (log.isTraceEnabled()) {
        String coll = (configuredCollectionId != null) ? configuredCollectionId : context.getString("collection");
        log.trace("No active tagger docs found for {}, so skipping this stage.", coll);
      }
      return message;
    }

    String taggerCollectionId = maybeTaggerCollection.get();

    // look up the tagger collection
    Collection collectionObj = collectionComponent.getCollection(taggerCollectionId).get();
    if (DEBUG) {
      log.debug("Found tagger collection {} (Solr: {}) with active tagger docs deployed.", collectionObj.id, collectionObj.solrParams.name);
    }

    // Only simulation adds a type filter from the collection metadata. Otherwise the value is
    // empty, and the checks before each request skip it.
    String disabledTypeFilterForSimulate =
      (simulateCollection != null) ? QueryRewriteStore.buildDisabledTypeFilter(collectionObj.getMetadata()) : "";

    String taggedOutputParam = config.getTaggedOutputParam();
    // With no output parameter configured, rewrites overwrite the tagged parameter itself.
    if (taggedOutputParam == null) {
      taggedOutputParam = paramToTag;
    }

    // optional filter override on the tag type
    String filterOverride = config.getFilterOverride();

    // if enabled, lookup tail and/or spell corrections first
    if (filterOverride == null && (config.getSpellCorrections() || config.getTailRewrites())) {
      SearchAPI.SearchRequest searchRequest =
        buildSearchRequest(collectionObj.solrParams.name, config, Optional.of("type:(spell OR tail)"));

      if (!disabledTypeFilterForSimulate.isEmpty()) {
        searchRequest.additionalParams.add("fq", disabledTypeFilterForSimulate);
      }

      if (simulateCollection != null) {
        onlyApprovedDocsFilter(searchRequest);
      }

      List<Tag> spellOrTailTags = sendTagRequest(message, searchRequest, textToTag, collectionObj);
      if (spellOrTailTags != null) {
        final String tt = textToTag;
        // A tail tag counts only when its `surface_form` equals the entire query text, not just
        // part of it.
        List<Tag> tailOnly = spellOrTailTags.stream().filter(t -> "tail".equals(Tag.getTagType(t)) && tt.equals(Tag.text(t.getTag(),"surface_form"))).collect(Collectors.toList());
        if (DEBUG) {
          log.debug("Lookup tail query rewrite in tagger for text ( {} ) returned: {}",
                    textToTag, tailOnly);
        }

        // if a tail rule is found, then we perform the rewrite and stop ... no need for spell corrections or anything else
        if (!tailOnly.isEmpty() && tailOnly.get(0).getStartOffset() == 0 && config.getTailRewrites()) {

          // found a tail rule that matches the whole query, rewrite and stop
          textToTag = Tag.applyTags(tailOnly, textToTag, null, null, null);
          // A whole-query tail rewrite returns right away, so no spell, phrase or synonym tags are
          // applied to the rewritten text.
          message.request.putSingleParam(taggedOutputParam, textToTag);

          String solrParamThatTriggersTagDebugging = message.request.getFirstParam("lw.tagger.debug");
          addTagsToContextForDebugging(solrParamThatTriggersTagDebugging, context, tailOnly);

          return message; // skip the rest, tail is complete rewrite of the query
        }

        // apply spell corrections, if the text has 1 or more spelling corrections applied
        spellOrTailTags = spellOrTailTags.stream().filter(t -> !"tail".equals(Tag.getTagType(t))).collect(Collectors.toList());
        if (DEBUG) {
          log.debug("Lookup spell corrections in tagger for text ( {} ) returned tags: {}",
                    textToTag, spellOrTailTags);
        }

        if (!spellOrTailTags.isEmpty() && config.getSpellCorrections()) {
          // Replaces `textToTag` itself, so the phrase and synonym lookup below tags the corrected
          // text rather than the original.
          textToTag = Tag.applyTags(spellOrTailTags, textToTag, null, null, null);
          message.request.putSingleParam(taggedOutputParam, textToTag);

          String solrParamThatTriggersTagDebugging = message.request.getFirstParam("lw.tagger.debug");
          addTagsToContextForDebugging(solrParamThatTriggersTagDebugging, context, spellOrTailTags);
        }
      }
    }

    // tag using phrase and synonym rules; spell and tail rules are excluded here
    // when overriding, don't apply the default filters
    Optional<String> maybeTaggerFq = ((filterOverride != null) ? Optional.of(filterOverride) :
      getTaggerFilter(
        false,
        config.getPhraseBoosting(),
        config.getSynonymExpansion(),
        false));

    // Without an override, the filter always excludes spell and tail types. With phrase boosting
    // and synonym expansion both on, it is `-type:(spell tail)`.
    SearchAPI.SearchRequest searchRequest =
      buildSearchRequest(collectionObj.solrParams.name, config, maybeTaggerFq);

    if (!disabledTypeFilterForSimulate.isEmpty()) {
      searchRequest.additionalParams.add("fq", disabledTypeFilterForSimulate);
    }

    if (simulateCollection != null) {
      onlyApprovedDocsFilter(searchRequest);
    }

    String overlaps = config.getOverlaps();
    if(StringUtils.isNoneEmpty(overlaps)){
      searchRequest.additionalParams.add("overlaps", config.getOverlaps());
    }
    List<Tag> tags = sendTagRequest(message, searchRequest, textToTag, collectionObj);
    if (tags != null) {

      // When a context key is set, the tags are only stored for later stages and the query is left
      // unrewritten.
      String saveTagsInContextKey = config.getSaveTagsInContextKey();
      if (saveTagsInContextKey != null && !saveTagsInContextKey.isEmpty()) {
        context.set(saveTagsInContextKey, tags);
        if (DEBUG) {
          log.debug("Added {} tags to the context in {}={}",
                    new Object[]{tags.size(), saveTagsInContextKey, tags});
        }
      } else {
        message = applyTags(tags, message, textToTag, timer, taggedOutputParam, context);
      }

    }

    return message;
  }


  /**
   * Builds a negative filter listing every disabled rule type, in the order spell, phrase,
   * synonym, tail. For example, (false, true, false, true) gives `-type:(spell synonym)`. With all
   * four true, the list is empty and no filter is returned.
   */
  protected Optional<String> getTaggerFilter(boolean spellCorrection, boolean phraseBoosting, boolean synonymExpansion, boolean tailQueries) {
    List<String> notTypes = new LinkedList<>();
    if (!spellCorrection) {
      notTypes.add("spell");
    }

    if (!phraseBoosting) {
      notTypes.add("phrase");
    }

    if (!synonymExpansion) {
      notTypes.add("synonym");
    }

    if (!tailQueries) {
      notTypes.add("tail");
    }

    return (notTypes.isEmpty()) ? Optional.empty() : Optional.of(String.format("-type:(%s)", Joiner.on(" ").join(notTypes)));
  }

  /**
   * Most query params for Tagger querying are static, this builder populates a SearchRequest object with
   * the static parts of the query, such as request handler, returned fields, and filters
   */
  protected SearchAPI.SearchRequest buildSearchRequest(String solrCollection, TextTaggerQueryStageConfig config, Optional<String> maybeTaggerFq) {

    // Uses match-all as the query and the `tag` request handler. The text to tag is passed
    // separately at lookup time.
    SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollection, "*:*", "tag");
    for (KeyValue kvp : config.getParams()) {
      // `putSingle` keeps only the last configured value per key. Defaults for `json.nl` and `fl`
      // are applied only when the config did not set them.
      searchRequest.additionalParams.putSingle(kvp.key, kvp.value);
    }

    if (!searchRequest.additionalParams.containsKey("json.nl")) {
      searchRequest.additionalParams.putSingle("json.nl", "map");
    }

    if (!searchRequest.additionalParams.containsKey("fl")) {
      searchRequest.additionalParams.putSingle("fl", "id,surface_form,action,output,boost,slop,type");
    }

    // These filters are added to any `fq` from the config rather than replacing it. They restrict
    // matches to query-rewrite documents that have a `surface_form`.
    searchRequest.additionalParams.add("fq", "doc_type:query_rewrite");
    searchRequest.additionalParams.add("fq", "surface_form:[* TO *]");
    if (maybeTaggerFq.isPresent()) {
      searchRequest.additionalParams.add("fq", maybeTaggerFq.get());
    }

    // Always set from the config, replacing any `overlaps` value given among the configured
    // params.
    searchRequest.additionalParams.putSingle("overlaps", config.getOverlaps());

    return searchRequest;
  }

  protected List<Tag> sendTagRequest(QueryRequestAndResponse message, SearchAPI.SearchRequest searchRequest, String textToTag, Collection collectionObj) throws IOException {

    List<Tag> tags = null;
    // Simulation never uses the embedded server, so lookups that honour the unapproved-doc filters
    // go through the Solr client.
    boolean noEmbedded = (!getConfiguration().getUseEmbeddedSolrServer() ||
            StringUtils.isNotEmpty(message.request.getFirstParam("lw.rules.simulate")));
    try {
      Optional<EmbeddedSolrServer> maybeEmbedded =
              (noEmbedded) ? Optional.empty() :
                      sidecarLookupComponent.getEmbeddedSolrServer(collectionObj.getId(), "query_rewrite_embedded/solrconfig.xml", "query_rewrite_embedded/solr.xml");

      String collectionId = collectionObj.getId();
      SolrClient solrClient = sidecarLookupComponent.getSolrClient(collectionId);
      TaggerSidecarLookup request = (maybeEmbedded.isPresent()) ?
              new EmbeddedTaggerSidecarLookup(objectMapper, solrClient, collectionId, searchRequest, textToTag, maybeEmbedded.get()) :
              new TaggerSidecarLookup(objectMapper, solrClient, collectionId, searchRequest, textToTag);
      tags = request.lookup();
    } catch (Exception exc) {
      // Any lookup failure is logged and yields null. Callers treat null as "no tags" and skip
      // that pass without failing the request.
      log.warn("Lookup tags for query text <| {} |> failed due to: {} ", textToTag, exc);
      return tags;
    }
    return tags;
  }

  protected QueryRequestAndResponse applyTags(List<Tag> tags, QueryRequestAndResponse message,
                                              String q, RTimer timer, String outputParam, Context context)
  {
    log.debug("Tagger for text <| {} |> returned {} tags: {}", q, tags.size(), tags);

    if (!tags.isEmpty()) {
      TextTaggerQueryStageConfig config = getConfiguration();
      Double defaultPhraseBoost = config.getPhraseBoost();
      Integer defaultPhraseSlop = config.getPhraseSlop();
      Double synonymExpansionBoost = config.getSynonymExpansionBoost();

      // Each phrase tag with a `surface_form` adds one `bq` boost clause. The clause uses the
      // configured default boost and slop when the tag itself does not supply them.
      List<Tag> phraseTags = tags.stream().filter(t -> "phrase".equals(Tag.getTagType(t))).collect(Collectors.toList());
      if (!phraseTags.isEmpty()) {
        for (Tag phraseTag : phraseTags) {
          String surfaceForm = Tag.text(phraseTag.getTag(), "surface_form");
          if (surfaceForm != null) {
            message.request.addParam(
                    "bq",
                    Tag.phrase(surfaceForm, phraseTag.getTag(), defaultPhraseBoost, defaultPhraseSlop));
          }
        }

        String solrParamThatTriggersTagDebugging = message.request.getFirstParam("lw.tagger.debug");
        addTagsToContextForDebugging(solrParamThatTriggersTagDebugging, context, phraseTags);
      }

      // rewrite the query with the non-phrase tags
      List<Tag> nonPhraseTags = tags.stream().filter(t -> !"phrase".equals(Tag.getTagType(t))).collect(Collectors.toList());
      if (!nonPhraseTags.isEmpty()) {
        String taggedQuery;
        // Picks the rewrite routine by overlap mode. Only the non-default branch reports back the
        // tags it actually used, and only those reach the debug list.
        if(config.getOverlaps().equals("LONGEST_DOMINANT_RIGHT")){
          taggedQuery = Tag.applyTags(nonPhraseTags, q, defaultPhraseBoost, defaultPhraseSlop, synonymExpansionBoost);
          String solrParamThatTriggersTagDebugging = message.request.getFirstParam("lw.tagger.debug");
          addTagsToContextForDebugging(solrParamThatTriggersTagDebugging, context, nonPhraseTags);
        }else {
          Tag.TagsAndQuery tagsAndQuery = Tag.applyPhraseSynonymTags(nonPhraseTags, q, defaultPhraseBoost, defaultPhraseSlop, synonymExpansionBoost);
          taggedQuery = tagsAndQuery.taggedQuery;
          String solrParamThatTriggersTagDebugging = message.request.getFirstParam("lw.tagger.debug");
          addTagsToContextForDebugging(solrParamThatTriggersTagDebugging, context, tagsAndQuery.tags);
        }

        // Replaces any existing value of the output parameter with the rewritten query.
        message.request.putSingleParam(outputParam, taggedQuery);
      }

      if (log.isDebugEnabled()) {
        log.debug("Took {} ms to convert <| {} |> to <| {} |>",
                timer.getTime(), q, message.request.getFirstParam(outputParam));
      }
    }

    return message;
  }

  // if caller enables taggerDebugParam, add tags to the context
  protected void addTagsToContextForDebugging(String taggerDebug, Context context, List<Tag> tags) {
    // Debugging is on only for "1", or for "true" or "on" in any letter case. Any other value, or
    // none, does nothing.
    if (taggerDebug == null ||
        !("1".equals(taggerDebug) || "true".equalsIgnoreCase(taggerDebug) || "on".equalsIgnoreCase(taggerDebug)))
    {
      return; // only do this if requested!
    }

    // if key exists and has list of tags, then add these onto the existing list
    Object existingTags = context.get("lw.tagger.tags");
    if (existingTags != null && existingTags instanceof List) {
      List<Tag> combineTags = new LinkedList<>();
      combineTags.addAll((List)existingTags);
      combineTags.addAll(tags);
      tags = combineTags;
    }
    // Duplicates are removed using `Tag` equality before storing. The log line below reports the
    // count before that removal.
    context.set("lw.tagger.tags", tags.stream().distinct().collect(Collectors.toList()));
    if (log.isDebugEnabled()) {
      log.debug("Added {} tags to the context: {}", tags.size(), tags);
    }
  }

  /**
   * Simulated lookups skip rules with pending edits, deleted rules and rules whose review was
   * denied.
   */
  protected void onlyApprovedDocsFilter(SearchAPI.SearchRequest searchRequest) {
    searchRequest.additionalParams.add("fq", "-has_edits_s:[* TO *]");
    searchRequest.additionalParams.add("fq", "-is_deleted:true");
    searchRequest.additionalParams.add("fq", "-review:denied");
  }

  public Class<TextTaggerQueryStageConfig> getStageConfigClass() {
    return TextTaggerQueryStageConfig.class;
  }
}
