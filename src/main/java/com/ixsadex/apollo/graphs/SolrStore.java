package com.ixsadex.apollo.graphs;

import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.graphs.utils.GraphTraversalUtils;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.ixsadex.apollo.solr.SolrDocumentCallback;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores graph elements as Solr documents. Parent and child links are kept as id lists
 * in the IN_IDS_FIELD and OUT_IDS_FIELD of each document.
 */
public class SolrStore {
  private static final Logger LOG = LoggerFactory.getLogger(SolrStore.class);

  private static final String COMPONENT = "SOLRSTORE";

  public static final ErrorType SolrStoreNotExist = ErrorType.register(COMPONENT, 0, "Element not found.");
  public static final ErrorType SolrStoreInvalidRequest = ErrorType.register(COMPONENT, 1, "Invalid request.");
  public static final ErrorType SolrStorePersist = ErrorType.register(COMPONENT, 2, "Failed to persist changes to Solr.");

  public static final String VERSION_FIELD = "_version_";

  public static final int UNLIMITED_ROWS = -1;
  public static final int MAX_ROWS = 10000;
  public static final int MAX_QUERY_ELEMENTS = 20;
  public static final int NO_MAX_DEPTH = -1;

  private final SolrClientFactory solrClientFactory;

  @Inject
  public SolrStore(SolrClientFactory solrClientFactory) throws Exception {
    this.solrClientFactory = solrClientFactory;
  }

  /**
   * Retrieve a single element by it's ID.
   * @param item    the item id.
   * @param itemType the id type.
   * @param collection the collection id.
   * @return requested item.  Can be null.
   */
  public Element getSingleItem(String item, String itemType, String collection) throws RESTError {
    Element itemResult = null;

    List<String> ids = new ArrayList<>();
    ids.add(item);

    List<Element> itemResults = getItemsByID(collection, ids, itemType);
    // Results are ordered by the requested ids, so the first match is returned, or null when none
    // is found.
    if (null != itemResults && itemResults.size() > 0) {
      itemResult = itemResults.get(0);
    }

    return itemResult;
  }

  /**
   * Main entry point to get objects by an id or a list of ids.
   * @param collection    Solr collection
   * @param ids           list of ids
   * @param elementType   kind of id lookup, e.g. docId, generic, unknown or query
   * @return Resulting list of found elements
   */
  public List<Element> getItemsByID(String collection, List<String> ids, String elementType) throws RESTError {
    List<Element> results = new ArrayList<>();

    // entity_id_s is the default field; "query" and any other type not named below keep it.
    String idType = "entity_id_s";
    if (ids.size() > 0) {
      // use doc_id unless this is an aggregated signals collection
      if (elementType.equals("docId") && !collection.endsWith("_signals_aggr")) {
        idType = "doc_id";
      }

      if (elementType.equals("unknown") || elementType.equals("generic")) {
        idType = "id";
      }

      // Top MAX_QUERY_ELEMENTS items
      if (ids.size() > MAX_QUERY_ELEMENTS) {
        // Only the first MAX_QUERY_ELEMENTS ids are queried and used for ordering. subList is a
        // view, so the caller's list is not changed.
        ids = ids.subList(0, MAX_QUERY_ELEMENTS);
      }

      String query = SolrUtils.generateIDQuery(ids, elementType, idType);
      results = getResults(collection, query, UNLIMITED_ROWS);

      if (null != elementType && elementType.equals("query")) {
        // For query lookups, the ids used for ordering are taken from the generated query rather
        // than from the input.
        ids = SolrUtils.getElementsFromQuery(query, idType);
      }

      // We need to sort the results by the appearance of the IDs
      results = SolrUtils.sortResultsByID(collection, results, ids, idType);
    }

    return results;
  }

