/*
 * Holds a named entity's count as a mutable atomic integer, with an optional type, and offers
 * static helpers that sort, split, store and merge lists of such counts. When a non-empty type is
 * given, the constructor builds an "entity:type" key once, and that key then drives hashCode and
 * toString. storeEntityFrequencies writes entities and counts into a document as two parallel
 * lists, one under the field name and one under a counts field. getEntityFrequencies reads such
 * lists back from a graph element. updateEntityFrequencies instead keeps a name-to-object map in
 * the document and adds up counts for repeated names.
 */
package com.ixsadex.apollo.entities;

import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.entities.comparators.EntityFrequencyComparator;
import com.ixsadex.apollo.entities.comparators.EntityFrequencyCountComparator;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.tinkerpop.blueprints.Element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EntityFrequency contains the frequency (count) of a named entity, including the name of the
 * entity and its optional type.
 */
public class EntityFrequency extends AtomicInteger implements Serializable {

  /**
   * Placed between entity, count and type in toString; for example, entity apple with count 3 and
   * type fruit prints as [apple||3||fruit].
   */
  public static final BytesCharSequence SEPARATOR = BytesCharSequence.of("||");
  public static final EntityFrequencyComparator FREQUENCY_ORDER = new EntityFrequencyCountComparator();

  private BytesCharSequence entity = null;
  private BytesCharSequence type = null;
  /**
   * Stays null when no type was given, which makes hashCode fall back to the entity and toString
   * leave out the type.
   */
  private BytesCharSequence key = null;
  public static final String COUNTS_PREFIX = "_counts_";

  public EntityFrequency(CharSequence entity, int initialFrequency, CharSequence type) {
    super(initialFrequency);
    this.entity = BytesCharSequence.of(entity);
    // Only a non-null type that is not equal to the empty String sets both type and key; for
    // example, apple with type fruit gets the key apple:fruit, while a null type leaves both
    // fields null.
    if ((null != type) && !type.equals("")) {
      this.type = BytesCharSequence.of(type);
      this.key = BytesCharSequence.of(generateKey(this.entity, this.type));
    }
  }

  /**
   * Returns a new modifiable list, which is empty when the map is null or empty because the array
   * helper returns null in that case.
   */
  public static List<EntityFrequency> getSortedListFromMap(Map<String, EntityFrequency> entityFrequenciesMap, EntityFrequencyComparator entityFrequencyComparator) {
    List<EntityFrequency> sortedResultEntities = new ArrayList<>();
    EntityFrequency[] sortedEntityFrequencies = EntityFrequency.getSortedArrayFromStringMap(entityFrequenciesMap, entityFrequencyComparator);
    if((null != sortedEntityFrequencies) && (sortedEntityFrequencies.length != 0)) {
      sortedResultEntities = new ArrayList<>(Arrays.asList(sortedEntityFrequencies));
    }
    return sortedResultEntities;
  }

  /**
   * Returns null rather than an empty array for a null or empty map. Otherwise it returns the
   * map's values sorted by the comparator, leaving the map itself unchanged.
   */
  public static EntityFrequency[] getSortedArrayFromCharSequenceMap(Map<CharSequence, EntityFrequency> entityFrequenciesMap, EntityFrequencyComparator entityFrequencyComparator) {
    EntityFrequency[] sortedEntityFrequencies = null;
    if ((null != entityFrequenciesMap) && (entityFrequenciesMap.size() > 0)) {
      int size = entityFrequenciesMap.size();
      sortedEntityFrequencies = entityFrequenciesMap.values().toArray(new EntityFrequency[size]);
      Arrays.sort(sortedEntityFrequencies, entityFrequencyComparator);
    }
    return sortedEntityFrequencies;
  }

  /**
   * Same steps as the CharSequence-keyed version, for maps with String keys.
   */
  public static EntityFrequency[] getSortedArrayFromStringMap(Map<String, EntityFrequency> entityFrequenciesMap, EntityFrequencyComparator entityFrequencyComparator) {
    EntityFrequency[] sortedEntityFrequencies = null;
    if ((null != entityFrequenciesMap) && (entityFrequenciesMap.size() > 0)) {
      int size = entityFrequenciesMap.size();
      sortedEntityFrequencies = entityFrequenciesMap.values().toArray(new EntityFrequency[size]);
      Arrays.sort(sortedEntityFrequencies, entityFrequencyComparator);
    }
    return sortedEntityFrequencies;
  }

