package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.ixsadex.apollo.common.ObjectImportExportConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.importexport.ImportExportErrors;
import com.ixsadex.apollo.usage.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import static com.ixsadex.apollo.common.ObjectImportExportConstants.LINKS_TO_EXPORT;
import static com.ixsadex.apollo.resources.FusionObjectType.DATASOURCE;
import static com.ixsadex.apollo.resources.FusionObjectType.FUSION_APP;
import static com.ixsadex.apollo.resources.FusionObjectType.LINK;
import static com.ixsadex.apollo.resources.FusionObjectType.SPARK_JOB;

/**
 * Turns export query parameters into a map from type to ids, where a null id list means every
 * object of that type. objectsToLookUp, linkIds and depth build up across calls on the same
 * instance.
 */
public class ExportParametersProcessor {
  /**
   * Every type maps to null, meaning all objects of all types. The same static map is returned
   * whenever neither types nor ids are given.
   */
  static final Map<FusionObjectType, List<String>> FULL_EXTRACT = new HashMap<>();
  /**
   * Resources of these types also add their simple names under JOB in processLinkedAppExport.
   */
  final static List<FusionObjectType> JOB_RESOURCES = Arrays.asList(DATASOURCE, SPARK_JOB, FusionObjectType.TASK);

  static {
    for (FusionObjectType t : FusionObjectType.values()) {
      FULL_EXTRACT.put(t, null);
    }
  }

  private final LinkManager linkManager;
  private final ClientComponent clientComponent;
  private final ServerInfo serverInfo;
  private final AuthorizationContext context;
  private final ObjectMapper objectMapper;
  private final ObjectImportExportConstants.FilterPolicy filterPolicy;
  /**
   * Filled during deep export and read back into the result. Nothing here clears these sets or
   * depth between calls.
   */
  private Set<FusionResource> objectsToLookUp = new HashSet<>();
  private Set<String> linkIds = new HashSet<>();
  /**
   * Remapping function, not really remapping. It will extend a list of ids when additional ones needs to be exported.
   */
  static BiFunction<? super List<String>, ? super List<String>, ? extends List<String>> remappingFunction = (oldIds, newIds)
    -> {
    // Returns the union of the old and new ids. Duplicates are dropped and order is not kept:
    // [a,b] with [b,c] gives a, b and c in any order. It never returns null, so merge never
    // removes the key.
    final Set<String> uSet = new HashSet<>(newIds);
    uSet.addAll(oldIds);
    return new ArrayList<>(uSet);
  };

  public ExportParametersProcessor(LinkManager linkManager,
                                   ClientComponent clientComponent,
                                   ServerInfo serverInfo,
                                   AuthorizationContext context,
                                   ObjectMapper objectMapper,
                                   ObjectImportExportConstants.FilterPolicy filterPolicy) {
    this.linkManager = linkManager;
    this.clientComponent = clientComponent;
    this.serverInfo = serverInfo;
    this.context = context;
    this.objectMapper = objectMapper;
    this.filterPolicy = filterPolicy;
  }

  /**
   * parse verify extract parameters
   *
   * in order to deep export you need to not use any type parameters.
   * In order to export particular objects you need to set deep parameter to false or unset it.
   *
   * @param types reources types to extract e.g., collection
   * @param objectTypesWithIds more details on resources to extract
   * @param deepExport if set to true (not false nor null), system will extract not only selected objects but also other
   *                    keys and links between them
   * @return map of all keys to extract
   */
  public Map<FusionObjectType, List<String>> processParameters(
    final List<String> types,
    final ObjectTypesWithIds objectTypesWithIds,
    final Boolean deepExport) throws RESTError {
    Preconditions.checkArgument(types != null, "'types' parameter can't be null");
    Preconditions.checkArgument(objectTypesWithIds != null, "'objectTypesWithIds' parameter can't be null");

    // Besides the typed id data, only "type", "deep" and "filterPolicy" are accepted. Any other
    // name fails the whole request with 400 and lists the unknown names.
    final Set<String> otherParamNames = objectTypesWithIds.getOtherParamNames();
    otherParamNames.removeAll(Arrays.asList("type", "deep", "filterPolicy"));
    if (!otherParamNames.isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
        "Unknown parameters: " + otherParamNames);
    }

