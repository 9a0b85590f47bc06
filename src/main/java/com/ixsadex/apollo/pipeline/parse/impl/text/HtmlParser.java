package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.chimbori.crux.articles.Article;
import com.chimbori.crux.articles.ArticleExtractor;
import com.chimbori.crux.images.ImageUrlExtractor;
import com.chimbori.crux.urls.CruxURL;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.HtmlParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;

import org.apache.commons.collections4.CollectionUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type="html")
public class HtmlParser implements Parser<HtmlParserStageConfig> {

  /**
   * Matches one of | - \ / > » with whitespace on each side.
   */
  public static Pattern TITLE_SEPARATORS_REGEX = Pattern.compile("\\s[|\\-\\\\/>»]\\s");
  public static Pattern TITLE_SEPARATORS_REGEX_WITHOUT_SPACE = Pattern.compile("[|\\-\\\\/>»]");
  /**
   * Same as the separator pattern but without | and -, which are not treated as hierarchy markers.
   */
  public static Pattern HIERARCHIAL_SEPARATORS_REGEX = Pattern.compile("\\s[\\\\/>»]\\s");
  /**
   * Greedy, so group 1 is everything before the last separator that is followed by whitespace,
   * including any trailing space.
   */
  public static Pattern TEXT_SEPARATED_FIRST_HALF = Pattern.compile("(.*)[|\\-\\\\/>»]\\s.*");
  /**
   * Group 1 is everything after the first separator character, with no whitespace needed around
   * it.
   */
  public static Pattern TEXT_SEPARATED_SECOND_HALF = Pattern.compile("[^|\\-\\\\/>»]*[|\\-\\\\/>»](.*)");

  static final String TYPE = "html-parser";
  public static final String BODY_FIELD = "body";
  public static final String BODY_FORMATTED_FIELD = BODY_FIELD + "_formatted";
  public static final String TITLE_FIELD = "title";

  public static final String LINK_PARAMS = BODY_FIELD + ".links.params";
  public static final String LINK_ANCHOR = BODY_FIELD + ".links.anchor";
  public static final String LINK_TYPE = BODY_FIELD + ".links.type";
  public static final String LINK_TITLE = BODY_FIELD + ".links.title";
  public static final String LINK_TARGET_URI = BODY_FIELD + ".links.targetUri";

  private static final Logger LOG = LoggerFactory.getLogger(HtmlParser.class);
  private static final List<String> MEDIA_TYPES = Collections.singletonList("text/html");

  private static final String GET_ALL_TEXT = "_txt";
  private static final String GET_TEXT = ".text";
  private static final String GET_OWN_TEXT = ".ownText";
  private static final String GET_HTML = ".html";
  private static final String GET_OUTER_HTML = ".outerHtml";
  private static final String GET_DATA = ".data";

  /* Prefix used for mandatory prefixed meta tag fields when no metatags prefix is configured */
  public static final String EXTERNAL_FIELD_META_TAG_PREFIX = "meta_";

  public static final String CONTENT = "content";

  /* All Metatag Attribute related fields */
  public static final String CHARSET = "charset";
  public static final String HTTP_EQUIV = "http-equiv";
  public static final String NAME = "name";
  public static final String PROPERTY = "property";

  public static final String ID = "id";

  private static final String UNDERSCORE = "_";

  /**
   * Field names from these keys or values always carry a prefix, so a meta named "id" becomes
   * "meta_id" instead of "id".
   */
  public static final Set<String> MANDATORY_PREFIXED_METATAG_FIELD_SET =
          Stream.of("id", "charset")
          .collect(Collectors.toSet());

  /**
   * For these keys only the attribute value, plus the configured prefix, forms the field name.
   */
  public static final Set<String> OPTIONALLY_NOT_PREFIXED_METATAG_FIELD_SET =
          Stream.of("name", "property", "http-equiv")
          .collect(Collectors.toSet());