  /**
   * Returns null unless both parts are non-null and not equal to the empty String; for example,
   * (apple, fruit) gives apple:fruit.
   */
  public static CharSequence generateKey(CharSequence entity, CharSequence type) {
    if ((null != entity) && !entity.equals("") && (null != type) && !type.equals("")) {
      return entity + ":" + type;
    }
    return null;
  }

  /**
   * Unlike the CharSequence overload, this one does no checks. Java picks it whenever both
   * arguments are statically BytesCharSequence, as in the constructor.
   */
  public static BytesCharSequence generateKey(BytesCharSequence entity, BytesCharSequence type) {

    return BytesCharSequence.of(entity, BytesCharSequence.of(":"), type);
  }

  /**
   * Splits at the last colon so an entity containing colons keeps them: a:b:fruit gives [a:b,
   * fruit]. An empty list is returned when the key is null, empty, has no colon, or its last colon
   * is the first character.
   */
  public static List<CharSequence> getKeyElements(CharSequence key) {
    List<CharSequence> elements = new ArrayList<CharSequence>(2);
    if ((null != key) && !key.equals("")) {
      String keyString = key.toString();
      int index = keyString.lastIndexOf((int)':');
      if (index > 0) {
        elements.add(keyString.substring(0, index));
        elements.add(keyString.substring(index+1, keyString.length()));
      }
    }
    return elements;
  }

  /**
   * Writes two lists that line up by position: names under fieldName and counts under the counts
   * field. prefixed picks _counts_ plus the field name, for example _counts_people, over the name
   * FieldUtils derives.
   */
  public static void storeEntityFrequencies(Map<String, Object> document, String fieldName, List<EntityFrequency> entityFrequencies, boolean prefixed) {
    String countsFieldName;
    if (prefixed) {
      countsFieldName = COUNTS_PREFIX+fieldName;
    } else {
      countsFieldName = FieldUtils.getCountsFieldName(fieldName);
    }
    List<String> entities = getEntities(entityFrequencies);
    List<Integer> frequencies = getFrequencies(entityFrequencies);
    document.put(fieldName, entities);
    document.put(countsFieldName, frequencies);
  }


  public static void updateEntityFrequencies(Map<String, Object> document, String fieldName, List<EntityFrequency> entityFrequencies) {
    Map<String, EntityFrequency> entityFrequenciesMap = new HashMap<>();
    // An existing value under fieldName is reused as the running map, so repeated calls keep
    // adding into the same map.
    if (document.containsKey(fieldName)) {
      entityFrequenciesMap = (Map<String, EntityFrequency>) document.get(fieldName);
    } else {
      document.put(fieldName, entityFrequenciesMap);
    }

    for (EntityFrequency entityFrequency : entityFrequencies) {
      String entity = entityFrequency.getEntity().toString();
      // For a repeated name, the stored object's count grows in place, so 2 then 3 gives 5. A new
      // name stores the passed object itself, so later merges also change that caller's object.
      if (entityFrequenciesMap.containsKey(entity)) {
        EntityFrequency existingEntityFrequency = entityFrequenciesMap.get(entity);
        existingEntityFrequency.addAndGet(entityFrequency.get());
      } else {
        entityFrequenciesMap.put(entity, entityFrequency);
      }
    }
  }

  public static List<EntityFrequency> getEntityFrequencies(Element element, String fieldName) {
    List<EntityFrequency> entityFrequencies = new ArrayList<>();
    CharSequence countsFieldName = FieldUtils.getCountsFieldName(fieldName);
    // Nothing is read when FieldUtils gives no counts field, gives the field name itself, or the
    // element lacks that property; the result is then an empty list.
    if ((null==countsFieldName) || countsFieldName.equals(fieldName) || !element.getPropertyKeys().contains(countsFieldName)) {
      // no entity frequencies exist
    } else {
      List<String> entities = element.getProperty(fieldName);
      List<Integer> frequencies = element.getProperty(countsFieldName.toString());
      // Names and counts are paired by position, so lists of different lengths are rejected
      // instead of being paired partially.
      if (entities.size() != frequencies.size()) {
        throw new IllegalStateException("Entity and Frequency lists are not equal size for field: "+fieldName);
      }
      for (int i=0; i<entities.size(); i++) {
        String entity = entities.get(i);
        Integer frequency = frequencies.get(i);
        // Types are not stored on the element, so rebuilt objects have no type and no key.
        EntityFrequency entityFrequency = new EntityFrequency(entity, frequency, null);
        entityFrequencies.add(entityFrequency);
      }
    }
    return entityFrequencies;
  }