    final Map<String, List<String>> data = objectTypesWithIds.getData();


    // With nothing selected, everything is exported and deepExport is ignored.
    if (types.isEmpty() && data.isEmpty()) {
      return FULL_EXTRACT;
    }

    final Map<FusionObjectType, List<String>> result = new HashMap<>();

    // process ids like?type=collection&apps=test&ids=testCollection1,testCollection2&apps=test2&ids=testCollection3
    for (Map.Entry<String, List<String>> entry : data.entrySet()) {
      // Each data key must name a known type. A single null or empty id rejects the request. The
      // type's list is stored as given.
      FusionObjectType type = validate(entry.getKey());
      for (String id : entry.getValue()) {
        if (Strings.isNullOrEmpty(id)) {
          throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
            entry.getKey() + " id can't be empty");
        }
      }
      result.put(type, entry.getValue());
    }

    // process types like?type=collection?type=job
    for (String typeList : types) {
      // One value may hold several types: "collection, job" gives two trimmed names, and
      // "collection,,job" yields an empty name and fails.
      for (String type : Splitter.on(',').trimResults().splitToList(typeList)) {

        if (Strings.isNullOrEmpty(type)) {
          throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
            "Type can't be empty");
        }

        FusionObjectType t = validate(type);

        // A type can't be asked for with all ids and with chosen ids at once. Repeating a type, as
        // in type=collection&type=collection, also lands here because the first occurrence already
        // added the key.
        if (result.keySet().contains(t)) {
          throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
            "Type " + type + " requested for export with all ids and selected ids at the same time");
        }

        // Deep export works only from explicit ids, so any type parameter combined with deep=true
        // is rejected.
        if (deepExport != null && deepExport) {
          throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
            "Type " + type + " requested for export with all ids and deep option is set");
        }

        result.put(t, null);
      }
    }

    // process fusion_app linked objects export
    if (result.containsKey(FUSION_APP) && (deepExport == null || deepExport)) {
      processLinkedAppExport(result);
    }

    if (deepExport != null && deepExport) {
      processDeepExport(result);
    }
    return result;
  }

  /**
   * Holds the link ids and the linked resources found for the selected fusion apps.
   */
  class FoundLinkedAppData {
    private Set<String> fusionAppLinkIds;
    private Set<FusionResource> fusionAppsToLookUp;

    public FoundLinkedAppData(Set<String> fusionAppLinkIds, Set<FusionResource> fusionAppsToLookUp) {
      this.fusionAppLinkIds = fusionAppLinkIds;
      this.fusionAppsToLookUp = fusionAppsToLookUp;
    }

    public Set<String> getFusionAppLinkIds() {
      return fusionAppLinkIds;
    }

    public Set<FusionResource> getFusionAppsToLookUp() {
      return fusionAppsToLookUp;
    }
  }


  /**
   * In the case that a fusion_app filter has been requested with linked object deep
   * export enabled, also include any links that apply to the shared_group.
   * The link to the shared group can come default newly created fusion_apps
   */
  void processLinkedAppExport (Map<FusionObjectType, List<String>> result) throws RESTError{
    // Only adds to result. A type whose list is null keeps meaning all ids, because upsert leaves
    // null lists alone.
    Preconditions.checkArgument(result != null, "'result' parameter can't be null");

    final Set<FusionResource> fusionApps = populateFusionApps(result);

    final List<com.ixsadex.apollo.links.Link> sharedGroupLinks = new LinkedList<>();
    for (FusionResource app: fusionApps) {
      // A RelatesTo link from the app to the "_shared" group is exported only if linkManager
      // already has it.
      final com.ixsadex.apollo.links.Link sharedGroupLink = com.ixsadex.apollo.links.Link.create(app, FusionResource.group("_shared"), LinkType.RelatesTo);
      if (linkManager.hasLink(sharedGroupLink)) {
        sharedGroupLinks.add(sharedGroupLink);
      }
    }
    if (!sharedGroupLinks.isEmpty()) {
      upsert(result, LINK, sharedGroupLinks.stream().map(com.ixsadex.apollo.links.Link::getId).collect(Collectors.toList()));
    }


    // If fusion apps were requested, also export their linked objects using deep export functionality
    //  but limiting their links and objects to the dependent apps only.
    // also export the job resources required by the app
    FoundLinkedAppData processedLinkedAppData = findMoreFusionAppsAndObjects(linkManager, fusionApps);

    if (!processedLinkedAppData.getFusionAppLinkIds().isEmpty()) {
      upsert(result, LINK, new ArrayList<String>(processedLinkedAppData.getFusionAppLinkIds()));
    }

    final List<String> jobs = new LinkedList<>();
    // now add all of the linked objects into the result
    for (FusionObjectType type : FusionObjectType.values()) {
      // Resources are matched to the enum by comparing type name strings, not enum constants.
      final List<FusionResource> resources = processedLinkedAppData.getFusionAppsToLookUp().stream()
        .filter(o -> o.getType().getName().equals(type.getType()))
        .collect(Collectors.toList());
      // Datasources, spark jobs and tasks are listed both under their own type by id and under JOB
      // by simple name.
      if (JOB_RESOURCES.contains(type)) {
        jobs.addAll(resources.stream()
          .map(FusionResource::getSimpleName)
          .collect(Collectors.toList()));
      }

      final List<String> allObjects = resources.stream()
        .map(FusionResource::getId)
        .collect(Collectors.toList());

      if (!allObjects.isEmpty()) {
        upsert(result, type, allObjects);
      }
    }

    if (!jobs.isEmpty()) {
      upsert(result, FusionObjectType.JOB, jobs);
    }
  }



  /**
   * Adds ids of the given type to the result map, merging them with ids already selected for that type.
   */
  static void upsert(final Map<FusionObjectType, List<String>> result, FusionObjectType type, List<String> valueList) {
    Preconditions.checkArgument(result != null, "'result' parameter can't be null");
    // A null list stays null, since "all ids" already covers the new ones. A missing key gets a
    // copy, so later merges never change the caller's list.
    if (result.containsKey(type)) {
      List<String> idList = result.get(type);
      // if key already exists, and id list isn't null, merge with selected ids
      // if id list is null we want the operation to be a no-op, since result with a null id list indicates a type filter (deep filters)
      if (null != idList) {
        result.merge(type, valueList, remappingFunction);
      }
    } else {
      // if key doesn't exist do a deep copy of id list and use that for updating the result map
      result.put(type, new ArrayList<>(valueList));
    }
  }

  /**
   * find all fusion apps that we've requested, or all fusion apps if none were selected
   */
  private Set<FusionResource> populateFusionApps(final Map<FusionObjectType, List<String>> result) throws RESTError {
    // Requires a FUSION_APP entry. A null or empty list means every existing app is looked up
    // through ExportBuilder; otherwise only the given ids are used.
    Preconditions.checkArgument(result.containsKey(FUSION_APP), "'result' parameter must have explicit fusion apps");
    final List<String> fusionAppIds = result.get(FUSION_APP);

    final Set<FusionResource> fusionAppsToLookUp = new HashSet<>();
    if (null == fusionAppIds || 0 == fusionAppIds.size()) {
      // We want to build all namespaced objects

      Map<FusionObjectType, List<String>> fusionAppRequestedTypes = new HashMap<>();
      fusionAppRequestedTypes.put(FUSION_APP, null);

      // build all fusion apps
      final ExportBuilder exportBuilder = new ExportBuilder(this.clientComponent, this.serverInfo,
        this.context, fusionAppRequestedTypes, this.objectMapper, this.filterPolicy, false);
      final Optional<ExportBuilder.TypeBuilder> optionalFusionAppBuilder = exportBuilder.getBuilder(FUSION_APP);

      if (!optionalFusionAppBuilder.isPresent()) {
        // Without a fusion app builder the app list can't be built, so the request fails with 500.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ImportExportErrors.Unknown, "could not create fusion app builder for linked fusion app situation");
      }

      // The cast assumes getBuilder(FUSION_APP) returns an InternalTypeBuilder; any other builder
      // throws ClassCastException.
      final ExportBuilder.InternalTypeBuilder fusionAppBuilder = (ExportBuilder.InternalTypeBuilder)optionalFusionAppBuilder.get();
      final List<FusionApp> fusionAppList = fusionAppBuilder.doBuild();
      fusionAppsToLookUp.addAll(
        fusionAppList
          .stream()
          .map(FusionApp::getId)
          .map(id -> FusionResource.create(FusionResourceType.APP, id))
          .collect(Collectors.toSet()));
    } else {
      // We want to process specific requested apps' included namespaced objects
      fusionAppsToLookUp.addAll(fusionAppIds.stream()
        .map(id -> FusionResource.create(FusionResourceType.APP, id))
        .collect(Collectors.toSet()));
    }

    return fusionAppsToLookUp;
  }

  /**
   * Find any objects that have direct links to a specific fusion_app
   * Find any objects that are linked to objects that have direct links to a specific fusion_app
   * however, filter this so that links shared with-in the _shared group will not be included.
   * [named_reference1] - does not belong to a fusion app
   *      ↑
   *      ↑
   *      ↑
   *  [fusion_app2] ←  [shared_group1] → [named_reference2] - does not belong to any fusion app
   *      ↑
   *      ↑
   *      ↑
   *  [fusion_app1] ← [named_reference3] ← [named_reference4]
   * .belongsTo         .belongsTo         .belongsTo
   */
  private FoundLinkedAppData findMoreFusionAppsAndObjects(final LinkManager linkManager, Set<FusionResource> allNewObjects) {
    Preconditions.checkState(null != allNewObjects, "parameter newObjects may not be null");

    // exclude the shared_group and bypass the cache
    final Set<com.ixsadex.apollo.links.Link> allRelatedFusionAppResourceLinkList = new HashSet<>();
    // For each app, the reachable objects are gathered first, and then every link among them is
    // taken from the link graph.
    for (FusionResource fr : allNewObjects) {
      final Set<FusionResource> relatedFusionAppResourceList = linkManager.newLinkStreamBuilder()
        .setSubjectValue(fr)
        .setReturnTransitive(true) // find both fusion_apps & the objects that belong to them
        .setDirectionalLinks(true) // ensure we prefer linked from, not linked to
        .setSkipSharedGroup(true) // exclude _shared group

        //ensure all objects are exported
        .setBypassCache(true)

        .build()
        .map(com.ixsadex.apollo.links.Link::getObject)
        .collect(Collectors.toSet());
      // The app itself is added so that links touching it stay in the subgraph.
      relatedFusionAppResourceList.add(fr);

      final Set<com.ixsadex.apollo.links.Link> relatedFusionAppResourceLinkList = linkManager.newLinkStreamBuilder()
        //ensure all objects are exported
        .setBypassCache(true)
        .buildGraph()
        .subGraph(relatedFusionAppResourceList)
        .getAllLinks()
        .collect(Collectors.toSet());

      allRelatedFusionAppResourceLinkList.addAll(relatedFusionAppResourceLinkList);
    }


    // set of ids of all links between fusion app and given set of objects
    final Set<String> fusionAppLinkIds = allRelatedFusionAppResourceLinkList.stream()
      .map(com.ixsadex.apollo.links.Link::getId)
      .collect(Collectors.toSet());

    // set of all objects found and connected to a fusion app
    final Set<FusionResource> linkedObjects = allRelatedFusionAppResourceLinkList
      .stream()
      .map(com.ixsadex.apollo.links.Link::getObject)
      .collect(Collectors.toSet());

    // Both ends of each link are collected, so the apps themselves and the subjects of the links
    // are included as well.
    linkedObjects.addAll(allRelatedFusionAppResourceLinkList.stream()
      .map(com.ixsadex.apollo.links.Link::getSubject)
      .collect(Collectors.toSet()));


    final FoundLinkedAppData processedLinkedAppData = new FoundLinkedAppData(fusionAppLinkIds, linkedObjects);

    return processedLinkedAppData;
  }

  /**
   * This starts the deep object export process. It takes objects selected by the user from which new objects can be reached.
   */
  void processDeepExport(Map<FusionObjectType, List<String>> result) {
    Preconditions.checkArgument(result != null, "'result' parameter can't be null");
    // Deep export starts from the ids the caller selected, plus whatever linked-app export added.
    populateObjectsToLookUp(result);
    // A copy is passed because findMoreObjects adds to objectsToLookUp while it iterates its
    // argument. Passing the field itself would throw ConcurrentModificationException.
    final Set<FusionResource> objectsToLookUpCopy = new HashSet<>(objectsToLookUp);
    findMoreObjects(objectsToLookUpCopy);

    if (!linkIds.isEmpty()) {
      // Replaces the LINK list with every collected link id, which includes the link ids the
      // caller selected.
      result.put(LINK, new ArrayList<>(linkIds));
    }

    for (FusionObjectType type : FusionObjectType.values()) {
      final Set<String> allObjects = objectsToLookUp.stream()
        .filter(o -> o.getType().getName().equals(type.getType()))
        .map(FusionResource::getId)
        .collect(Collectors.toSet());
      if (!allObjects.isEmpty()) {
        // Replaces the type's list with every id found. Types with no found objects keep their
        // earlier entry.
        result.put(type, new ArrayList<>(allObjects));
      }
    }
  }

  /**
   * Populate the objects & links to look up with objects that were selected by the user
   */
  private void populateObjectsToLookUp(Map<FusionObjectType, List<String>> result) {
    for (FusionObjectType type : result.keySet()) {
      final List<String> ids = result.get(type);
      if (ids == null) {
        continue;
      }
      // Link ids go to linkIds. LINK has no resource type, so the check below then skips it.
      if (type == FusionObjectType.LINK) {
        linkIds.addAll(ids);
      }

      // types without a fusion resource type (e.g. links) are not looked up as objects
      if (!type.getFusionResourceType().isPresent()) {
        continue;
      }

      objectsToLookUp.addAll(ids
        .stream()
        .map(id -> FusionResource.create(type.getFusionResourceType().get(), id))
        .collect(Collectors.toList()));
    }
  }

  /**
   * Counts every findMoreObjects call on this instance, siblings included, not only nesting
   * levels.
   */
  int depth = 0;

  private static final int MAX_DEPTH = 1_000;

  static final String MAX_DEPTH_MESSAGE = "Max depth of deep export was exceeded";

  /**
   * This method does the actual deep export: find links with required for export types and find objects on the other end of these links
   */
  private void findMoreObjects(Set<FusionResource> newObjects) {
    // With post-increment, calls that see depth 0 through 999 pass. The 1001st call throws
    // IllegalStateException with MAX_DEPTH_MESSAGE.
    Preconditions.checkState(depth++ < MAX_DEPTH, MAX_DEPTH_MESSAGE);

    // Marks these objects as seen before any links are followed, so links pointing back to them
    // don't recurse.
    objectsToLookUp.addAll(newObjects);

    for (FusionResource object : newObjects) {
      // find all links between currently discovered objects and objects in the system
      final Set<com.ixsadex.apollo.links.Link> links = linkManager
        .getLinksInvolving(object, true)
        .filter(link -> LINKS_TO_EXPORT.contains(link.getLinkType())) // only link types that are exported
        .collect(Collectors.toSet());

      linkIds.addAll(links.stream()
        .map(com.ixsadex.apollo.links.Link::getId)
        .collect(Collectors.toSet()));

      // Only the object end of each link is followed; subjects are not traversed from here.
      final Set<FusionResource> linkedObjects = links.stream()
        .map(com.ixsadex.apollo.links.Link::getObject) // getting objects linked to source object via linkHop on previous step
        .collect(Collectors.toSet());
      // Dropping objects already seen is what ends the recursion on cycles.
      linkedObjects.removeAll(objectsToLookUp); // remove objects that were processed on previous rounds

      if (!linkedObjects.isEmpty()) {
        findMoreObjects(linkedObjects); // repeat method for discovered objects until no more objects left
      }
    }
  }

  /**
   * Finds fusion object type that we can export from the name of the type.
   */
  private FusionObjectType validate(String value) throws RESTError {
    FusionObjectType t;
    // Null or unknown names are rejected with 400.
    if ((t = FusionObjectType.fromString(value)) == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidParametersForExport,
        "Unknown type " + value);
    }
    return t;
  }

}
