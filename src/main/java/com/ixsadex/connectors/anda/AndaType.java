package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Datasource type of a connector built on the Anda crawler. Its schema is derived, not written:
 * the crawler settings the type exposes (grouped as link discovery, limit documents and crawl
 * performance; those fixed by {@link #getGlobalStaticProperties()} are left out) and the
 * properties its crawler component declares with {@link Property} annotations, stored under
 * "f." (fetcher) keys. Types that turn on security trimming get an "enable_security_trimming"
 * object holding the component properties listed for it in {@link #getFetcherObjectProperties()}.
 */
public abstract class AndaType extends DataSourceType {

  public static final String FETCHER_PREFIX = "f.";
  public static final String SECURITY_TRIMMING = "enable_security_trimming";
  public static final String START_LINKS = "startLinks";

  /** Crawler settings a type can expose: kind ("string", "strings", "integer", "boolean"), title, default. */
  private static final Map<String, Object[]> CRAWLER_SETTINGS = new LinkedHashMap<>();

  static {
    setting(START_LINKS, "strings", "Start Links", null);
    setting("restrictToTree", "boolean", "Restrict to start-link tree", true);
    setting("restrictToTreeAllowSubdomains", "boolean", "Allow subdomains of the start links", false);
    setting("restrictToTreeUseHostAndPath", "boolean", "Restrict by host and path", false);
    setting("restrictToTreeIgnoredHostPrefixes", "strings", "Ignored host prefixes", null);
    setting("legalURISchemes", "strings", "Allowed link schemes", null);
    setting("maxSizeBytes", "integer", "Max item size (bytes)", 4194304L);
    setting("depth", "integer", "Max crawl depth (-1 for none)", -1L);
    setting("maxItems", "integer", "Max items (-1 for no limit)", -1L);
    setting("includeExtensions", "strings", "Included file extensions", null);
    setting("includeRegexes", "strings", "Inclusive regexes", null);
    setting("excludeExtensions", "strings", "Excluded file extensions", null);
    setting("excludeRegexes", "strings", "Exclusive regexes", null);
    setting("delete", "boolean", "Delete items gone from the source", true);
    setting("deleteErrorsAfter", "integer", "Delete items failing this many times (-1 never)", -1L);
    setting("chunkSize", "integer", "Items per fetch chunk", 100L);
    setting("fetchThreads", "integer", "Fetch threads", 5L);
    setting("fetchDelayMS", "integer", "Delay between fetches (ms)", 0L);
    setting("fetchDelayMSPerHost", "boolean", "Apply the fetch delay per host", true);
    setting("emitThreads", "integer", "Emit threads", 5L);
    setting("failFastOnStartLinkFailure", "boolean", "Stop the crawl when a start link fails", true);
    setting("retryEmit", "boolean", "Retry failed emits", true);
  }

  private static void setting(String name, String kind, String title, Object defaultValue) {
    CRAWLER_SETTINGS.put(name, new Object[]{kind, title, defaultValue});
  }

  /** Built during the super constructor, so it must not have an initializer. */
  private ObjectType derivedSchema;

  protected AndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
    getSchema().withProperty("category", StringType.create().withDefaultValue(category).withHints("hidden", "readonly"));
  }

  /** The keys of the fetcher's {@link Property} constants the datasource can set. */
  public abstract String[] getFetcherProperties();

  /** The crawler component whose properties are offered; none by default. */
  public Class<? extends Fetcher> getFetcherClass() {
    return null;
  }

  /** Crawler settings every datasource of the type gets, whatever its properties say. */
  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  /** Defaults that replace the crawler's own for this type. */
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    return Collections.emptyMap();
  }

  /** Per object property (e.g. "enable_security_trimming"), the component properties inside it. */
  public LinkedHashMap<String, String[]> getFetcherObjectProperties() {
    return new LinkedHashMap<>();
  }

  /** Rules added to the initial field mapping of the type. */
  public FieldMappingRule[] getAdditionalFieldMappingRules() {
    return new FieldMappingRule[0];
  }

  protected String[] getLinkDiscoveryProps() {
    return new String[]{"restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
        "restrictToTreeIgnoredHostPrefixes", "legalURISchemes"};
  }

  protected String[] getLimitDocumentsProps() {
    return new String[]{"maxSizeBytes", "depth", "maxItems", "includeExtensions", "includeRegexes",
        "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"};
  }

  protected String[] getCrawlPerformanceProps() {
    return new String[]{"chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads",
        "failFastOnStartLinkFailure", "retryEmit"};
  }

  protected boolean enableSecurityTrimming() {
    return false;
  }

  /** The classes whose {@link Property} constants give the component properties, with their key prefix. */
  protected Map<String, Class<?>> getPropertyClasses() {
    Map<String, Class<?>> classes = new LinkedHashMap<>();
    if (getFetcherClass() != null) {
      classes.put(FETCHER_PREFIX, getFetcherClass());
    }
    return classes;
  }

  /** The component property names offered under a prefix. */
  protected String[] getPropertyNames(String prefix) {
    return FETCHER_PREFIX.equals(prefix) ? getFetcherProperties() : new String[0];
  }

  @Override
  public ObjectType getSchema() {
    if (baseSchema != null) {
      return baseSchema;
    }
    if (derivedSchema == null) {
      derivedSchema = ObjectType.create().withTitle(getTitle());
      derivedSchema.withProperty("id", StringType.create().withTitle("Datasource ID").withMinLength(1));
      derivedSchema.withProperty("pipeline", StringType.create().withTitle("Pipeline ID").withMinLength(1));
      derivedSchema.withProperty("description", StringType.create().withTitle("Description"));
      // The super constructor takes "properties" as the schema the datasource's properties are
      // checked against; it is filled here, since that constructor only fills a schema it made.
      schema = ObjectType.create().withTitle("Properties").withProperty("initial_mapping",
          ObjectType.create().withTitle("Initial field mapping").withHints("advanced"));
      derivedSchema.withProperty("properties", schema);
      derivedSchema.withRequired("id", "pipeline");
      addConnectorSpecificSchema();
    }
    return derivedSchema;
  }

  @Override
  protected void addConnectorSpecificSchema() {
    Map<String, Object> fixed = getGlobalStaticProperties();
    if (!fixed.containsKey(START_LINKS)) {
      schema.withProperty(START_LINKS, crawlerSetting(START_LINKS));
      schema.withRequired(START_LINKS);
    }
    addSettingGroup("Link discovery", getLinkDiscoveryProps(), fixed);
    addSettingGroup("Limit documents", getLimitDocumentsProps(), fixed);
    addSettingGroup("Crawl performance", getCrawlPerformanceProps(), fixed);
    for (Map.Entry<String, Class<?>> e : getPropertyClasses().entrySet()) {
      for (String name : getPropertyNames(e.getKey())) {
        AnyType<?, ?> property = componentProperty(name);
        if (property != null) {
          schema.withProperty(e.getKey() + name, property);
        }
      }
    }
    if (enableSecurityTrimming()) {
      ObjectType trimming = ObjectType.create().withTitle("Security trimming")
          .withDescription("Limit search results to the documents each user may see.");
      String[] names = getFetcherObjectProperties().get(SECURITY_TRIMMING);
      for (String name : names == null ? new String[0] : names) {
        AnyType<?, ?> property = componentProperty(name);
        if (property != null) {
          trimming.withProperty(FETCHER_PREFIX + name, property);
        }
      }
      schema.withProperty(SECURITY_TRIMMING, trimming);
    }
  }

  @Override
  public FieldMappingConfig getInitialFieldMapping() {
    FieldMappingConfig initial = super.getInitialFieldMapping();
    FieldMappingRule[] additional = getAdditionalFieldMappingRules();
    if (additional.length == 0) {
      return initial;
    }
    List<FieldMappingRule> rules = new ArrayList<>(Arrays.asList(additional));
    if (initial.getMappings() != null) {
      rules.addAll(initial.getMappings());
    }
    return new FieldMappingConfig(getTitle(), rules, initial.getUnmapped());
  }

  /**
   * Past the schema's checks, the crawler component checks the configuration it would crawl with
   * (and may contact the source, as the CMIS fetcher does); its objection refuses the datasource.
   */
  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    if (errors.isEmpty() && getFetcherClass() != null) {
      try {
        CrawlConfig config = AndaFetcher.crawlConfig(this, ds);
        getFetcherClass().getDeclaredConstructor().newInstance().validateConfig(config.getView(getFetcherClass()));
      } catch (CrawlConfigException e) {
        String field = schema.getProperties().containsKey(e.getProperty()) ? e.getProperty() : FETCHER_PREFIX + e.getProperty();
        errors.add(new ValidationError("properties." + field, ds.getProperty(field), e.getMessage()));
      } catch (ReflectiveOperationException | RuntimeException e) {
        errors.add(new ValidationError("properties", null, "The crawler component could not check the datasource: " + e, e));
      }
    }
    return errors;
  }

  private void addSettingGroup(String label, String[] names, Map<String, Object> fixed) {
    List<String> shown = new ArrayList<>();
    for (String name : names) {
      if (!fixed.containsKey(name) && CRAWLER_SETTINGS.containsKey(name)) {
        schema.withProperty(name, crawlerSetting(name));
        shown.add(name);
      }
    }
    if (!shown.isEmpty()) {
      schema.withPropertyGroup(label, shown.toArray(new String[0]));
    }
  }

  private AnyType<?, ?> crawlerSetting(String name) {
    Object[] s = CRAWLER_SETTINGS.get(name);
    Object defaultValue = getGlobalOverriddenPropertyDefaults().containsKey(name)
        ? getGlobalOverriddenPropertyDefaults().get(name) : s[2];
    String title = (String) s[1];
    switch ((String) s[0]) {
      case "boolean":
        return BooleanType.create().withTitle(title).withDefaultValue((Boolean) defaultValue);
      case "integer":
        return IntegerType.create().withTitle(title)
            .withDefaultValue(defaultValue == null ? null : ((Number) defaultValue).longValue());
      case "strings":
        ArrayType<String> array = ArrayType.createStringArray(StringType.create()).withTitle(title);
        if (defaultValue instanceof String[]) {
          array.withDefaultValue(Arrays.asList((String[]) defaultValue));
        }
        return array;
      default:
        return StringType.create().withTitle(title).withDefaultValue((String) defaultValue);
    }
  }

  /** The schema of the {@link Property} constant with that key in the component classes, or null. */
  private AnyType<?, ?> componentProperty(String name) {
    for (Class<?> cls : getPropertyClasses().values()) {
      for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          Property p = f.getAnnotation(Property.class);
          if (p != null && Modifier.isStatic(f.getModifiers()) && name.equals(constantValue(f))) {
            return toSchema(p);
          }
        }
      }
    }
    return null;
  }

  private static Object constantValue(Field f) {
    try {
      f.setAccessible(true);
      return f.get(null);
    } catch (IllegalAccessException | RuntimeException e) {
      return null;
    }
  }

  private static AnyType<?, ?> toSchema(Property p) {
    String def = Property.EMPTY.equals(p.defaultValue()) ? null : p.defaultValue();
    AnyType<?, ?> type;
    switch (p.type()) {
      case BOOLEAN:
        type = BooleanType.create().withDefaultValue(def == null ? null : Boolean.valueOf(def));
        break;
      case INTEGER:
      case LONG:
        type = IntegerType.create().withDefaultValue(def == null || def.isEmpty() ? null : Long.valueOf(def));
        break;
      case SECRET:
        type = StringType.create().withDefaultValue(def).withHints("secret");
        break;
      default:
        type = StringType.create().withDefaultValue(def);
    }
    type.withTitle(p.title());
    if (!p.desc().isEmpty()) {
      type.withDescription(p.desc());
    }
    if (!p.uiHints().isEmpty()) {
      type.withHints(p.uiHints().split(","));
    }
    return type;
  }
}