  public static List<String> getEntities(List<EntityFrequency> entityFrequencies) {
    return getEntities(entityFrequencies, -1);
  }

  /**
   * A maxElements of -1, or one larger than the list, means all; for example, 5 items with a
   * maximum of 3 give the first three names in input order. Other negative values give an empty
   * list.
   */
  public static List<String> getEntities(List<EntityFrequency> entityFrequencies, int maxElements) {
    int listSize = (null == entityFrequencies) ? 0 : entityFrequencies.size();
    List<String> entities = new ArrayList<>(listSize);
    if ((null != entityFrequencies) && (listSize > 0)) {
      if (maxElements == -1 || maxElements > listSize) {
        maxElements = listSize;
      }
      for (int i=0; i<maxElements; i++) {
        EntityFrequency entityFrequency = entityFrequencies.get(i);
        entities.add(entityFrequency.getEntity().toString());
      }
    }
    return entities;
  }

  public static List<Integer> getFrequencies(List<EntityFrequency> entityFrequencies) {
    return getFrequencies(entityFrequencies, -1);
  }

  /**
   * Follows the same limit rules as getEntities, so for the same maxElements both lists line up
   * index by index.
   */
  public static List<Integer> getFrequencies(List<EntityFrequency> entityFrequencies, int maxElements) {
    int listSize = (null == entityFrequencies) ? 0 : entityFrequencies.size();
    List<Integer> frequencies = new ArrayList<>(listSize);
    if ((null != entityFrequencies) && (listSize > 0)) {
      if (maxElements == -1 || maxElements > listSize) {
        maxElements = listSize;
      }
      for (int i = 0; i < maxElements; i++) {
        EntityFrequency entityFrequency = entityFrequencies.get(i);
        frequencies.add(entityFrequency.intValue());
      }
    }
    return frequencies;
  }

  /**
   * Builds a new map that keeps the remaining entries in insertion order. The input map is not
   * modified, and the values are shared with it rather than copied.
   */
  public static LinkedHashMap<String,EntityFrequency> removeItemsFromMap(LinkedHashMap<String,EntityFrequency> entityFrequencyMap, Set<String> itemsToRemove) {
    LinkedHashMap<String,EntityFrequency> outputMap = new LinkedHashMap<>();
    for (String key : entityFrequencyMap.keySet()) {
      if (!itemsToRemove.contains(key)) {
        EntityFrequency entityFrequency = entityFrequencyMap.get(key);
        outputMap.put(key, entityFrequency);
      }
    }
    return outputMap;
  }

  /**
   * Two missing types count as equal, while one missing and one present do not.
   */
  public boolean equalsType(EntityFrequency anotherEntity) {
    CharSequence otherType = anotherEntity.getType();
    if (this.type == null) {
      if (otherType == null) {
        return true;
      } else {
        return false;
      }
    }
    else {
      if (otherType == null) {
        return false;
      } else {
        return this.type.equals(otherType);
      }
    }
  }

  /**
   * Equality needs the same class, an equal entity, the same current count and the same type.
   * Because the count is read at call time, two objects can stop being equal after one is
   * incremented.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if ((object == null) || (object.getClass() != this.getClass()))
      return false;
    EntityFrequency anotherEntity  = (EntityFrequency)object;
    CharSequence otherEntity = anotherEntity.getEntity();
    if (this.getEntity().equals(otherEntity)) {
      int otherCount = anotherEntity.intValue();
      if (otherCount == this.intValue()) {
        return this.equalsType(anotherEntity);
      }
    }
    return false;
  }


  public CharSequence getType() {
    return this.type;
  }

  public CharSequence getEntity() {
    return this.entity;
  }

  public CharSequence getKey() {
    return this.key;
  }

  /**
   * Ignores the count, so the hash stays the same while counts change, even though equals compares
   * counts.
   */
  public int hashCode() {
    // use the key's hash when a type and key exist
    if ((null != this.key) && !this.key.equals("")) {
      return key.hashCode();
    } else {
      return entity.hashCode();
    }
  }

  /**
   * Without a key it prints only entity and count, for example [apple||3].
   */
  public String toString() {
    String typeString = "";
    if ((null != key) && !key.equals("")) {
      typeString = SEPARATOR.toString() + type;
    }
    return "[" + entity + SEPARATOR + intValue() + typeString +"]";
  }


  }
