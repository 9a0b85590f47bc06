/*
 * Collects the configuration objects a caller asked for into one export container, along with
 * metadata and a list of substituted properties. On construction, every concrete nested builder
 * class is found by reflection and instantiated against this instance. build() runs each builder:
 * if its object type is a key in requestedTypes, it lists all objects of that type from a client
 * resource, narrows them to the requested ids, drops hidden ones under the SYSTEM filter policy,
 * keeps those the authorization context permits, and writes them into the shared fusionObjects.
 * Most builders also record each exported object as a FusionResource in allResources, which link
 * filtering later uses. After all builders have run, build() may drop links, sorts every list,
 * gathers substituted properties and stamps metadata.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource.AppkitAppExportContainer;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.ObjectImportExportConstants;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.WebappAbstractApp;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.schema.RedactingCollectingSchemaVisitor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.usage.ServerInfo;
import com.ixsadex.connectors.models.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportBuilder {

  private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(ExportBuilder.class);

  /**
   * Holds every class declared inside ExportBuilder that implements TypeBuilder and is not
   * abstract. The abstract base class and the interfaces are abstract, so they are filtered out. A
   * new builder is picked up just by declaring it here as a non-static inner class.
   */
  private static final List<Class<? extends TypeBuilder>> TYPE_BUILDER_CLASSES = Arrays.stream(
      ExportBuilder.class.getDeclaredClasses())
      .filter(TypeBuilder.class::isAssignableFrom)
      .filter(c -> !Modifier.isAbstract(c.getModifiers()))
      .map(c -> (Class<? extends TypeBuilder>) c)
      .collect(Collectors.toList());

  /**
   * Blob types in this list are excluded from the blob export before any id or authorization
   * filtering happens.
   */
  private static final List<BlobResourceType> PREPACKAGED_BLOB_RESOURCE_TYPES = Arrays.asList(BlobResourceType.CONNECTOR_PLUGIN,
      BlobResourceType.WEBAPP_ADMIN_WAR);

  private final ClientComponent clientComponent;
  private final ServerInfo serverInfo;
  private final AuthorizationContext context;
  /**
   * Maps each object type to export to the ids wanted for it. A missing key means the type is
   * skipped entirely. A key mapped to null means every object of that type is considered.
   */
  private final Map<FusionObjectType, List<String>> requestedTypes;
  /**
   * This field initializer runs before the constructor body, so requestedTypes and the other
   * constructor-set fields are still null here. Builders must therefore not read them in their
   * constructors, only in build().
   */
  private final List<TypeBuilder> typeBuilders = initBuilders();
  private final ExportContainer result = new ExportContainer();
  /**
   * Shared output that every builder writes its own field of. BlobBuilder and AppkitAppBuilder
   * both write blobs, so they merge through dedupeBlobs rather than overwrite each other.
   */
  private final ExportContainer.FusionObjects fusionObjects = new ExportContainer.FusionObjects();
  private final ObjectMapper objectMapper;
  /**
   * Only the SYSTEM value is acted on: it makes each builder drop hidden objects in
   * applyDefaultFilter.
   */
  private final ObjectImportExportConstants.FilterPolicy filterPolicy;
  private final boolean deepExport;
  /**
   * Resources that exported links may point at. The seed group "_shared" lets links to that group
   * survive filterLinks even when no object group is exported. LinkBuilder and JobBuilder add
   * nothing here.
   */
  private final Set<FusionResource> allResources = new HashSet<>(
      Collections.singleton(FusionResource.group("_shared")));

  /**
   * Authorization method name passed to isAuthorized by builders whose client resources are
   * checked through a generic entity getter.
   */
  public static final String FUSION_APP_AUTHORIZATION_METHOD_NAME = "getEntity";

  public ExportBuilder(ClientComponent clientComponent,
                       ServerInfo serverInfo,
                       AuthorizationContext context,
                       Map<FusionObjectType, List<String>> requestedTypes,
                       ObjectMapper objectMapper,
                       ObjectImportExportConstants.FilterPolicy filterPolicy,
                       boolean deepExport) {
    this.clientComponent = clientComponent;
    this.serverInfo = serverInfo;
    this.context = context;
    this.requestedTypes = requestedTypes;
    this.objectMapper = objectMapper;
    this.filterPolicy = filterPolicy;
    this.deepExport = deepExport;
  }

  /**
   * Calls each class's implicit inner-class constructor, which takes the enclosing ExportBuilder.
   * A builder declared static, or one with a different constructor, makes construction fail with
   * IllegalStateException.
   */
  private List<TypeBuilder> initBuilders() {
    return TYPE_BUILDER_CLASSES.stream()
        .map(c -> {
          try {
            return (TypeBuilder) c.getDeclaredConstructor(ExportBuilder.class).newInstance(this);
          } catch (Exception e) {
            throw new IllegalStateException("Can't instantiate Export Builder", e);
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Builders run in the order returned by getDeclaredClasses, which Java does not fix. This is why
   * the blob merge keeps whichever blob was added first, and why link filtering waits until every
   * builder has filled allResources.
   */
  public ExportContainer build() throws RESTError {
    for (TypeBuilder typeBuilder : typeBuilders) {
      typeBuilder.build();
    }
    // Keep only links whose both ends are among the exported objects
    if ((deepExport || !CollectionUtils.isEmpty(fusionObjects.fusionApps))
        && (!requestedTypes.containsKey(FusionObjectType.LINK) || requestedTypes.get(FusionObjectType.LINK) == null)) {
      // This runs when deepExport is set or some fusion apps were exported, and links were not
      // requested with an explicit id list. For example, {FUSION_APP: null, LINK: null} filters
      // links, {LINK: ["l1"]} keeps them as listed, and {LINK: null} alone with no apps and no
      // deep export keeps them all.
      filterLinks();
    }
    // Sorting happens after link filtering and before property collection, so the substituted
    // properties are read from the final, ordered lists.
    result.objects = sort(fusionObjects);
    buildProperties();
    // Metadata is built last and makes a remote configuration call. A RESTError thrown here aborts
    // the export even though all objects were already gathered.
    buildMetadata();
    return result;
  }

  /**
   * Returns true only for public instance fields declared as List<X>, where X is a concrete class
   * extending Entity. Raw lists, wildcards and type variables fail the ParameterizedType or Class
   * checks. sort() and buildProperties() use this to find the lists to process by reflection.
   */
  private static boolean isEntityField(Field field) {
    final int modifiers = field.getModifiers();
    final Class<?> fieldType = field.getType();
    final Type type = field.getGenericType();
    return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)
        && List.class.isAssignableFrom(fieldType)
        && type instanceof ParameterizedType
        && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class
        && Entity.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0]);
  }

  /**
   * Sorts the reflected entity lists by id, then the lists that need their own keys. Jobs are
   * sorted by their job resource string and links by toString. Features are copied into a TreeMap
   * so collection ids come out in order, and each feature list is sorted by name. The lists are
   * sorted in place and the same object is returned.
   */
  private static ExportContainer.FusionObjects sort(ExportContainer.FusionObjects fusionObjects) {
    for (Field field : fusionObjects.getClass().getDeclaredFields()) {
      if (isEntityField(field)) {
        try {
          ((List<Entity>) field.get(fusionObjects)).sort(Comparator.comparing(Entity::getId));
        } catch (IllegalAccessException e) {
          LOG.error("Could not access public field '" + field + "' to sort", e);
        }
      }
    }
    fusionObjects.searchClusters.sort(Comparator.comparing(SearchCluster::getId));
    fusionObjects.appkitApps.sort(Comparator.comparing(i -> i.getAppkitApp().getId()));
    fusionObjects.jobs.sort(Comparator.comparing(i -> i.getJobResource().toString()));
    fusionObjects.links.sort(Comparator.comparing(Link::toString));

    fusionObjects.features = new TreeMap<>(fusionObjects.features);
    for (List<Feature> feature : fusionObjects.features.values()) {
      feature.sort(Comparator.comparing(f -> f.name));
    }

    return fusionObjects;
  }

  /**
   * A link is kept only when both its subject and object are in allResources. For example, a link
   * from collection c1 to an index pipeline p1 survives only if both were exported in this run.
   */
  private void filterLinks() {
    if (fusionObjects.links == null) {
      return;
    }

    fusionObjects.links = fusionObjects.links.stream()
        .filter(link -> allResources.containsAll(Arrays.asList(link.getSubject(), link.getObject())))
        .collect(Collectors.toList());
  }

  /**
   * Looks up the client resource through ObjectExportImportResource.getClientResourceWithHidden.
   * The message names the resource type, and each builder supplies it via getMessage().
   */
  private <T> T getClientResource(Class<T> clazz, String message) throws RESTError {
    return ObjectExportImportResource.getClientResourceWithHidden(clazz, message, clientComponent);
  }

  /**
   * The metadata arguments are the fixed value "1", the requesting user's id, the current UTC time
   * in ISO form, the server's "app.version" configuration property, and the cluster id.
   */
  private void buildMetadata() throws RESTError {
    result.metadata = new ExportContainer.Metadata(
          "1",
          context.getSubject().getUserId(),
          ZonedDateTime.now(ZoneOffset.UTC).toString(),
          getClientResource(ConfigurationClientResource.class, "Configuration").getProperty("app.version"),
          serverInfo.getClusterId());
  }

  /**
   * A null list yields an empty result, so a type that was never exported adds no properties.
   */
  private static List<ExportContainer.SubstitutedProperty> processProperties(List<Entity> entities, String prefix) {
    if (entities == null) {
      return Collections.emptyList();
    }
    List<ExportContainer.SubstitutedProperty> properties = new LinkedList<>();
    for (Entity entity: entities) {
      properties.addAll(processEntityProperties(entity, prefix));
    }
    return properties;
  }

  /**
   * The prefix grows with the entity id. For a query pipeline "p1" exported under field
   * "queryPipelines", stage properties get the prefix
   * "queryPipelines.p1.stages.<stageType>.<stageId>". A collection "c1" is visited as a whole with
   * the prefix "collections.c1".
   */
  private static List<ExportContainer.SubstitutedProperty> processEntityProperties(Entity entity, String prefix) {
    String newPrefix = prefix + "." + entity.getId();
    List<ExportContainer.SubstitutedProperty> properties = new LinkedList<>();
    // Pipelines are never handed to the schema processor as a whole. Only their stage
    // configurations are visited, one at a time.
    if (entity instanceof PipelineDefinition) {
      PipelineDefinition<?> pipelineDefinition = (PipelineDefinition<?>)entity;
      newPrefix = newPrefix + ".stages";
      for (StageConfig stageConfig: pipelineDefinition.getStageConfigurations()) {
        properties.addAll(processStageProperties(stageConfig, newPrefix));
      }

    } else {

      // The visitor walks the entity's schema and records each substitution under the given
      // prefix. The collected list is read back once processing has finished.
      RedactingCollectingSchemaVisitor visitor = new RedactingCollectingSchemaVisitor(newPrefix);
      SchemaProcessor processor = new SchemaProcessor(visitor);
      processor.process(entity);
      properties.addAll(visitor.getSubstitutions());
    }
    return properties;
  }

  private static List<ExportContainer.SubstitutedProperty> processStageProperties(StageConfig stageConfig, String prefix) {
    // Both the stage type and the stage id go into the path, so two stages of the same type in one
    // pipeline still get distinct prefixes.
    String newPrefix = prefix + "." + stageConfig.getType() + "." + stageConfig.getId();
    RedactingCollectingSchemaVisitor visitor = new RedactingCollectingSchemaVisitor(newPrefix);
    SchemaProcessor processor = new SchemaProcessor(visitor);
    processor.process(stageConfig);
    return visitor.getSubstitutions();
  }

  /**
   * Walks the same reflected entity lists that sort() handles, using each field's name as the
   * top-level prefix. An inaccessible field aborts the export instead of being skipped, unlike in
   * sort().
   */
  private void buildProperties() {
    List<ExportContainer.SubstitutedProperty> properties = new LinkedList<>();
    for (Field field : fusionObjects.getClass().getDeclaredFields()) {
      if (isEntityField(field)) {
        try {
          properties.addAll(processProperties((List<Entity>) field.get(fusionObjects), field.getName()));
        } catch (IllegalAccessException e) {
          LOG.error("Could not access public field '" + field + "' to sort", e);
          throw new IllegalStateException("Could not access public field '" + field + "' to sort", e);
        }
      }
    }
    // The combined properties are sorted by id so their order does not depend on the order in
    // which the fields were reflected.
    Collections.sort(properties, Comparator.comparing(o -> o.id));
    result.properties = properties;
  }

  /**
   * Returns the first builder whose supported type matches. Each builder declared here reports a
   * different type, so there is at most one match. An unknown type gives an empty Optional.
   */
  public Optional<TypeBuilder> getBuilder(FusionObjectType fusionObjectType) {
    Optional<TypeBuilder> builder = this.typeBuilders.stream().filter(T -> T.getSupportedType() == fusionObjectType).findFirst();
    return builder;
  }

  /**
   * K is the client resource class and T the exported model type. getClientResourceClass reads K
   * from the generic superclass, so subclasses must extend this class directly with concrete type
   * arguments.
   */
  abstract class AbstractTypeBuilder<K, T> implements TypeBuilder {
    /**
     * Holds the requested ids for this type, or null when every id is wanted. The value is set
     * only by build(), just before _build runs.
     */
    protected List<String> ids;

    @Override
    public void build() throws RESTError {
      // The key's presence, not its value, decides whether the type is exported at all.
      if (requestedTypes.containsKey(getSupportedType())) {
        ids = requestedTypes.get(getSupportedType());
        _build();
      }
    }

    protected List<T> filter(Map<String, T> map) throws RESTError {
      return filter (map, true);
    }

    /**
     * Mutates the given map. It first restricts it to the requested ids, then removes
     * default-filtered values, then, if asked, drops ids the context does not authorize. The
     * result comes out in the map's iteration order, and sort() orders it later.
     */
    protected List<T> filter(Map<String, T> map, boolean checkAuthorization) throws RESTError {
      // A null id list means no restriction by id. An empty list leaves nothing to export.
      if (this.ids != null) {
        map.keySet().retainAll(ids);
      }
      applyDefaultFilter(map);
      if (checkAuthorization) {
        // Each id triggers one isAuthorized call, which also re-reads the client resource class by
        // reflection.
        map.keySet().retainAll(checkAuthorization(map.keySet()));
      }
      // The values are copied into a new list, so later changes to the map do not reach the
      // exported list.
      return new ArrayList<>(map.values());
    }

    @SuppressWarnings("unchecked")
    public Class<K> getClientResourceClass() {
      // This compares class names and so rejects any deeper subclass. A deeper subclass would not
      // carry the generic arguments on its own superclass.
      if (!this.getClass().getSuperclass().getName().equals(AbstractTypeBuilder.class.getName())) {
        throw new IllegalStateException("Method is implemented only for direct subclasses of " + AbstractTypeBuilder.class.getName());
      }
      // For example, CollectionBuilder yields CollectionClientResource.class, the first type
      // argument given to AbstractTypeBuilder.
      Class<K> result = (Class<K>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
      return result;
    }

    protected K getClientResource() throws RESTError {
      return ExportBuilder.this.getClientResource(getClientResourceClass(), getMessage());
    }

    /**
     * Passes the class from getClientResourceClass and the name from getAuthorizationMethodName to
     * the authorization context for every id. Builders whose getAuthorizationMethodName throws
     * must not reach this.
     */
    protected List<String> checkAuthorization(Collection<String> ids) {
      return ids.stream()
          .filter(id -> ExportBuilder.this.context.isAuthorized(getClientResourceClass(), getAuthorizationMethodName(), id))
          .collect(Collectors.toList());
    }

    /**
     * Only the SYSTEM policy removes anything. Any other policy keeps hidden objects.
     */
    private void applyDefaultFilter(Map<String, T> map) {
      if (ExportBuilder.this.filterPolicy == ObjectImportExportConstants.FilterPolicy.SYSTEM) {
        map.entrySet().removeIf(x -> getDefaultFilter().test(x.getValue()));
      }
    }

    /**
     * By default an object is filtered out only if it is a PossiblyHiddenEntity marked hidden.
     * Builders whose values wrap the entity must override this.
     */
    protected Predicate<T> getDefaultFilter() {
      return x -> x instanceof PossiblyHiddenEntity && ((PossiblyHiddenEntity) x).isHidden();
    }

    /**
     * Called only from build(), with ids already set. Each implementation stores its result in its
     * own field of fusionObjects.
     */
    protected abstract void _build() throws RESTError;

    /**
     * @return Capitalized type name of the supported object type
     */
    protected String getMessage() {
      // Upper-cases the first character of the type string. That string is the message passed with
      // the client resource lookup.
      return StringUtils.capitalize(getSupportedType().getType());
    }
  }

  class CollectionBuilder extends AbstractTypeBuilder<CollectionClientResource, com.ixsadex.apollo.common.models.Collection> {

    @Override
    public void _build() throws RESTError {
      // Collectors.toMap throws IllegalStateException if two collections share an id. The same
      // holds for every builder below that keys objects by id.
      Map<String, com.ixsadex.apollo.common.models.Collection> map = getClientResource().getCollections(context).stream()
          .collect(Collectors.toMap(collection -> collection.id, Function.identity()));
      List<com.ixsadex.apollo.common.models.Collection> selectedCollections = filter(map);
      List<com.ixsadex.apollo.common.models.Collection> result = new LinkedList<>(selectedCollections);

      Map<String, List<Feature>> featuresMap = new HashMap<>();
      for (com.ixsadex.apollo.common.models.Collection collection: selectedCollections) {
        List<Feature> features;
        try {
          // Features are listed only for collections that passed id, hidden and authorization
          // filtering.
          features = getClientResource().listFeatures(collection.id);
        } catch (RESTError e) {
          // A collection whose features lookup returns NOT_FOUND is removed from the exported
          // collections and gets no features entry. Any other error aborts the whole export.
          if (Response.Status.NOT_FOUND.equals(e.httpStatus)) {
            result.remove(collection);
            continue;
          } else {
            throw e;
          }
        }
        // Collections with no features get no map entry, so the features map only lists
        // collections that have some.
        if (!features.isEmpty()) {
          featuresMap.put(collection.id, features);
        }
      }

      // This replaces any earlier features map. sort() later turns it into a TreeMap keyed by
      // collection id.
      fusionObjects.features = featuresMap;
      fusionObjects.collections = result;
      // Only collections that survived the features loop are recorded, so links to a dropped
      // collection are removed by filterLinks.
      allResources.addAll(fusionObjects.collections.stream()
          .map(collection -> FusionResource.collection(collection.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.COLLECTION;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getCollection";
    }
  }

  class IndexPipelineBuilder extends AbstractTypeBuilder<IndexPipelineClientResource, IndexPipelineDefinition> {
    @Override
    public void _build() throws RESTError {
      // Index pipelines go through the standard filter with authorization and are recorded as
      // index pipeline resources so links to them can be kept.
      Map<String, IndexPipelineDefinition> map = getClientResource().listPipelines().stream()
          .collect(Collectors.toMap(IndexPipelineDefinition::getId, Function.identity()));

      fusionObjects.indexPipelines = filter(map);
      allResources.addAll(fusionObjects.indexPipelines.stream()
          .map(pipeline -> FusionResource.indexPipeline(pipeline.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.INDEX_PIPELINE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getPipeline";
    }
  }

  /**
   * Same flow as IndexPipelineBuilder, using the query pipeline client and resource kind. Both
   * check authorization through "getPipeline".
   */
  class QueryPipelineBuilder extends AbstractTypeBuilder<QueryPipelineClientResource, QueryPipelineDefinition> {
    @Override
    public void _build() throws RESTError {
      Map<String, QueryPipelineDefinition> map = getClientResource().listPipelines().stream()
          .collect(Collectors.toMap(QueryPipelineDefinition::getId, Function.identity()));

      fusionObjects.queryPipelines = filter(map);
      allResources.addAll(fusionObjects.queryPipelines.stream()
          .map(pipeline -> FusionResource.queryPipeline(pipeline.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.QUERY_PIPELINE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getPipeline";
    }
  }

  /**
   * Index profiles are authorized through the generic entity getter and recorded as index profile
   * resources.
   */
  class IndexProfileBuilder extends AbstractTypeBuilder<IndexProfileCRUDClientResource, IndexProfile> {

    @Override
    public void _build() throws RESTError {
      Map<String, IndexProfile> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(IndexProfile::getId, Function.identity()));

      List<IndexProfile> profiles = filter(map);
      fusionObjects.indexProfiles = profiles;
      allResources.addAll(profiles.stream()
          .map(o -> FusionResource.indexProfile(o.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.INDEX_PROFILE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Mirrors IndexProfileBuilder for query profiles.
   */
  class QueryProfileBuilder extends AbstractTypeBuilder<QueryProfileCRUDClientResource, QueryProfile> {

    @Override
    public void _build() throws RESTError {
      Map<String, QueryProfile> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(QueryProfile::getId, Function.identity()));

      List<QueryProfile> profiles = filter(map);
      fusionObjects.queryProfiles = profiles;
      allResources.addAll(profiles.stream()
          .map(o -> FusionResource.queryProfile(o.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.QUERY_PROFILE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Search clusters are listed, filtered and authorized through "getSearchCluster".
   */
  class SearchClusterBuilder extends AbstractTypeBuilder<SearchClusterClientResource, SearchCluster> {

    @Override
    public void _build() throws RESTError {
      Map<String, SearchCluster> map = getClientResource().listSearchClusters().stream()
          .collect(Collectors.toMap(SearchCluster::getId, Function.identity()));

      fusionObjects.searchClusters = filter(map);
      allResources.addAll(fusionObjects.searchClusters.stream()
          .map(cluster -> FusionResource.searchCluster(cluster.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.SEARCH_CLUSTER;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getSearchCluster";
    }
  }

  class DataSourceBuilder extends AbstractTypeBuilder<ConnectorsClientResource, DataSource> {

    @Override
    public void _build() throws RESTError {
      // The connectors client returns a response, which is converted into DataSource objects with
      // the shared ObjectMapper before they are keyed by id.
      Map<String, DataSource> dataSources = Util.responseToListOfPojo(getClientResource()
              .getDataSources(null), DataSource.class, objectMapper).stream()
          .collect(Collectors.toMap(DataSource::getId, Function.identity()));

      fusionObjects.dataSources = filter(dataSources);
      allResources.addAll(fusionObjects.dataSources.stream()
          .map(source -> FusionResource.datasource(source.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.DATASOURCE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getDataSource";
    }
  }

  class BlobBuilder extends AbstractTypeBuilder<BlobClientResource, Blob> {

    @Override
    public void _build() throws RESTError {
      // Prepackaged blob types are removed before the id map is built, so they cannot be exported
      // even when requested by id.
      Map<String, Blob> blobs = getClientResource().listBlobManifests(null, false, false, new BlobFilterParams()).stream()
          .filter(x -> !PREPACKAGED_BLOB_RESOURCE_TYPES.contains(x.getBlobType()))
          .collect(Collectors.toMap(Blob::getId, Function.identity()));

      List<Blob> filteredBlobs = filter(blobs);
      // This merges into, rather than replaces, blobs that AppkitAppBuilder may already have
      // added.
      fusionObjects.blobs = dedupeBlobs(fusionObjects.blobs, filteredBlobs);
      // Only the blobs this builder selected are recorded here. Blobs merged in from
      // AppkitAppBuilder are recorded by that builder.
      allResources.addAll(filteredBlobs.stream()
          .map(blob -> FusionResource.blob(blob.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.BLOB;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getBlob";
    }
  }

  /**
   * Merges two blob lists, keeping one blob per id. When both hold the same id, the one from all
   * is kept, because TreeSet.add does not replace an equal element. Either argument may be null.
   * The result is ordered by id.
   */
  @VisibleForTesting
  static List<Blob> dedupeBlobs(List<Blob> all, List<Blob> addition) {
    Set<Blob> blobSet = new TreeSet<>(Comparator.comparing(Blob::getId));
    if (all != null) {
      blobSet.addAll(all);
    }
    if (addition != null) {
      blobSet.addAll(addition);
    }
    return new LinkedList<>(blobSet);
  }

  /**
   * Parser configurations are authorized through the generic entity getter and recorded as parser
   * resources.
   */
  class ParserBuilder extends AbstractTypeBuilder<ParserClientResource, ParserConfig> {

    @Override
    public void _build() throws RESTError {
      Map<String, ParserConfig> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(ParserConfig::getId, Function.identity()));

      fusionObjects.parsers = filter(map);
      allResources.addAll(fusionObjects.parsers.stream()
          .map(parser -> FusionResource.parser(parser.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.PARSER;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Also implements InternalTypeBuilder, so doBuild can return the filtered apps without storing
   * them or touching allResources.
   */
  class FusionAppBuilder extends AbstractTypeBuilder<AppClientResource, FusionApp> implements InternalTypeBuilder<FusionApp> {

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.FUSION_APP;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }

    @Override
    protected void _build() throws RESTError {
      // A non-empty result here also enables link filtering in build().
      fusionObjects.fusionApps = doBuild();
      allResources.addAll(fusionObjects.fusionApps.stream()
          .map(app -> FusionResource.app(app.getId()))
          .collect(Collectors.toList()));
    }

    /**
     * Outside build(), ids keeps whatever the last build() set. It starts as null, which means
     * every app the context authorizes.
     */
    @Override
    public List<FusionApp> doBuild() throws RESTError {
      Map<String, FusionApp> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(FusionApp::getId, Function.identity()));

      return filter(map);
    }
  }

  /**
   * Exported groups are recorded as group resources alongside the "_shared" seed group.
   */
  class ObjectGroupBuilder extends AbstractTypeBuilder<ObjectGroupClientResource, ObjectGroup> {

    @Override
    public void _build() throws RESTError {
      Map<String, ObjectGroup> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(ObjectGroup::getId, Function.identity()));

      fusionObjects.objectGroups = filter(map);
      allResources.addAll(fusionObjects.objectGroups.stream()
          .map(group -> FusionResource.group(group.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.OBJECT_GROUP;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  class LinkBuilder extends AbstractTypeBuilder<LinkClientResource, Link> {

    @Override
    public void _build() throws RESTError {
      // Links are not added to allResources, because they are what filterLinks checks against it.
      Map<String, Link> map = getClientResource().listLinks(null, null, null, true, true).stream()
          .collect(Collectors.toMap(Link::getId, Function.identity()));
      // Authorization is skipped because this builder's getAuthorizationMethodName throws. Links
      // are instead narrowed later by filterLinks.
      fusionObjects.links = filter(map, false);
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.LINK;
    }

    @Override
    public String getAuthorizationMethodName() {
      throw new IllegalStateException("Method is not implemented");
    }
  }

  /**
   * Tasks are authorized through the generic entity getter and recorded as task resources.
   */
  class TaskBuilder extends AbstractTypeBuilder<TaskClientResource, Task> {

    @Override
    public void _build() throws RESTError {
      Map<String, Task> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(Task::getId, Function.identity()));
      fusionObjects.tasks = filter(map);
      allResources.addAll(fusionObjects.tasks.stream()
          .map(task -> FusionResource.task(task.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.TASK;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  class JobBuilder extends AbstractTypeBuilder<JobClientResource, JobConfig> {

    @Override
    public void _build() throws RESTError {
      JobClientResource clientResource = getClientResource();
      // Jobs are identified by the simple name of their resource. Ids and authorization are
      // applied to these names before any job config is fetched.
      List<String> resourceNames = clientResource.listJobs(null, null, null).stream()
          .map(jv -> jv.getResource().getSimpleName()).collect(Collectors.toList());
      if (this.ids != null) {
        resourceNames.retainAll(this.ids);
      }
      // Authorization runs here, on the names. That is why the later filter(map, false) skips it.
      List<String> filteredNames = checkAuthorization(resourceNames);
      resourceNames.retainAll(filteredNames);

      Map<String, JobConfig> map = new HashMap<>();
      for (String resourceName : resourceNames) {
        JobConfig jobConfig;
        try {
          jobConfig = clientResource.getJobConfig(resourceName);
        } catch (RESTError e) {
          // A NOT_FOUND status, or exactly the message "Connector configuration is required.",
          // skips that job with a warning. Any other error aborts the export.
          if (Response.Status.NOT_FOUND.equals(e.httpStatus) || "Connector configuration is required.".equals(e.getMessage())) {
            LOG.warn("Ignoring " + e.getMessage() + " for " + resourceName);
            continue;
          } else {
            throw e;
          }
        }
        // Default job configurations are left out, so only jobs with stored settings are exported.
        if (!jobConfig.isDefault()) {
          map.put(jobConfig.getJobResource().getSimpleName(), jobConfig);
        }
      }
      // This still applies the requested ids and the hidden filter to the map keys. Jobs are not
      // added to allResources, so links to jobs are removed whenever filterLinks runs.
      fusionObjects.jobs = filter(map, false);
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.JOB;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getJobConfig";
    }
  }

  class SparkJobBuilder extends AbstractTypeBuilder<SparkClientResource, SparkJobConfig> {

    @Override
    public void _build() throws RESTError {
      Map<String, SparkJobConfig> map = getClientResource().listConfigurations().stream()
          .collect(Collectors.toMap(SparkJobConfig::getId, Function.identity()));

      fusionObjects.sparkJobs = filter(map);
      allResources.addAll(fusionObjects.sparkJobs.stream()
          .map(spark -> FusionResource.spark(spark.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.SPARK_JOB;
    }

    @Override
    public String getAuthorizationMethodName() {
      return "getConfiguration";
    }
  }

  /**
   * The listed apps are first wrapped in placeholder containers only so they can be filtered. Each
   * surviving app is then exported in full, and its WAR blob is collected.
   */
  class AppkitAppBuilder extends AbstractTypeBuilder<AppkitClientResource, AppkitAppExportContainer> {

    @Override
    public void _build() throws RESTError {
      // The second constructor argument is null in these placeholders. exportApp later supplies
      // the full container.
      Map<String, AppkitAppExportContainer> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(WebappAbstractApp::getId, a -> new AppkitAppExportContainer(a, null)));

      fusionObjects.appkitApps = new LinkedList<>();
      List<Blob> blobs = new LinkedList<>();
      // This blob client comes from getClientResource, not the variant with hidden resources used
      // by the builders' own lookups.
      BlobClientResource blobClientResource = ObjectExportImportResource.getClientResource(BlobClientResource.class, "Blob",
          clientComponent);
      for (AppkitAppExportContainer appkit : filter(map)) {
        // Each filtered app is exported by id, and the returned container, not the placeholder, is
        // what ends up in fusionObjects.
        AppkitAppExportContainer fullAppkit = getClientResource().exportApp(appkit.getAppkitApp().getId());
        fusionObjects.appkitApps.add(fullAppkit);
        String warBlob = fullAppkit.getAppkitApp().getWar();
        // Only apps with a non-empty WAR blob name trigger a blob metadata lookup.
        if (StringUtils.isNotEmpty(warBlob)) {
          Response blobMetadata;
          try {
            blobMetadata = blobClientResource.getBlobMetadata(warBlob);
          } catch (RESTError e) {
            if (Response.Status.NOT_FOUND.equals(e.httpStatus)) {
              // The app was added before this lookup, so a missing WAR blob leaves the app
              // exported without its blob. Other errors abort the export.
              continue;
            } else {
              throw e;
            }
          }
          blobs.add(Blob.fromResponse(warBlob, blobMetadata));
        }
      }

      allResources.addAll(fusionObjects.appkitApps.stream()
          .map(appkit -> FusionResource.appkit(appkit.getAppkitApp().getId()))
          .collect(Collectors.toList()));
      allResources.addAll(blobs.stream()
          .map(blob -> FusionResource.blob(blob.getId()))
          .collect(Collectors.toList()));
      // WAR blobs join any blobs BlobBuilder exported, one entry per id.
      fusionObjects.blobs = dedupeBlobs(fusionObjects.blobs, blobs);
    }

    /**
     * The container is not itself a PossiblyHiddenEntity, so the hidden flag is read from the
     * wrapped app instead.
     */
    @Override
    protected Predicate<AppkitAppExportContainer> getDefaultFilter() {
      return x -> x.getAppkitApp().isHidden();
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.APPKIT_APP;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Experiments are authorized through the generic entity getter and recorded as experiment
   * resources.
   */
  class ExperimentBuilder extends AbstractTypeBuilder<ExperimentClientResource, Experiment> {

    @Override
    public void _build() throws RESTError {
      Map<String, Experiment> map = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(Experiment::getId, Function.identity()));

      fusionObjects.experiments = filter(map);
      allResources.addAll(fusionObjects.experiments.stream()
          .map(experiment -> FusionResource.experiment(experiment.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.EXPERIMENT;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Custom rule types are authorized through the generic entity getter and recorded as custom rule
   * type resources.
   */
  class CustomRuleBuilder extends AbstractTypeBuilder<CustomRuleTypeCRUDClientResource, CustomRuleTypeConfig> {

    @Override
    public void _build() throws RESTError {
      Map<String, CustomRuleTypeConfig> configs = getClientResource().getAllEntities().stream()
          .collect(Collectors.toMap(CustomRuleTypeConfig::getId, Function.identity()));
      // The map is logged before filtering, so the log shows every rule type found, not only those
      // exported.
      LOG.debug("Found custom rule types: {}", configs);
      fusionObjects.customRules = filter(configs);
      allResources.addAll(fusionObjects.customRules.stream()
          .map(c -> FusionResource.customRuleType(c.getId()))
          .collect(Collectors.toList()));
    }

    @Override
    public FusionObjectType getSupportedType() {
      return FusionObjectType.CUSTOM_RULE_TYPE;
    }

    @Override
    public String getAuthorizationMethodName() {
      return FUSION_APP_AUTHORIZATION_METHOD_NAME;
    }
  }

  /**
   * Contract for one exported object type. build() fills the shared output, getSupportedType keys
   * the builder in getBuilder and requestedTypes, and getAuthorizationMethodName names the method
   * checked for each id.
   */
  public interface TypeBuilder {
    void build() throws RESTError;
    FusionObjectType getSupportedType();
    String getAuthorizationMethodName();
  }

  /**
   * Lets a builder return its filtered objects directly, without storing them in the shared
   * export.
   */
  public interface InternalTypeBuilder<T> {
    List<T> doBuild() throws RESTError;
  }

}
