/*
 * Merges graph elements from search results. mergeResults groups elements by one property's value,
 * keeping groups in order of first appearance, and collapses each group of two or more into one
 * new SolrVertex. Entity-frequency fields are accumulated through EntityFrequency, and other
 * fields keep the last value seen in the group. getMergedElement turns the accumulated map into
 * final properties with a freshly derived ID. getMergedEntities ranks, per target field, the
 * entities linked from a seed element and its adjacent vertices, dropping those already seen.
 */
package com.ixsadex.apollo.results;

import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class Merger {
  private Merger() {
  }

  /**
   * A null list, or one with at most one element, is returned as the same reference. Otherwise the
   * result has one element per distinct grouping value in first-seen order. For example, values
   * A,B,A give [merged(A1,A2), B].
   */
  public static List<Element> mergeResults(List<Element> results, String groupingField) {
    List<Element> mergedResults = new ArrayList<>();
    if (null != results && results.size() > 1) {
      Map<String, List<Element>> groupedElements = getGroupedElements(results, groupingField);
      for (Map.Entry<String, List<Element>> entry : groupedElements.entrySet()) {
        List<Element> individualElementsList = entry.getValue();
        //Merging only required when several elements share the grouping value
        if (individualElementsList.size() > 1) {
          Map<String, Object> mergedProperties = new HashMap<>();
          for (int i = 0; i < individualElementsList.size(); i++) {
            Element individualElement = individualElementsList.get(i);
            Set<String> fieldNames = individualElement.getPropertyKeys();
            for (String fieldName : fieldNames) {
              // Frequencies found in a field are folded into mergedProperties under that field
              // name, building the accumulated value that getMergedElement later treats as a Map.
              List<EntityFrequency> entityFrequencies = EntityFrequency.getEntityFrequencies(individualElement, fieldName);
              if (!entityFrequencies.isEmpty()) {
                EntityFrequency.updateEntityFrequencies(mergedProperties, fieldName, entityFrequencies);
              } else {
                // Fields ending in _counts_is that yielded no frequencies are left out of the
                // merged element.
                if (!fieldName.endsWith("_counts_is")) {
                  Object fieldValue = individualElement.getProperty(fieldName);
                  //Its a list of EntityFrequency
                  if (fieldValue instanceof List && !((List) fieldValue).isEmpty() && ((List) fieldValue).get(0) instanceof EntityFrequency) {
                    entityFrequencies = (List) fieldValue;
                    EntityFrequency.updateEntityFrequencies(mergedProperties, fieldName, entityFrequencies);
                  } else {
                    // For plain values, later elements in the group overwrite earlier ones.
                    mergedProperties.put(fieldName, fieldValue);
                  }
                }
              }
            }
          }

          Element mergedElement = getMergedElement(mergedProperties);
          mergedResults.add(mergedElement);
        } else {
          // A group of one passes through unchanged and keeps its original ID.
          mergedResults.add(individualElementsList.get(0));
        }
      }
    } else {
      mergedResults = results;
    }

    return mergedResults;
  }

  /**
   * Map-valued entries are taken as accumulated frequencies, sorted by FREQUENCY_ORDER and stored
   * through storeEntityFrequencies. All other entries are copied as they are.
   */
  public static Element getMergedElement(Map<String, Object> mergedProperties) {
    Map<String, Object> finalProperties = new HashMap<>();
    for (Map.Entry<String, Object> fieldEntry : mergedProperties.entrySet()) {
      String fieldName = fieldEntry.getKey().toString();
      Object fieldValue = fieldEntry.getValue();
      if (fieldValue instanceof Map) {
        Map<String, EntityFrequency> entityFrequenciesMap = (Map<String, EntityFrequency>) fieldValue;

        //Sorted by frequency
        List<EntityFrequency> sortedEntityFrequencies = EntityFrequency.getSortedListFromMap(entityFrequenciesMap, EntityFrequency.FREQUENCY_ORDER);
        EntityFrequency.storeEntityFrequencies(finalProperties, fieldName, sortedEntityFrequencies, false);
      } else {
        finalProperties.put(fieldName, fieldValue);
      }
    }

    //Generate ID as value is changed
    String elementID = SolrElement.getElementID(finalProperties);
    // The ID is derived from the final properties, since the merged content matches no single
    // source element.
    return new SolrVertex(finalProperties, elementID);
  }

  /**
   * Elements without the grouping field share one group under a null key, which LinkedHashMap
   * allows.
   */
  public static Map<String, List<Element>> getGroupedElements(List<Element> elements, String groupingField) {
    Map<String, List<Element>> groupedElements = new LinkedHashMap<>();

    for (Element element : elements) {
      String groupingFieldValue = element.getProperty(groupingField);
      // A fresh list is built for each element but kept only when its value opens a new group.
      List<Element> fieldElements = new ArrayList<>();
      if (groupedElements.containsKey(groupingFieldValue)) {
        fieldElements = groupedElements.get(groupingFieldValue);
        fieldElements.add(element);
      } else {
        fieldElements.add(element);
        groupedElements.put(groupingFieldValue, fieldElements);
      }
    }

    return groupedElements;
  }

  /**
   * The target fields come from the seed's entity_type_s. Every target field gets a key in the
   * result, possibly with an empty list, and IDs from SolrUtils.getSeenEntityIDs are excluded.
   */
  public static Map<String, List<EntityFrequency>> getMergedEntities(String seedID, Element seedResult, List<Vertex> adjacencyList) {
    String seedResultType = seedResult.getProperty("entity_type_s");
    Set<String> seenEntityIDs = SolrUtils.getSeenEntityIDs(seedID, seedResult, seedResultType);

    Map<String, List<EntityFrequency>> mergedResultsMap = new HashMap<>();

    // This changes the caller's list: the seed vertex goes to index 0, shifting the adjacent
    // vertices up by one.
    adjacencyList.add(0, SolrVertex.getVertexFromElement(seedResult));
    if (null == adjacencyList || adjacencyList.isEmpty()) {
      return mergedResultsMap;
    }

    //Target Field and Entity weight Map
    Map<String, LinkedHashMap<String, EntityFrequency>> targetResultsMap = new HashMap<>();

    //Get mappings for seed entity_type
    Set<String> targetFields = FieldUtils.getTargetFieldNames(seedResultType);

    // Pre-creating a map per field makes each target field appear in the result even when no
    // vertex carries it.
    for (String targetField : targetFields) {
      //Key is entity_id
      LinkedHashMap<String, EntityFrequency> linkedEntities = new LinkedHashMap<>();
      targetResultsMap.put(targetField, linkedEntities);
    }

    for (int adjacencyListIndex = 0; adjacencyListIndex < adjacencyList.size(); adjacencyListIndex++) {
      Vertex adjacentVertex = adjacencyList.get(adjacencyListIndex);
      Set<String> adjacentFieldNames = adjacentVertex.getPropertyKeys();
      for (String targetField : targetFields) {
        if (adjacentFieldNames.contains(targetField)) {

          List<String> targetEntities = FieldUtils.getFieldValueList(targetField, adjacentVertex);
          LinkedHashMap<String, EntityFrequency> linkedEntities = targetResultsMap.get(targetField);
          // The vertex's list position is passed on, so the seed is ranked with index 0 and its
          // neighbours from 1 upward.
          Ranker.updateLinkedEntityWeights(linkedEntities, targetEntities, targetField, adjacencyListIndex);
        }
      }
    }

    for (Map.Entry<String, LinkedHashMap<String, EntityFrequency>> entry : targetResultsMap.entrySet()) {
      String targetField = entry.getKey();
      //List of entity with weight
      LinkedHashMap<String, EntityFrequency> linkedEntities = entry.getValue();
      //Remove seed entity or entities
      linkedEntities = EntityFrequency.removeItemsFromMap(linkedEntities, seenEntityIDs);

      //Sorted by frequency
      List<EntityFrequency> sortedResultEntities = EntityFrequency.getSortedListFromMap(linkedEntities, EntityFrequency.FREQUENCY_ORDER);

      // Entities are ordered by FREQUENCY_ORDER after the seen IDs are removed.
      mergedResultsMap.put(targetField, sortedResultEntities);
    }

    return mergedResultsMap;
  }
}
