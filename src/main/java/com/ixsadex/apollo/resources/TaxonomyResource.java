/*
 * REST handlers that keep a category tree for a collection as Solr documents in a companion
 * collection named after it with a "_stored_parameters" suffix. Each category is one document
 * holding its id, label, "key=value" parameter strings and lists of parent ids (in) and child ids
 * (out), so the tree is stored as a graph. Every handler first resolves the main collection, then
 * the taxonomy collection, which only the root POST creates, and then reads or writes elements
 * through SolrStore. Every write ends by clearing the Ignite cache named "TaxonomyFor-" plus the
 * collection id. Reads rebuild nested Category objects from the vertices the store returns when it
 * follows out links from a category.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.TaxonomyClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Category;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.graphs.EntityGraph;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.configuration.Configuration;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collections/{collection}/taxonomy")
@ServiceName("taxonomy")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TaxonomyResource extends AbstractResource implements TaxonomyClientResource {

  private static final Logger log = LoggerFactory.getLogger(TaxonomyResource.class);

  /**
   * Solr field that each category's label is written to and read back from.
   */
  public static final String LABEL_FIELD = "label_s";

  private final CollectionManager collectionManager;
  private final SolrStore solrStore;
  private final ConfigurationComponent config;
  /**
   * Used only to clear the per-collection taxonomy cache after writes.
   */
  private final Ignite ignite;
  private final LinkManager linkManager;

  @Inject
  public TaxonomyResource(CollectionManager collectionManager,
                          SolrStore store,
                          ConfigurationComponent config,
                          ServiceInstanceFactory serviceInstanceFactory,
                          Ignite ignite,
                          LinkManager linkManager) throws Exception {
    super(serviceInstanceFactory);
    this.collectionManager = collectionManager;
    this.solrStore = store;
    this.config = config;
    this.ignite = ignite;
    this.linkManager = linkManager;
  }

  @GET
  @Path("_schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getSchema(@PathParam("collection") String collectionId) throws RESTError {
    // The collection id is ignored; the schema comes from the Category class alone.
    return SchemaGenerator.processObject(Category.class);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<Category> getRootCategories(@PathParam("collection") String collectionId) throws RESTError {
    // Passing false means a collection without a taxonomy collection gets NOT_FOUND here instead
    // of having one created.
    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);
    // Matches documents with no value in the in-ids field, that is, categories with no parent,
    // which are the roots.
    String query = "-"+EntityGraph.IN_IDS_FIELD+":[* TO *]";
    // At most 10000 roots are read.
    List<Element> rootElements = solrStore.getResults(taxId, query, 10000);
    // deleteTaxonomy calls this method, so it also fails with NOT_FOUND when there are no roots.
    if (rootElements.isEmpty()) {
      throw new RESTError(Status.NOT_FOUND, CollectionErrors.TaxonomyCategoryNotExist,
              "No taxonomy found for "+collectionId);
    }

    List<Category> taxonomy = new ArrayList<>(rootElements.size());
    for (Element elm : rootElements) {
      // Each root is expanded into its full subtree, one graph lookup per root.
      taxonomy.add(getCategory(collectionId, (String) elm.getProperty("id")));
    }

    return taxonomy;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public List<Category> createRootCategories(@PathParam("collection") String collectionId,
                                             List<Category> categories) throws RESTError {
    // Only this path passes true, so the first POST of root categories creates the taxonomy
    // collection.
    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), true);
    List<Element> elementsToCreate = new ArrayList<>();
    for (Category category : categories) {
      // Only the top-level ids in the request are checked against the store; nested children are
      // flattened by toElements without a lookup.
      if (findCategoryById(taxId, category.id, false).isPresent()) {
        throw new RESTError(Status.CONFLICT, CollectionErrors.TaxonomyCategoryExists,
                "Category '" + category.id + "' already exists for " + collectionId);
      }

      // A null parent list leaves the in-ids field unset, so these documents match the root query
      // in getRootCategories.
      elementsToCreate.addAll(toElements(category, null));
    }

    // All flattened documents go in one store call, after every conflict check has passed.
    solrStore.storeElements(taxId, elementsToCreate);
    clearTaxonomyCache(collectionId);
    // Returns every root in the taxonomy, not only the ones just posted.
    return getRootCategories(collectionId);
  }

  @DELETE
  public void deleteTaxonomy(@PathParam("collection") String collectionId) throws RESTError {
    // Each root is deleted with version "0". When no roots exist, getRootCategories already throws
    // NOT_FOUND.
    for (Category rootCat : getRootCategories(collectionId)) {
      deleteCategory(collectionId, rootCat.id, "0");
    }
  }

  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public List<Category> replaceTaxonomy(@PathParam("collection") String collectionId,
                                        List<Category> categories) throws RESTError {
    try {
      deleteTaxonomy(collectionId);
    } catch (RESTError e) {
      // NOT_FOUND: there is no taxonomy yet, so nothing to delete
      if (e.getHttpStatus() != Status.NOT_FOUND.getStatusCode()) {
        throw e;
      }
    }
    return createRootCategories(collectionId, categories);
  }

  @DELETE
  @Path("{category}")
  public void deleteCategory(@PathParam("collection") String collectionId,
                             @PathParam("category") String categoryId,
                             @QueryParam("version") String version) throws RESTError {
    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);
    // Throws NOT_FOUND when the category does not exist.
    Element elementToDelete = findCategoryById(taxId, categoryId, true).get();
    if (version == null)
      version = "0";
    // The version is carried on the element given to deleteElement, with "0" when the caller sent
    // none.
    elementToDelete.setProperty("_version_", version);
    solrStore.deleteElement(taxId, elementToDelete);
    clearTaxonomyCache(collectionId);
  }

  @PUT
  @Path("{category}/children/{child}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Category addChildCategory(@PathParam("collection") String collectionId, @PathParam("category") String parentId, @PathParam("child") String childId, @QueryParam("parentVersion") String parentVersion, Category child) throws RESTError {

    // The parent link is recorded on both sides: the child id in the parent's out ids, and the
    // parent id in the child's in ids.
    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);

    // the parent must already exist
    Element parentElement = findCategoryById(taxId, parentId, true).get();

    List<String> parentOutLinks = (List<String>)parentElement.getProperty(EntityGraph.OUT_IDS_FIELD);
    Element parentElementToUpdate = null;
    // The parent has no children yet: a new list is created and attached, and the parent is marked
    // for storing.
    if (parentOutLinks == null) {
      parentOutLinks = new LinkedList<>();
      parentOutLinks.add(childId);
      parentElementToUpdate = parentElement;
      parentElementToUpdate.setProperty(EntityGraph.OUT_IDS_FIELD, parentOutLinks);
    } else if (!parentOutLinks.contains(childId)) {
      parentElementToUpdate = parentElement;
      parentOutLinks.add(childId);
    }

    List<Element> toUpdate;
    if (child != null) {
      Optional<Element> existingElementOpt = findCategoryById(taxId, childId, false);
      // The child already exists, so only the parent id is added to its in ids, and the request
      // body is ignored.
      if (existingElementOpt.isPresent()) {
        // already exists, so we just need to add the parent ID, ignore anything in the posted body
        toUpdate = new LinkedList<>();
        toUpdate.add(addParentToChild(findCategoryById(taxId, childId, true).get(), parentId));
      } else {
        // add this new child documents to the taxonomy
        if (!child.parents.contains(parentId))
          child.parents.add(parentId); // add the immediate parent
        toUpdate = toElements(child, child.parents);
      }
    } else {
      // Without a body the child must already exist, or NOT_FOUND is thrown.
      toUpdate = new LinkedList<>();
      toUpdate.add(addParentToChild(findCategoryById(taxId, childId, true).get(), parentId));
    }

    if (parentElementToUpdate != null) {
      if (parentVersion == null) parentVersion = "0";
      // parentElementToUpdate is the same object as parentElement, so the version set here is
      // stored with it.
      parentElement.setProperty("_version_", parentVersion);
      toUpdate.add(parentElementToUpdate);
    }
    // The child documents and, when changed, the parent are written in one call.
    solrStore.storeElements(taxId, toUpdate);
    clearTaxonomyCache(collectionId);

    // The child is read back by the path id, with its subtree expanded.
    return getCategory(collectionId, childId);
  }

  @DELETE
  @Path("{category}/children/{child}")
  public void removeChildCategory(@PathParam("collection") String collectionId,
                                  @PathParam("category") String parentId,
                                  @PathParam("child") String childId,
                                  @QueryParam("parentVersion") String parentVersion) throws RESTError {
    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);

    // both the parent and the child must already exist
    Element parentElement = findCategoryById(taxId, parentId, true).get();
    // The parent version defaults to "0" and travels on the parent element passed to
    // removeChildElement.
    parentElement.setProperty("_version_", (parentVersion != null) ? parentVersion : "0");
    // The child must exist as well; a missing parent or child gives NOT_FOUND before anything
    // changes.
    Element existingElement = findCategoryById(taxId, childId, true).get();
    solrStore.removeChildElement(taxId, parentElement, existingElement);
    clearTaxonomyCache(collectionId);
  }

  @GET
  @Path("{category}")
  @Produces(MediaType.APPLICATION_JSON)
  public Category getCategory(@PathParam("collection") String collectionId,
                              @PathParam("category") String categoryId) throws RESTError {

    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);
    // The first vertex returned is taken as the requested category, and the rest as its
    // descendants.
    List<Vertex> graph = solrStore.getGraph(taxId, findCategoryById(taxId, categoryId, true).get(), Direction.OUT);
    Map<String,Category> catMap = new HashMap<>();
    Category cat = toCategory(graph.get(0));
    catMap.put(categoryId, cat);
    // A vertex is attached only to parents already in catMap, so parents must come before their
    // children in the list. For example, [A, B(in A), C(in B)] gives A.children=[B] and
    // B.children=[C], but if C came before B, C would be dropped.
    for (int v=1; v < graph.size(); v++) {
      Vertex vtx = graph.get(v);
      List<String> in_ids_ss = vtx.getProperty(EntityGraph.IN_IDS_FIELD);
      if (in_ids_ss != null) {
        Category child = toCategory(vtx);
        catMap.put(child.id, child);
        for (String parentId : in_ids_ss) {
          Category parent = catMap.get(parentId);
          // Parents outside this subtree are not in the map and are skipped. A child with two
          // parents in the subtree is added to both as the same object.
          if (parent != null) {
            parent.addChild(child);
          }
        }
      }// no incoming ids? skip this element
    }
    // Only the lookup map is emptied; the returned tree keeps its links.
    catMap.clear();

    return cat;
  }

  @PUT
  @Path("{category}")
  @Produces(MediaType.APPLICATION_JSON)
  public Category updateCategory(@PathParam("collection") String collectionId,
                                 @PathParam("category") String categoryId,
                                 Category updatedCategory) throws RESTError {

    String taxId = getOrCreateTaxonomyCollection(getExistingCollection(collectionId).get(), false);
    Element existing = findCategoryById(taxId, categoryId, true).get();
    // Without a version, _version_ is removed, so the element is stored with no version at all.
    if (updatedCategory.version != null) {
      existing.setProperty("_version_", updatedCategory.version);
    } else {
      existing.removeProperty("_version_");
    }
    // Label and parameters are replaced as a whole, while the stored parent and child links on the
    // element are kept.
    existing.setProperty(LABEL_FIELD, updatedCategory.label);
    if (updatedCategory.parameters != null) {
      existing.setProperty("parameters_ss", toParametersList(updatedCategory.parameters));
    } else {
      existing.removeProperty("parameters_ss");
    }
    solrStore.storeElements(taxId, Collections.singletonList(existing));
    clearTaxonomyCache(collectionId);
    return getCategory(collectionId, categoryId);
  }

  protected Optional<Element> findCategoryById(String taxonomyCollectionId, String categoryId, boolean errorIfNotExist) throws RESTError {
    // Looks the id up with type "generic" in the taxonomy collection. With errorIfNotExist set,
    // callers can call get() on the result safely.
    Element elm = solrStore.getSingleItem(categoryId, "generic", taxonomyCollectionId);
    if (elm == null && errorIfNotExist) {
      throw new RESTError(Status.NOT_FOUND, CollectionErrors.TaxonomyCategoryNotExist,
              "Category '" + categoryId + "' not found in "+taxonomyCollectionId);
    }
    return Optional.fromNullable(elm);
  }

  /**
   * Changes the element in place and returns it. The parent id is added at most once, and the list
   * is created when missing.
   */
  protected Element addParentToChild(Element existingElement, String parentId) {
    List<String> inIds = (List<String>)existingElement.getProperty(EntityGraph.IN_IDS_FIELD);
    if (inIds == null) {
      inIds = new LinkedList<>();
      existingElement.setProperty(EntityGraph.IN_IDS_FIELD, inIds);
    }
    if (!inIds.contains(parentId))
      inIds.add(parentId);
    return existingElement;
  }

  /**
   * Encodes each pair as "key=value", for example ("color","red") becomes "color=red". Pairs with
   * a null value are dropped, and a null list gives an empty list.
   */
  protected List<String> toParametersList(List<KeyValue> kvpList) {
    if (kvpList == null)
      return Collections.EMPTY_LIST;
    List<String> paramsList = new ArrayList<>(kvpList.size());
    for (KeyValue kv : kvpList) {
      String val = kv.getValue();
      if (val != null) {
        paramsList.add(String.format("%s=%s", kv.getKey(), val));
      }
    }
    return paramsList;
  }

  protected List<KeyValue> toKeyValueList(List<String> params) {
    if (params == null)
      return Collections.EMPTY_LIST;
    List<KeyValue> kvpList = new ArrayList<>(params.size());
    for (String param : params) {
      // Splits at the first '=', so "q=a=b" becomes key "q" with value "a=b". Strings without '='
      // are skipped.
      int at = param.indexOf("=");
      if (at == -1)
        continue;
      kvpList.add(new KeyValue(param.substring(0, at), param.substring(at+1)));
    }
    return kvpList;
  }

  /**
   * Flattens a category and all its descendants depth-first, each parent before its children. For
   * example, A with children B and C gives [A(out [B,C]), B(in [A]), C(in [A])], with B's
   * descendants placed right after B.
   */
  protected List<Element> toElements(Category category, List<String> parentCatIds) {
    List<Element> docs = new ArrayList<>();

    SolrVertex rootDoc = new SolrVertex(category.id);
    rootDoc.setProperty("id", category.id);
    rootDoc.setProperty("entity_id_s", category.id);
    if (category.version != null) {
      rootDoc.setProperty("_version_", category.version);
    }
    docs.add(rootDoc);

    // Root documents get no in-ids field, which keeps them matching the root query.
    if (parentCatIds != null) {
      rootDoc.setProperty(EntityGraph.IN_IDS_FIELD, parentCatIds);
    }

    rootDoc.setProperty(LABEL_FIELD, category.label);
    rootDoc.setProperty("parameters_ss", toParametersList(category.parameters));

    List<String> outIds = new LinkedList<>();
    // The children list must be non-null; an empty one stores an empty out-ids list.
    for (Category cat : category.children) {
      outIds.add(cat.id);
    }
    rootDoc.setProperty(EntityGraph.OUT_IDS_FIELD, outIds);

    for (Category cat : category.children) {
      List<String> parents = cat.parents;
      // Adds the current id to each child's own parents list, which changes the request objects,
      // and never adds it twice.
      if (!parents.contains(category.id)) {
        parents.add(category.id);
      }
      docs.addAll(toElements(cat, parents));
    }

    return docs;
  }

  /**
   * Children start empty; getCategory attaches them while walking the graph. A stored version of
   * any type is returned as a string.
   */
  protected Category toCategory(Vertex elm) {
    List<String> parents = elm.getProperty(EntityGraph.IN_IDS_FIELD);
    List<KeyValue> kvpList = toKeyValueList(elm.getProperty("parameters_ss"));
    Object version = elm.getProperty("_version_");
    return new Category((String) elm.getProperty("id"),
            (String) elm.getProperty(LABEL_FIELD),
            (version != null) ? version.toString() : null,
            kvpList,
            Collections.EMPTY_LIST,
            parents);
  }

  protected String getOrCreateTaxonomyCollection(final Collection collection, boolean createIfNotExist) throws RESTError {

    // For example, collection "products" uses "products_stored_parameters" for its taxonomy.
    String storedParamsCollectionId = collection.id + "_stored_parameters";
    ItemAndVersion<Collection> itemAndVersion = collectionManager.getCollection(storedParamsCollectionId);
    if (itemAndVersion.isPresent()) {
      return itemAndVersion.get().id;
    } else {
      // need to create this one if it doesn't exist yet
      if (!createIfNotExist) {
        throw new RESTError(Status.NOT_FOUND, CollectionErrors.NotExists,
            "Stored parameters collection " + storedParamsCollectionId + " not found!");
      }
      // The new collection takes the search cluster and commitWithin of the main collection and
      // records the main collection as related.
      Collection spColl = new Collection(storedParamsCollectionId, new Date(), collection.searchClusterId, collection.commitWithin, Collections.EMPTY_MAP, null);
      spColl.type = Collection.CollectionType.TAXONOMY;
      spColl.setRelatedCollectionId(collection.id);

      // The layout is configured before the collection is created.
      collectionManager.configureCollectionLayout(spColl, collection.searchClusterId, new Configuration[]{config.getConfiguration()});
      itemAndVersion = collectionManager.createCollection(spColl, false);

      // Links the main collection to the new taxonomy collection with a DependsOn link.
      linkManager.link(FusionResource.collection(collection.id), LinkType.DependsOn,
          FusionResource.collection(storedParamsCollectionId));

      return itemAndVersion.get().id;
    }
  }

  protected ItemAndVersion<Collection> getExistingCollection(String collectionId) throws RESTError {
    // Callers call get() on the result only after this check has passed.
    ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Status.NOT_FOUND, CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }
    return collection;
  }

  protected void clearTaxonomyCache(String collectionId) {
    try {
      IgniteCache<String, Map<String, List<String>>> parametersCache =
          ignite.getOrCreateCache("TaxonomyFor-" + collectionId);
      parametersCache.clear();
    } catch (Exception cacheExc) {
      // Cache failures are logged and swallowed, so a Solr write that already succeeded is not
      // reported as failed.
      log.warn("Non-fatal error when trying to clear ignite cache for {} due to: {}", collectionId, cacheExc.toString());
    }
  }
}