  public static final String LEGACY_ATTRIBUTE_PREFIX = "_lw_meta_tag_";

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, HtmlParserStageConfig parserConfig) {
    // An exact match against the configured media types is checked first. Otherwise any type
    // compatible with text/html is accepted. Without a content type the peeked bytes are never
    // examined, and the answer is false.
    if (context.getContentType().isPresent()) {
      return parserConfig.getMediaTypes().contains(context.getContentType().get()) ||
              ExtraMediaTypes.TEXT_HTML_TYPE.isCompatible(MediaType.valueOf(context.getContentType().get()));
    }
    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, HtmlParserStageConfig parserConfig,
                       Emitter emitter) throws IOException {

    final PipelineDocument pipelineDocument = new PipelineDocument();
    final long started = System.currentTimeMillis();
    String resourceUrl = context.getResourceName();

    // "detect" passes a null charset, so jsoup picks the encoding from the bytes or the meta tags.
    // The empty base URI means absUrl can only resolve references the page makes absolute itself.
    // Otherwise buildLink falls back to the raw attribute.
    Document soupDoc = Jsoup.parse(inputStream, "detect".equals(parserConfig.getCharset())
        ? null : parserConfig.getCharset(), "");

    // for debug so we know what the encoding was...
    context.setCharset(soupDoc.outputSettings().charset().name());

    // Crux parsing
    Optional<Article> article = Optional.empty();
    // Any Crux failure is only logged, and parsing goes on with jsoup output. If the failure comes
    // after the article was built, for example while classifying the URL, the article is still
    // used below.
    try {
      if(null != parserConfig.getCruxConfig()) {
        final HtmlParserStageConfig.ContentExtractionConfig cruxConfig = parserConfig.getCruxConfig();
        ArticleExtractor articleExtractor = ArticleExtractor.with(resourceUrl, soupDoc);
        if(cruxConfig.extractContent()) {
          articleExtractor.extractContent().estimateReadingTime();
        }
        if(cruxConfig.extractMetadata()) {
          articleExtractor.extractMetadata();
        }
        article = Optional.of(articleExtractor.article());

        // Check if this is in the list of some of the other types available in Crux.
        if(null != resourceUrl) {
          // Redirect resolution happens before classification. The first matching category wins,
          // in the order shown.
          CruxURL cruxURL = CruxURL.parse(resourceUrl).resolveRedirects();
          Optional<String> pageType = Optional.empty();
          if (cruxURL.isLikelyArchive()) {
            pageType = Optional.of("archive");
          } else if (cruxURL.isLikelyArticle()) {
            pageType = Optional.of("article");
          } else if (cruxURL.isLikelyAudio()) {
            pageType = Optional.of("audio");
          } else if (cruxURL.isLikelyBinaryDocument()) {
            pageType = Optional.of("binary");
          } else if (cruxURL.isLikelyImage()) {
            pageType = Optional.of("image");
          } else if (cruxURL.isLikelyVideo()) {
            pageType = Optional.of("video");
          }
          String prefix = cruxConfig.getMetadataPrefix() != null ? cruxConfig.getMetadataPrefix() : "";
          // The page type goes under the Crux metadata prefix, or unprefixed when none is set.
          pageType.ifPresent(s -> pipelineDocument.addField(valueWithPrefix(prefix, "page_type"), s, "type_string"));
        }
      }
    } catch (Exception e) {
      LOG.warn("Error parsing document using CRUX. Exception: " + e);
    }

    processTitle(pipelineDocument, soupDoc, parserConfig, article);
    processBody(pipelineDocument, soupDoc, parserConfig, article);
    processMetadata(pipelineDocument, soupDoc, parserConfig);
    processLinks(pipelineDocument, soupDoc, parserConfig);
    setContentMetadata(pipelineDocument, article, resourceUrl, parserConfig.getCruxConfig());

    // time to parse it...
    long elapsedMillis = System.currentTimeMillis() - started;
    // This measures parsing and field extraction only. Record selection and mapping rules are not
    // included.
    context.putSingle("parsing_time", String.valueOf(elapsedMillis));

    // now figure out if we need to pull more data out
    String recordSelector = parserConfig.getRecordSelector();
    List<HtmlParserStageConfig.HtmlMappingRule> htmlMappings = parserConfig.getMappings();
    // In record mode the parent document, with its title, body, metadata and links, is emitted
    // only when keepParent is set. Otherwise those fields are built and then dropped, and only the
    // per-record documents go out.
    if (recordSelector != null) {
      if (parserConfig.isKeepParent()) {
        emitParent(context, emitter, pipelineDocument);
      }
      LOG.debug("Using record selector");

      // grab records

      Elements rootElems = soupDoc.select(recordSelector);
      LOG.debug("got " + rootElems.size() + " records.");

      for (Element docElem : rootElems) {
        PipelineDocument pd = new PipelineDocument();

        String elemHtml = docElem.toString();
        // Parsing a TR like this would create invalid html source.
        // This is a stupid hack to at least get IDs to stick.
        // we should really make a proper inputstream that includes
        // headers/footers as needed.
        if (elemHtml.startsWith("<tr")) {
          elemHtml =
              "<html><head></head><body><table>" + elemHtml + "</table></body></html>";
        } else {
          elemHtml = "<html><head></head><body>" + elemHtml + "</body></html>";
        }

        LOG.debug(" parsing \n" + elemHtml);
        // Each record is parsed on its own, so mapping selectors see only that record's markup.
        // The record documents get mapping fields only, never title, body, metadata or links.
        Document elemDoc = Jsoup.parse(elemHtml);
        // Only the mapping rules apply to a record.
        updateDoc(elemDoc, pd, htmlMappings);
        LOG.debug("writing Document: " + pd.toString());
        emitRecord(emitter, pd, context);
      }
    } else {
      // Without a record selector, the mapping rules add their fields to the parent, which is then
      // emitted once.
      updateDoc(soupDoc, pipelineDocument, htmlMappings);
      emitParent(context, emitter, pipelineDocument);
    }
    return true;
  }

  private static void emitParent(ParserContext context, Emitter emitter, PipelineDocument pipelineDocument) {
    emitter.emitDocument(pipelineDocument, context);
  }

  private static void processLinks(final PipelineDocument pipelineDocument, final Document soupDoc, final HtmlParserStageConfig parserConfig) {
    if(!parserConfig.isExtractHtmlLinks()) {
      return;
    }

    // LINKS EXTRACTION
    List<Link> links = new LinkedList<>();

    Elements aLinks = soupDoc.select("a[href]");
    for(Element e : aLinks){
      links.add( buildLink("a", "href", "title", e, false, "id") );
    }

    aLinks = soupDoc.select("img[src]");
    for(Element e : aLinks){
      links.add( buildLink("img", "src", "title", e, true, "alt") );
    }

    aLinks = soupDoc.select("input[type=image]");
    for(Element e : aLinks){
      links.add( buildLink("input", "src", "name", e, true, "alt") );
    }

    aLinks = soupDoc.select("link[href]");
    for(Element e : aLinks){
      links.add( buildLink("link", "href", "title", e, false, "type") );
    }

    aLinks = soupDoc.select("form[action]");
    for(Element e : aLinks){
      // Forms with no method or method GET are kept. Forms with POST or any other method give no
      // link.
      if("".equals(e.attr("method")) || "get".equalsIgnoreCase(e.attr("method"))) {
        links.add( buildLink("form", "action", "name", e, false, "target") );
      }
    }

    aLinks = soupDoc.select("embed[src]");
    for(Element e : aLinks){
      links.add( buildLink("embed", "src", "name", e, false, "type", "height", "width") );
    }

    aLinks = soupDoc.select("source[src]");
    for(Element e : aLinks){
      links.add( buildLink("source", "src", null, e, false, "type", "media") );
    }

    aLinks = soupDoc.select("track[src]");
    for(Element e : aLinks){
      links.add( buildLink("track", "src", "label", e, false, "kind", "srclang") );
    }

    aLinks = soupDoc.select("object[data]");
    for(Element e : aLinks){
      links.add( buildLink("object", "data", null, e, false, "type", "height", "width") );
    }

    aLinks = soupDoc.select("frame[src]");
    for(Element e : aLinks){
      links.add( buildLink("frame", "src", "name", e, false) );
    }

    aLinks = soupDoc.select("iframe[src]");
    for(Element e : aLinks){
      links.add( buildLink("iframe", "src", "name", e, false) );
    }

    aLinks = soupDoc.select("area[href]");
    for(Element e : aLinks){
      links.add( buildLink("area", "href", null, e, true, "shape", "coords", "alt") );
    }

    aLinks = soupDoc.select("script[src]");
    for(Element e : aLinks){
      links.add( buildLink("script", "src", null, e, false, "type") );
    }

    // We need to know if we saw any "empty" values, but don't want to add those to the document unless we saw at least
    // one non-null/empty string of the same "type"
    Set<String> knownLinks = new HashSet<>();
    boolean addTargetUris = false;
    boolean addTitles = false;
    boolean addTypes = false;
    boolean addAnchors = false;
    boolean addParams = false;

    for(Link lnk : links){
      if( lnk.targetUri != null && !lnk.targetUri.isEmpty() ) {
        knownLinks.add(lnk.targetUri);
        addTargetUris = true;
      }
      if( lnk.title != null && !lnk.title.isEmpty() ){
        addTitles = true;
      }
      if( lnk.type != null && !lnk.type.isEmpty() ){
        addTypes = true;
      }
      if( lnk.anchor != null && !lnk.anchor.isEmpty() ) {
        addAnchors = true;
      }
      if( !lnk.params.isEmpty() ) {
        addParams = true;
      }
    }

    // Each link adds one value to every enabled field, with "" for a missing value, so the Nth
    // value of targetUri, title, type, anchor and params all describe the same link. A field whose
    // values would all be empty is left out entirely.
    for( Link lnk : links ){
      if( addTargetUris )
        pipelineDocument.addField(LINK_TARGET_URI, lnk.targetUri != null ? lnk.targetUri : "" );
      if( addTitles )
        pipelineDocument.addField(LINK_TITLE, lnk.title != null ? lnk.title : "" );
      if( addTypes )
        pipelineDocument.addField(LINK_TYPE, lnk.type != null ? lnk.type : "" );
      if( addAnchors )
        pipelineDocument.addField(LINK_ANCHOR, lnk.anchor != null ? lnk.anchor : "" );
      if( addParams )
        pipelineDocument.addField(LINK_PARAMS, lnk.params );
    }

    // add multivalue hints
    if( addTargetUris )
      pipelineDocument.addHints(LINK_TARGET_URI, "type_string", "field_multi_valued" );
    if( addTitles )
      pipelineDocument.addHints(LINK_TITLE, "type_string", "field_multi_valued" );
    if( addTypes )
      pipelineDocument.addHints(LINK_TYPE, "type_string", "field_multi_valued" );
    if( addAnchors )
      pipelineDocument.addHints(LINK_ANCHOR, "type_string", "field_multi_valued" );
    if( addParams )
      pipelineDocument.addHints(LINK_PARAMS, "type_string", "field_multi_valued" );
  }

  /**
   * Creates a meta tag field name by concatenating the inputs.
   *
   * @param safetyPrefix - the prefix put in front of the field name
   *
   * @param metaAttributeKey - the meta tag attribute key
   *
   *                         example: "name" or "property" or "charset" or "http-equiv"
   *                         Can be an empty string.
   *
   * @param metaAttributeValue - the meta tag attribute value
   *
   *                         example: "name"="description"
   *                         Can be an empty string.
   *
   * @return the prefix, key and value joined into a single field name
   */
  private static final String metatagFieldName(final String safetyPrefix, final String metaAttributeKey, final String metaAttributeValue) {
    return String.format("%s%s%s", safetyPrefix, metaAttributeKey, metaAttributeValue);
  }

  private static final void addMTF(
          final String metaAttributeKey,
          final String metaAttributeValue,
          final String content,
          final PipelineDocument pipelineDocument,
          final HtmlParserStageConfig parserConfig) {
    final String prefix = parserConfig.getMetatagsPrefix();

    String fieldName = null;

    // Field name rules. With no prefix set, key "charset" gives "meta_charset", and a value "id"
    // gives "meta_id", so these never land in plain "charset" or "id". With no prefix,
    // name="description" gives just "description". With the legacy prefix, name="description"
    // gives "_lw_meta_tag_name_description", and charset with an empty value gives
    // "_lw_meta_tag_charset". With any other prefix P, charset gives P + "charset", and
    // name/property/http-equiv give P + value.
    if (StringUtils.isEmpty(prefix) && MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(EXTERNAL_FIELD_META_TAG_PREFIX, metaAttributeKey, "");
    } else if (StringUtils.isEmpty(prefix) && MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeValue)) {
      fieldName = metatagFieldName(EXTERNAL_FIELD_META_TAG_PREFIX, "", metaAttributeValue);
    } else if (LEGACY_ATTRIBUTE_PREFIX.contentEquals(prefix)) {
      /**
       * The old prefix is where both the meta tag attribute key and attribute value are separated by a "_"
       *
       */
      final String optionalUnderscore = StringUtils.isEmpty(metaAttributeValue) ? "" : UNDERSCORE;
      fieldName = metatagFieldName(prefix, valueWithPrefix(metaAttributeKey, optionalUnderscore), metaAttributeValue);
    } else if (MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(prefix, metaAttributeKey, "");
    } else if (OPTIONALLY_NOT_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(prefix, "", metaAttributeValue);
    } else {
        LOG
            .warn(String
                .format(
                "Ignoring the meta tag attribute [%s] with attribute value [%s] and corresponding content attribute value [%s] for inclusion of pipeline document [%s]", metaAttributeKey,
                            metaAttributeValue, content, pipelineDocument));
      return;
    }
    // Every meta field is tagged with this parser as its creator.
    pipelineDocument.addField(fieldName, content, "creator", TYPE);
  }

  private static void processMetadata(final PipelineDocument pipelineDocument, final Document soupDoc,
                                      final HtmlParserStageConfig parserConfig) {

    // METADATA - HTML <meta> tags in format produced by jsoup:
    //
    // <meta {key}="{value}" content="{content}"
    //    OR
    // <meta charset="{value}"

    Elements metaTags = soupDoc.getElementsByTag("meta");
    // Only the first non-empty attribute counts for each tag, checked as http-equiv, then name,
    // then property, then charset. A tag with no content attribute is kept only when it is of the
    // form <meta charset="x">, and "x" is then stored as the content.
    for (final Element metaTag : metaTags) {
      final String content = metaTag.attr(CONTENT);

      if (StringUtils.isEmpty(content)) {
        // We'll deal with this case at lower priority. This could still be an "alternative" way users
        // choose to use meta tag with charset.
        String attributeValue = metaTag.attr(CHARSET);
        if (!StringUtils.isEmpty(attributeValue)) {
          addMTF(CHARSET, "", attributeValue, pipelineDocument, parserConfig);
        }
      } else {
        String attributeValue = metaTag.attr(HTTP_EQUIV);
        if (!StringUtils.isEmpty(attributeValue)) {
          addMTF(HTTP_EQUIV, attributeValue, content, pipelineDocument, parserConfig);
        } else {
          attributeValue = metaTag.attr(NAME);
          if (!StringUtils.isEmpty(attributeValue)) {
            addMTF(NAME, attributeValue, content, pipelineDocument, parserConfig);
          } else {
            attributeValue = metaTag.attr(PROPERTY);
            if (!StringUtils.isEmpty(attributeValue)) {
              addMTF(PROPERTY, attributeValue, content, pipelineDocument, parserConfig);
            } else {
              attributeValue = metaTag.attr(CHARSET);
              if (!StringUtils.isEmpty(attributeValue)) {
                addMTF(CHARSET, attributeValue, content, pipelineDocument, parserConfig);
              }
            }
          }
        }
      }
    }
  }

  private static void processBody(final PipelineDocument pipelineDocument, final Document soupDoc,
                                  final HtmlParserStageConfig parserConfig, final Optional<Article> article) {

    if (!parserConfig.isExtractBodyText()) {
      return;
    }

    final Element jsoupBodyElement = soupDoc.body();
    final String jsoupBodytext;
    final String cruxBodytext;
    final String cruxPrefix;

    // A missing or blank jsoup body becomes null, so resolveContentField adds no unprefixed body
    // field.
    if(null != jsoupBodyElement && !StringUtils.isEmpty(jsoupBodyElement.text())) {
      jsoupBodytext = jsoupBodyElement.text();
    } else {
      jsoupBodytext = null;
    }

    if(article.isPresent() && null != article.get().document) {
      final Element cruxBodyElement = article.get().document;
      cruxPrefix = parserConfig.getCruxConfig().getMetadataPrefix() != null ? parserConfig.getCruxConfig().getMetadataPrefix() : "";
      // The formatted HTML is stored whenever enabled, even when the Crux text turns out empty,
      // and is marked not to be indexed.
      if(parserConfig.getCruxConfig().preserveContentFormat()) {
        pipelineDocument.addField(valueWithPrefix(cruxPrefix, BODY_FORMATTED_FIELD),cruxBodyElement.html(),"not_indexed");
      }
      if(null != cruxBodyElement && !StringUtils.isEmpty(cruxBodyElement.text())) {
        cruxBodytext = cruxBodyElement.text();
      } else {
        cruxBodytext = "";
      }
    } else {
      cruxBodytext = "";
      cruxPrefix = "";
    }

    resolveContentField(cruxPrefix, cruxBodytext, jsoupBodytext, BODY_FIELD, pipelineDocument);
  }

  private static String valueWithPrefix(String prefix, String value) {
    return new StringBuilder(prefix).append(value).toString();
  }

  private static void addFieldIfContentNotEmpty(String prefix, String fieldName, String content, PipelineDocument document, String logMsg) {
    addFieldIfContentNotEmpty(valueWithPrefix(prefix, fieldName), content, document, logMsg);
  }

  private static void addFieldIfContentNotEmpty(String fieldName, String content, PipelineDocument document, String logMsg) {
    if (!StringUtils.isEmpty(content)) {
      document.addField(fieldName, content, "creator", TYPE);
      if (!StringUtils.isEmpty(logMsg)) {
        LOG.debug(String.format("%s regarding field %s with document id %s", logMsg, fieldName, document.getId()));
      }
    }
  }

  private static void processTitle(final PipelineDocument pipelineDocument, final Document soupDoc,
                                   final HtmlParserStageConfig parserConfig, final Optional<Article> article) {
    final String jsoupTitle = soupDoc.title();
    final String cruxTitle;
    final String cruxPrefix;

    // Only the presence of a Crux title is checked here. The title value itself is derived from
    // the jsoup title by getArticleTitle.
    if(article.isPresent() && null != article.get().title) {
      cruxPrefix = parserConfig.getCruxConfig().getMetadataPrefix() != null ? parserConfig.getCruxConfig().getMetadataPrefix() : "";
      cruxTitle = getArticleTitle(jsoupTitle, soupDoc);
    } else {
      cruxPrefix = "";
      cruxTitle = "";
    }

    resolveContentField(cruxPrefix, cruxTitle, jsoupTitle, TITLE_FIELD, pipelineDocument);
  }

  // It is possible that we can add the field in one of two locations: jsoup or crux.
  // In order to make sure we are not over polluting the index with data, this function attempts to decide
  // which of these would be the best to use.
  // 1. If prefix IS NOT available:
  //    - Use cruxContent if not null or empty.
  //    - If cruxContent is null or empty use jsoupContent instead.
  // 2. If prefix IS available and
  //    - use both cruxContent and jsopupContent (if content not empty / not null).
  private static void resolveContentField(String cruxPrefix, String cruxContent, String jsoupContent , String fieldName, PipelineDocument pipelineDocument) {

    if(StringUtils.isEmpty(cruxPrefix)) {
      if(!StringUtils.isEmpty(cruxContent)) {
        addFieldIfContentNotEmpty(cruxPrefix, fieldName, cruxContent, pipelineDocument, "crux was configured with no prefix and it detected an article so body was exclusively used");
      } else {
        addFieldIfContentNotEmpty(fieldName, jsoupContent, pipelineDocument, "crux was configured with no prefix but nothing detected -so using jsoup body");
      }
    } else {
      // With a prefix, the prefixed field holds the Crux value and the unprefixed field holds the
      // jsoup value. Either one is skipped when empty.
      addFieldIfContentNotEmpty(cruxPrefix, fieldName, cruxContent, pipelineDocument, "");
      addFieldIfContentNotEmpty(fieldName, jsoupContent, pipelineDocument, "");
    }
  }

  /* Adds the extracted article metadata as fields under the configured metadata prefix. */
  private static void setContentMetadata(PipelineDocument pipelineDocument, Optional<Article> articleOptional,
                                         String resourceUrl, final HtmlParserStageConfig.ContentExtractionConfig contentExtractionConfig) {
    if(articleOptional.isPresent()) {
      final Article article = articleOptional.get();
      // The Crux config is never null here, because an article is only created when that config
      // exists.
      final String prefix = contentExtractionConfig.getMetadataPrefix() != null ? contentExtractionConfig.getMetadataPrefix() : "";

      // Reading time is added only when it is positive, so a zero estimate or no content
      // extraction leaves it out.
      if(article.estimatedReadingTimeMinutes > 0) {
        pipelineDocument.addField(valueWithPrefix(prefix, "readingTime"), article.estimatedReadingTimeMinutes, "type_integer");
      }

      if(!StringUtils.isEmpty(article.description)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "description"), article.description, "type_string");
      }

      if (!StringUtils.isEmpty(article.siteName)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "siteName"), article.siteName, "type_string");
      }
      if (!StringUtils.isEmpty(article.ampUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "ampUrl"), article.ampUrl, "type_string");
      }
      if (!StringUtils.isEmpty(article.videoUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "videoUrl"), article.videoUrl, "type_string");
      }
      if (!StringUtils.isEmpty(article.feedUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "feedUrl"), article.feedUrl, "type_string");
      }
      if (!StringUtils.isEmpty(article.faviconUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "faviconUrl"), article.faviconUrl, "type_string");
      }

      if(!CollectionUtils.isEmpty(article.keywords)) {
        pipelineDocument.addField(valueWithPrefix(prefix,"keywords"), article.keywords, "field_multi_valued");
      }

      if(!CollectionUtils.isEmpty(article.images)) {
        for(Article.Image image : article.images) {
          // Each image URL is resolved against the resource URL and added as one value of a
          // multi-valued field.
          String imageUrl = ImageUrlExtractor.with(resourceUrl, image.element).findImage().imageUrl();
          pipelineDocument.addField(valueWithPrefix(prefix, "images"), imageUrl, "field_multi_valued");
        }
      }
    }
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return MEDIA_TYPES;
  }

  /**
   * Emit an individual record.
   *
   * @param emitter
   * @param context
   */
  private static void emitRecord(DocumentEmitter emitter, PipelineDocument
      document, ParserContext context) {
    // The record number is advanced before each record is emitted. The parent emitted through
    // emitParent does not advance it.
    context.incrementRecordNumber();
    emitter.emitDocument(document, context);
  }

  /**
   * Build a link that points to an aLink reference. The absolute reference is selected by default.
   *  @param type : Type of Link (field value for "links.type")
     * @param ref  : HTML Attribute to be used as targetUri
     *
     * @param title : HTML Attribute to be used as a title
     * @param aLink : HTML Entity
   * @param addAlt
     * @param paramNames : HTML Attributes selected for 'params'
   * @return Link
   */
  private static Link buildLink(String type, String ref, String title, Element aLink, final boolean addAlt, String... paramNames) {
    Map<String, Object> params = new HashMap<String, Object>();
    for( String name : paramNames ){
      // Only attributes with a non-empty value go into params. The map is never null, just
      // possibly empty.
      if ( !StringUtils.isEmpty(aLink.attr(name)) ) {
        params.put(name, aLink.attr(name) );
      }
    }

    String absUrl = aLink.absUrl(ref);
    // The resolved absolute URL is preferred, and the raw attribute is used when resolution yields
    // "". A null title attribute name gives a null title. With addAlt, the alt text is appended
    // directly to the element text with no separator.
    return new Link(type, null, !absUrl.equals("") ? absUrl : aLink.attr(ref),
                    title == null ? null : aLink.attr(title),
                    aLink.text() + (addAlt ? aLink.attr("alt") : ""), null, params);
  }

  private void updateDoc(Element soupElem, PipelineDocument pipelineDoc,
                         List<HtmlParserStageConfig.HtmlMappingRule> htmlMappings) {

    LOG.debug("updateDoc: " + soupElem.toString());

    for (HtmlParserStageConfig.HtmlMappingRule rule : htmlMappings) {

      String field = rule.getField();
      LOG.debug("getting field " + field);

      // Zero matches add nothing for this rule. A single-valued rule takes only the first match in
      // document order.
      Elements elems = soupElem.select(rule.getSelectRule());
      LOG.debug("got " + elems.size() + " elements for " + rule.getSelectRule());

      if (elems.size() == 0) {
        continue;
      }

      if (rule.getMultivalued()) {
        for (Element elem : elems) {
          String value = getValue(elem, rule);
          LOG.debug("addField " + field + " " + value);
          pipelineDoc.addField(field, value);
        }
        // The multi-valued hint is added once per rule, after all matched values.
        pipelineDoc.addHints(field, "field_multi_valued");
      } else {
        Element elem = elems.get(0);
        String value = getValue(elem, rule);
        LOG.debug("addField " + field + " " + value);
        pipelineDoc.addField(field, value);
      }
    }
  }

  /**
   * Tries to extract clean title from the title of the given html doc. Uses different heuristics to
   * split by common title separators (|, - , etc.) and get core title.
   *
   * @param origTitle Original title
   * @param doc       The parent document of the title to extract
   * @return Extracted clean title
   */
  public static String getArticleTitle(String origTitle, Document doc) {

    // Process by splitting into title elements by common separators ('|', '>', '\', etc.)

    String curTitle = origTitle.trim();

    boolean titleHadHierarchicalSeparators = false;

    // Separators count only with whitespace on both sides, so "Wi-Fi" is not split. Example: "News
    // | Big storm hits coast" has a first half of "News " (1 word), so the part after the first
    // separator, "Big storm hits coast", is tried. At 4 words with no hierarchical separator, the
    // check below then restores the whole original title.
    if (TITLE_SEPARATORS_REGEX.matcher(origTitle).find()) {
      titleHadHierarchicalSeparators = HIERARCHIAL_SEPARATORS_REGEX.matcher(origTitle).find();

      Matcher firstHalf = TEXT_SEPARATED_FIRST_HALF.matcher(origTitle);
      if (firstHalf.matches()) {
        curTitle = firstHalf.group(1);
      }

      // If over-trimmed, try from the right side
      if (wordCount(curTitle) < 3) {
        Matcher secondHalf = TEXT_SEPARATED_SECOND_HALF.matcher(origTitle);
        if (secondHalf.matches()) {
          curTitle = secondHalf.group(1);
        }
      }

    } else if (curTitle.contains(": ")) {
      // The title has ":", possibly a subtitle separator.
      // Check if there is h1 or h2 equal to this text.
      Elements headings = doc.getElementsByTag("h1");
      // Both heading levels are compared in one list. Any single case-insensitive match keeps the
      // original title.
      headings.addAll(doc.getElementsByTag("h2"));
      boolean headingMatch = false;
      for (Element e : headings) {
        if (e.text().trim().equalsIgnoreCase(curTitle)) {
          headingMatch = true;
        }
      }
      if (headingMatch) {
        // A heading match returns the untrimmed original and skips the word-count check below.
        return origTitle;
      } else {
        // Ok, now take the last part.
        curTitle = origTitle.substring(origTitle.lastIndexOf(':') + 1);
        // If we now have fewer than 3 words as our title, take everything after the first ':' instead.
        if (wordCount(curTitle) < 3) {
          curTitle = origTitle.substring(origTitle.indexOf(':') + 1);
        } else if (wordCount(origTitle.substring(0, origTitle.indexOf(':'))) > 5) {
          // But if after all the first part has more than 5 words, something's wrong, roll back
          // to the original title.
          curTitle = origTitle;
        }
      }
    } else if (curTitle.length() > 150 || curTitle.length() < 15) {
      // If title is really long or really short, try to fetch out h1, but only if there is a single h1 on the page.
      Elements headings = doc.getElementsByTag("h1");
      // With zero or several h1 elements the title is left unchanged.
      if (headings.size() == 1) {
        // The text of the single h1 replaces the title before the word-count check.
        curTitle = headings.text();
      }
    }


    // Post-alteration validation: if the resultant title has 4 words or fewer, use the original title,
    // unless it had hierarchical separators and has the same number of words as the original title - 1
    // (for site name).
    curTitle = curTitle.trim();
    int curTitleWordCount = wordCount(curTitle);
    int titleWordCountWithoutSeparators = wordCount(TITLE_SEPARATORS_REGEX_WITHOUT_SPACE.matcher(origTitle).replaceAll(""));

    // A result of 4 words or fewer falls back to the trimmed original. The one exception is a
    // title with a \ / > or » separator whose result is exactly one word shorter than the original
    // without separators.
    if (curTitleWordCount <= 4
            && (!titleHadHierarchicalSeparators ||
                curTitleWordCount != (titleWordCountWithoutSeparators - 1))) { // Add site name
      curTitle = origTitle.trim();
    }

    return curTitle;
  }

  private static int wordCount(String str) {
    // An empty string counts as 1 word, and leading whitespace adds an extra empty token. For
    // example, " Big storm" counts as 3.
    return str.split("\\s+").length;
  }

  private String getValue(Element elem, HtmlParserStageConfig.HtmlMappingRule htmlRule) {
    String attribute = htmlRule.getAttribute();

    // Null, empty, "_txt" and ".text" all give the element's combined text. Any other unrecognized
    // value is read as an attribute name, so a missing attribute gives an empty value.
    if (attribute == null || attribute.length() == 0 || attribute.equals(GET_ALL_TEXT)) {
      return elem.text();
    } else {
      switch (attribute) {
        case GET_TEXT:
          return elem.text();
        case GET_OWN_TEXT:
          return elem.ownText();
        case GET_HTML:
          return elem.html();
        case GET_OUTER_HTML:
          return elem.outerHtml();
        case GET_DATA:
          return elem.data();
        default:
          return elem.attr(attribute);
      }
    }
  }

}