  /**
   * Query Solr and return results.
   * @param collection  the collection.
   * @param query       the query.
   * @param maxRows     maximum number of rows; UNLIMITED_ROWS means MAX_ROWS
   * @return List of Elements (results)
   */
  public List<Element> getResults(String collection, String query, int maxRows) throws RESTError {
    SolrDocumentCallback solrDocumentCallback = new SolrDocumentCallback();
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.add("q", query);

    // UNLIMITED_ROWS still caps at MAX_ROWS, so at most 10000 documents come back and the rest are
    // dropped silently.
    if (maxRows == UNLIMITED_ROWS) {
      maxRows = MAX_ROWS;
    }
    solrParams.add("rows", Integer.toString(maxRows));
    try {
      LOG.debug("Querying Solr with parameters " + solrParams.toString());

      SolrClient solrServer = solrClientFactory.getSolrServer(collection);

      solrServer.queryAndStreamResponse(solrParams, solrDocumentCallback);
    } catch (SolrServerException exc) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, exc);
    } catch (IOException exc) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, exc);
    }

    List<Element> results = solrDocumentCallback.getResults();
    return results;
  }

  /**
   * Remove a child element.
   * @param collectionId  the collection.
   * @param parentElement parent element.
   * @param childElement  child to be deleted.
   */
  public void removeChildElement(String collectionId,
                                 Element parentElement,
                                 Element childElement)
  throws RESTError
  {
    // This list is changed in place below and then re-saved through toSolrInputDocument.
    List<String> parentOutLinks = (List<String>) parentElement.getProperty(EntityGraph.OUT_IDS_FIELD);
    String childId = (String)childElement.getProperty("id");
    String parentId = (String)parentElement.getProperty("id");

    if (parentOutLinks == null || parentOutLinks.isEmpty() || !parentOutLinks.contains(childId))
      throw new RESTError(Response.Status.NOT_FOUND, SolrStoreNotExist, "Element '" + childId + "' is not a child of " + parentId + " in " + collectionId);

    List<String> inIds = (List<String>) childElement.getProperty(EntityGraph.IN_IDS_FIELD);
    // The parent is removed first so an empty list means the child has no other parents. In that
    // case the child and its whole subtree are deleted instead of just being unlinked.
    inIds.remove(parentId);
    if (inIds.isEmpty()) {
      // Put the parent back so deleteElement finds it and prunes its out-list.
      inIds.add(parentId);
      deleteElement(collectionId, childElement);
    } else {
      // The link is removed here only when the child keeps other parents. Both documents then go
      // out in one update.
      parentOutLinks.remove(childId);

      List<SolrInputDocument> docsToUpdate = new ArrayList<>();
      docsToUpdate.add(toSolrInputDocument(parentElement));
      docsToUpdate.add(toSolrInputDocument(childElement));
      sendUpdatesToSolr(docsToUpdate, collectionId);
    }
  }

  /**
   * Delete an element and its descendants from Solr.
   * @param collectionId  the collection id
   * @param elm           the element to delete
   * @throws RESTError    if the element has multiple parents or the update fails
   */
  public void deleteElement(String collectionId, Element elm) throws RESTError {
    List<Vertex> graph = getGraph(collectionId, elm, Direction.OUT);

    List<String> toDelete = new LinkedList<String>();
    Set<String> parentIds = new HashSet<>();

    // 1st thing in the list is the root corresponding to the elm we're deleting
    Vertex root = graph.get(0);
    List<String> rootParentIds = root.getProperty(EntityGraph.IN_IDS_FIELD);
    if (rootParentIds != null && !rootParentIds.isEmpty()) {
      // A root with more than one parent is refused, because deleting it would cut it from parents
      // the caller did not name.
      if (rootParentIds.size() != 1)
        throw new RESTError(Response.Status.NOT_FOUND, SolrStoreInvalidRequest, "Cannot delete " + elm.getId() + " because it has multiple parent elements! " + rootParentIds);
      else
        parentIds.addAll(rootParentIds);
    }
    // mark root as deleteable
    toDelete.add((String) root.getProperty("id"));

    UpdateRequest updateRequest = new UpdateRequest();
    List<String> newParents;
    Set<String> resaved = new HashSet<>();
    // Only vertices earlier in the traversal can be in toDelete when a child is checked, so a
    // descendant is deleted only if all its parents came before it in the list. For example, root
    // A with child B whose parents are [A, X]: B keeps [X] and is re-saved, while a child C with
    // parents [A] alone is deleted.
    for (int v = 1; v < graph.size(); v++) {
      Vertex vtx = graph.get(v);
      List<String> inIds = vtx.getProperty(EntityGraph.IN_IDS_FIELD);
      if (inIds != null) {
        // Every parent of every visited vertex is collected, so that surviving parents outside the
        // subtree get their out-lists pruned below.
        parentIds.addAll(inIds);
        newParents = null;
        for (String parentId : inIds) {
          // if the parent of this child (for the branch back to the root we're deleting) is
          // not being deleted, then we need to detach
          if (!toDelete.contains(parentId)) {
            if (newParents == null)
              newParents = new LinkedList<String>();
            newParents.add(parentId);
          }
        }

        if (newParents != null) {
          vtx.setProperty(EntityGraph.IN_IDS_FIELD, newParents);
          // newParents is set on the vertex in every case, but the vertex is only re-saved when a
          // deleted parent was actually removed from its list.
          if (!newParents.equals(inIds)) {
            // Add it to the update request to re-save it with the detached parent list
            updateRequest.add(toSolrInputDocument(vtx));
            resaved.add((String) vtx.getProperty("id"));
          }
        } else {
          // all parents are being deleted, mark for delete
          toDelete.add((String) vtx.getProperty("id"));
        }
      } else {
        // no parents - mark for delete
        toDelete.add((String) vtx.getProperty("id"));
      }
    }

    // Parents that are being deleted themselves must not be fetched and re-saved, or they would
    // come back. Vertices already re-saved above are not fetched again either.
    for (String id : toDelete) {
      // don't re-save any parents that are deleteable
      parentIds.remove(id);
    }
    parentIds.removeAll(resaved);

    // Deletes and re-saves go in the same UpdateRequest, so they are sent and committed together.
    updateRequest.deleteById(toDelete);

    if (!parentIds.isEmpty()) {
      List<String> parentIdList = new ArrayList<>(parentIds.size());
      parentIdList.addAll(parentIds);

      List<Element> parents = new ArrayList<>();
      for (int i = 0; i < parentIdList.size(); i += MAX_QUERY_ELEMENTS)
        parents.addAll(getItemsByID(collectionId,
            parentIdList.subList(i, Math.min(i + MAX_QUERY_ELEMENTS, parentIdList.size())), "generic"));
      for (Element parent : parents) {
        // A fresh list drops every out-link to a deleted id; a parent with no out-list is saved
        // with an empty one.
        List<String> updatedOutIds = new ArrayList<>();
        List<String> outIds = parent.getProperty(EntityGraph.OUT_IDS_FIELD);
        if (outIds != null) {
          for (String outId : outIds) {
            if (!toDelete.contains(outId))
              updatedOutIds.add(outId);
          }
        }
        parent.setProperty(EntityGraph.OUT_IDS_FIELD, updatedOutIds);
        updateRequest.add(toSolrInputDocument(parent));
      }
    }

    // Send updates and delete requests to Solr
    sendUpdateRequestToSolr(collectionId, updateRequest);
  }

  /**
   * Associate child and parent.
   * @param collectionId  the collection id.
   * @param parentId      the parent id.
   * @param childId       the child id.
   * @throws RESTError    if the update fails
   */
  public void addChild(String collectionId, String parentId, String childId) throws RESTError {
    // child first
    Element child = getSingleItem(childId, "generic", collectionId);
    if (child == null)
      throw new RESTError(Response.Status.NOT_FOUND, SolrStoreNotExist, "Element '" + childId + "' not found in " + collectionId);
    List<String> parentIds = child.getProperty(EntityGraph.IN_IDS_FIELD);
    if (parentIds == null) {
      // no parents yet, so create a list to hold the new parent
      parentIds = new LinkedList<String>();
    }
    parentIds.add(parentId);
    child.setProperty(EntityGraph.IN_IDS_FIELD, parentIds);

    Element parent = getSingleItem(parentId, "generic", collectionId);
    if (parent == null)
      throw new RESTError(Response.Status.NOT_FOUND, SolrStoreNotExist, "Element '" + parentId + "' not found in " + collectionId);
    List<String> parentChildren = parent.getProperty(EntityGraph.OUT_IDS_FIELD);
    if (parentChildren == null) {
      // no children yet, so create a list to hold the new child
      parentChildren = new LinkedList<String>();
    }
    parentChildren.add(childId);
    parent.setProperty(EntityGraph.OUT_IDS_FIELD, parentChildren);

    // Saving child and parent together lets checkParentChildRelationships find this parent in the
    // batch rather than in Solr. Any other parents of the child are fetched and re-saved as well.
    storeElements(collectionId, Arrays.asList(child, parent));
  }

  /**
   * Get element graph for particular element and direction
   * @param collectionId  the collection id
   * @param elm           the element we're starting at
   * @param dir           OUT - descendants of the element
   *                      IN - ancestors of the element
   * @return this element plus (OUT or IN) direction
   */
  public List<Vertex> getGraph(String collectionId, Element elm, Direction dir) throws RESTError
  {
    return getGraph(collectionId, elm, dir, NO_MAX_DEPTH, NO_MAX_DEPTH);
  }

  /**
   * Get element graph for particular element and direction
   * @param collectionId      the collection id
   * @param elm               the element we're starting at
   * @param dir               OUT - descendants of the element
   *                          IN - ancestors of the element
   * @param maxLinkDistance   limit how many links to traverse
   * @param maxElementsPerField limit how many elements in the frontier per field
   * @return  this element plus (OUT or IN) direction, and possibly truncated
   * based on the max link distance and max elements.
   */
  public List<Vertex> getGraph(String collectionId,
                               Element elm,
                               Direction dir,
                               int maxLinkDistance,
                               int maxElementsPerField)
  throws RESTError {
    // Elements that are not already SolrVertex are converted before the traversal.
    List<Vertex> graph = GraphTraversalUtils.getNeighbourhoodGraph(
        elm instanceof SolrVertex
            ? (SolrVertex) elm
            : SolrVertex.getVertexFromElement(elm),
        collectionId, this, dir, maxLinkDistance, maxElementsPerField);

    return graph;
  }

  /**
   * Persist the list of elements to Solr.  It verifies parent-child relationships against the
   * set of elementsToCreate but if any links are to existing documents, they are retrieved, updated
   * and pushed out the same batch update.
   * @param collectionId      the collection id
   * @param elements        list of fully hydrated Elements ready to persist to Solr
   * @throws RESTError        if input isn't valid.
   */
  public void storeElements(String collectionId, List<Element> elements)
  throws RESTError
  {
    // This must run before the documents are built, because it adds child ids to the out-lists of
    // parents in the same batch, and those changes must reach the documents.
    List<Element> updatesToExisting = checkParentChildRelationships(collectionId, elements);

    List<SolrInputDocument> docs = new ArrayList<>(elements.size());
    for (Element next : elements)
      docs.add(toSolrInputDocument(next));

    // updatesToExisting are checked against create, allowing the caller to save multiple levels at once.
    // if a child references an existing parent, that parent will be in this list
    for (Element existing : updatesToExisting)
      docs.add(toSolrInputDocument(existing));

    sendUpdatesToSolr(docs, collectionId);
  }

  /**
   * This method checks all parent-child relationships.
   * Any reference to a parent must be either another member of the elements list or the id
   * of an existing parent; an element without parents is a top-level parent/group.
   *
   * @param collectionId      the collection id
   * @param elementsToCreate  the elements about to be stored
   * @return existing parent elements whose child lists were updated
   * @throws RESTError        if a referenced parent does not exist
   */
  protected List<Element> checkParentChildRelationships(String collectionId, List<Element> elementsToCreate) throws RESTError {
    // map the new elements to be created
    Map<String, Element> lookup = new HashMap<>();
    for (Element elm : elementsToCreate)
      lookup.put((String) elm.getId(), elm);

    // keep track of existing elements
    List<Element> updatesToExisting = new LinkedList<Element>();

    Map<String, Set<String>> missingParentsMap = new HashMap<>();
    // The lookup already holds the whole batch, so a parent may come later in the list than its
    // child and is still found without a Solr query.
    for (Element elm : elementsToCreate) {
      String elmId = (String) elm.getId();
      List<String> parentIds = (List<String>) elm.getProperty(EntityGraph.IN_IDS_FIELD);
      if (parentIds == null || parentIds.isEmpty()) {
        // no parents, that's okay
      } else {
        for (String parentId : parentIds) {
          Element parent = lookup.get(parentId);
          if (parent != null) {
            addToChildList(parent, elmId);
          } else {
            Set<String> childIds = missingParentsMap.get(parentId);
            if (childIds == null) {
              childIds = new HashSet<String>();
              missingParentsMap.put(parentId, childIds);
            }
            childIds.add(elmId);
          }
        }

        // Parents that are neither in the batch nor found in Solr make the whole call fail with
        // BAD_REQUEST before anything is written. On success every entry is removed, so the map is
        // empty again for the next element.
        if (!missingParentsMap.isEmpty()) {
          // Some parent elements aren't in this batch, let's check to see if they exist
          List<Element> preExistingElements =
              getItemsByID(collectionId, new ArrayList<String>(missingParentsMap.keySet()), "generic");

          // child list of parent should contain the element we're creating
          for (Element exists : preExistingElements) {
            lookup.put((String) exists.getId(), exists);
            for (String child : missingParentsMap.get(exists.getId()))
              addToChildList(exists, child);

            updatesToExisting.add(exists);
            missingParentsMap.remove(exists.getId());
          }

          // Throw an error describing any missing parents
          if (!missingParentsMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, Set<String>> entry : missingParentsMap.entrySet()) {
              if (sb.length() > 0) sb.append(" ");
              sb.append("Parent category " + entry.getKey() + " referenced by categories " + entry.getValue() + " not found!");
            }

            throw new RESTError(Response.Status.BAD_REQUEST, SolrStoreInvalidRequest, sb.toString());
          }
        }
      }
    }

    lookup.clear();
    return updatesToExisting;
  }

  /**
   * The out-list is created and stored on first use, so later calls append to the same list. A
   * child id already present is not added twice.
   */
  protected void addToChildList(Element parent, String childId) {
    List<String> parentChildIds = parent.getProperty(EntityGraph.OUT_IDS_FIELD);
    if (parentChildIds == null) {
      parentChildIds = new LinkedList<String>();
      parent.setProperty(EntityGraph.OUT_IDS_FIELD, parentChildIds);
    }
    if (!parentChildIds.contains(childId))
      parentChildIds.add(childId);
  }

  /**
   * Inspect the element to build a SolrInputDocument for this element.
   *
   * @param elm   the element to convert
   * @return the Solr document with the element's version and non-null properties
   */
  public SolrInputDocument toSolrInputDocument(Element elm) {
    SolrInputDocument doc = new SolrInputDocument();

    // the version is always set; -1 when the element has none
    long version = -1L;
    Object versionProp = elm.getProperty("_version_");
    if (versionProp != null)
      version = versionProp instanceof Number ? ((Number)versionProp).longValue() : Long.parseLong(versionProp.toString());
    doc.setField("_version_", version);

    // Set each field from this Element onto the SolrDocument
    for (String prop : elm.getPropertyKeys()) {
      // The version was already set as a long above; copying the raw property would overwrite it.
      if (VERSION_FIELD.equals(prop))
        continue;

      Object val = elm.getProperty(prop);
      // Null properties are left out of the document rather than sent as empty fields.
      if (val != null)
        doc.setField(prop, val);
    }

    return doc;
  }

  public void sendUpdatesToSolr(List<SolrInputDocument> docs, String collectionId) throws RESTError
  {
    UpdateRequest updateRequest = new UpdateRequest();

    updateRequest.add(docs);

    sendUpdateRequestToSolr(collectionId, updateRequest);
  }

  protected void sendUpdateRequestToSolr(String collectionId, UpdateRequest updateRequest) throws RESTError {
    try {
      SolrClient solrClient = solrClientFactory.getSolrServer(collectionId);
      solrClient.request(updateRequest);
      // commit(waitFlush, waitSearcher) returns only once a new searcher is open, so callers can
      // query their changes straight away.
      solrClient.commit(true, true);
    } catch (Throwable exc) {
      if (exc instanceof Error)
        throw (Error)exc;

      if (exc instanceof RESTError)
        throw (RESTError)exc;

      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SolrStorePersist,
          "Failed to persist updates to " + collectionId + " in Solr due to: " + exc, exc);
    }
  }
}
