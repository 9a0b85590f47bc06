/*
 * Holds one document as it moves through index pipelines: values grouped by field name in
 * insertion order, per-field hint sets, string metadata, an ordered command list and optional raw
 * bytes. Mutators return this, so calls can be chained. For JSON, the grouped map is written as
 * one flat list by getFlattenedFields. The JsonCreator constructor rebuilds it from that list,
 * regrouping by name through addFields. Content is marked @JsonIgnore and is not a creator
 * parameter, so it is left out of JSON. Fields and hints are linked only by name: removeFields and
 * clear leave hints in place, while renameField and copyField carry both.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.Copyable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The unit of work of index pipelines: an id, named multi-valued fields, document metadata,
 * per-field hints (see PipelineHints), commands for the indexing stages and optional raw content.
 * <p>
 * Field lookups by name return null when the document has no field of that name. Field names that
 * start with one of ALL_RESERVED_PREFIXES ("_lw_") are reserved for system fields; metadataKey
 * builds such names, e.g. metadataKey("parser", "content_type", "s") is "_lw_parser_content_type_s".
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PipelineDocument implements Copyable<PipelineDocument>, Aggregatable {
  public static final String RESERVED_PREFIX = "_lw_";
  /**
   * Every name-splitting method checks against this array, so a name counts as reserved if it
   * starts with any entry.
   */
  public static final String[] ALL_RESERVED_PREFIXES = {RESERVED_PREFIX};

  private String id;
  /**
   * LinkedHashMap keeps names in the order they were first added, and each list keeps its values
   * in add order; getFlattenedFields and getFirstField rely on both orders.
   */
  private final Map<String, List<PipelineField>> fields = new LinkedHashMap<>();
  private final Map<String, String> metadata = new LinkedHashMap<>();
  /**
   * Keyed by field name independently of fields, so a name can have hints and no values, or values
   * and no hints.
   */
  private final Map<String, Set<String>> hints = new LinkedHashMap<>();
  private final List<Command> commands = new ArrayList<>();
  /**
   * Held by reference, compared byte by byte in equals and shown only as a length in toString.
   */
  private byte[] content;

  public PipelineDocument() {
  }

  public PipelineDocument(String id) {
    this.id = id;
  }

  /** Deep copy of fields, metadata, hints and commands; field values and content are shared. */
  public PipelineDocument(PipelineDocument other) {
    this.id = other.id;
    // Each value is copied and re-added through addField, which rebuilds the grouping in the same
    // order. The copy's fields can then be renamed or given metadata without touching this
    // document.
    for (PipelineField f : other.getFlattenedFields()) {
      addField(new PipelineField(f));
    }
    this.metadata.putAll(other.metadata);
    other.hints.forEach((k, v) -> this.hints.put(k, new LinkedHashSet<>(v)));
    // Only the list is new here; the Command objects are the same instances in both documents.
    this.commands.addAll(other.commands);
    this.content = other.content;
  }

  /**
   * Any property missing from the JSON arrives as null and that part stays empty. Each hint entry
   * goes through setHints, so an entry with a null collection leaves no hints for that name.
   */
  @JsonCreator
  public PipelineDocument(@JsonProperty("id") String id,
                          @JsonProperty("fields") List<PipelineField> fields,
                          @JsonProperty("metadata") Map<String, String> metadata,
                          @JsonProperty("commands") List<Command> commands,
                          @JsonProperty("hints") Map<String, ? extends Collection<String>> hints) {
    this.id = id;
    if (fields != null) {
      addFields(fields);
    }
    if (metadata != null) {
      this.metadata.putAll(metadata);
    }
    if (commands != null) {
      this.commands.addAll(commands);
    }
    if (hints != null) {
      hints.forEach(this::setHints);
    }
  }

  public static PipelineDocument newDocument() {
    return new PipelineDocument();
  }

  public static PipelineDocument newDocument(String id) {
    return new PipelineDocument(id);
  }

  /** A document that only carries a commit command. */
  public static PipelineDocument newCommit() {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.COMMAND_COMMIT);
    return doc;
  }

  /** A document that deletes the document with the given id, optionally followed by a commit. */
  public static PipelineDocument newDelete(String id, boolean commit) {
    PipelineDocument doc = new PipelineDocument(id);
    // The delete command gets its own empty, mutable parameter map, and the commit, when
    // requested, is added after it so the command list keeps that order.
    doc.addCommand(new Command(Command.DELETE, new HashMap<>()));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /** A document that deletes all documents matching the query, optionally followed by a commit. */
  public static PipelineDocument newDeleteByQuery(String query, boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    Map<String, Object> params = new HashMap<>();
    // The query text is passed to the command only as the "query" parameter.
    params.put("query", query);
    doc.addCommand(new Command(Command.DELETE_QUERY, params));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /** Reserved field name: "_lw_" + prefix + "_" + name, then "_" + each suffix. */
  public static String metadataKey(String prefix, String name, String... suffixes) {
    // Null and empty suffixes are skipped, e.g. metadataKey("p", "n", null, "", "s") gives
    // "_lw_p_n_s"; a null prefix or name is appended as the text "null" by StringBuilder.
    StringBuilder sb = new StringBuilder(RESERVED_PREFIX).append(prefix).append('_').append(name);
    if (suffixes != null) {
      for (String suffix : suffixes) {
        if (suffix != null && !suffix.isEmpty()) {
          sb.append('_').append(suffix);
        }
      }
    }
    return sb.toString();
  }

  @Override
  public PipelineDocument copyOf() {
    return new PipelineDocument(this);
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public PipelineDocument setId(String id) {
    this.id = id;
    return this;
  }

  // ---- fields

  @JsonIgnore
  public Map<String, List<PipelineField>> getFields() {
    // Returns the live map, so changes made through it change this document without going through
    // addField.
    return fields;
  }

  public List<PipelineField> getFields(String name) {
    // Callers test the list for emptiness: a field that is not there gives an empty list.
    List<PipelineField> values = fields.get(name);
    // When the field exists, the stored list itself is returned, so adding to it adds values. The
    // empty list for an unknown name is detached, so adding to it changes nothing.
    return values != null ? values : new ArrayList<>();
  }

  @JsonProperty("fields")
  public List<PipelineField> getFlattenedFields() {
    // Values come in name order, then add order within a name: adding a=1, b=2, a=3 gives [a=1,
    // a=3, b=2]. The list is new, but its PipelineField objects are the stored ones.
    List<PipelineField> result = new ArrayList<>();
    for (List<PipelineField> values : fields.values()) {
      result.addAll(values);
    }
    return result;
  }

  public boolean hasField(String name) {
    List<PipelineField> values = fields.get(name);
    // A name whose stored list was emptied through getFields counts as absent.
    return values != null && !values.isEmpty();
  }

  public PipelineField getFirstField(String name) {
    List<PipelineField> values = fields.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public Object getFirstFieldValue(String name) {
    PipelineField field = getFirstField(name);
    return field == null ? null : field.getValue();
  }

  public List<Object> getFieldValues(String name) {
    List<PipelineField> values = fields.get(name);
    // Unlike getFields(name), an unknown name gives null here, while an empty stored list gives an
    // empty list.
    if (values == null) {
      return null;
    }
    List<Object> result = new ArrayList<>(values.size());
    for (PipelineField f : values) {
      result.add(f.getValue());
    }
    return result;
  }

  @JsonIgnore
  public Set<String> getAllFieldNames() {
    // Returns a copy, so callers may remove fields while iterating over it.
    return new LinkedHashSet<>(fields.keySet());
  }

  /** Names of all fields that are not reserved. */
  @JsonIgnore
  public Set<String> getFieldNames() {
    return getFilteredFieldNames(ALL_RESERVED_PREFIXES);
  }

  /** Names of fields that start with none of the given prefixes. */
  public Set<String> getFilteredFieldNames(String... prefixes) {
    // With null prefixes nothing is filtered out, because startsWithAny then returns false.
    Set<String> result = new LinkedHashSet<>();
    for (String name : fields.keySet()) {
      if (!startsWithAny(name, prefixes)) {
        result.add(name);
      }
    }
    return result;
  }

  /** Names of fields that start with a reserved prefix. */
  @JsonIgnore
  public Set<String> getReservedFieldNames() {
    Set<String> result = new LinkedHashSet<>();
    for (String name : fields.keySet()) {
      if (startsWithAny(name, ALL_RESERVED_PREFIXES)) {
        result.add(name);
      }
    }
    return result;
  }

  private static boolean startsWithAny(String name, String[] prefixes) {
    // A null name never matches and a null array matches nothing; a null element inside the array
    // makes String.startsWith throw NullPointerException.
    if (name == null || prefixes == null) {
      return false;
    }
    for (String prefix : prefixes) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  public PipelineDocument addField(PipelineField field) {
    // Duplicates are kept, so adding the same value twice stores two entries; addFieldIfDifferent
    // is the variant that skips equal values.
    fields.computeIfAbsent(field.getName(), k -> new ArrayList<>()).add(field);
    return this;
  }

  public PipelineDocument addField(String name, Object value) {
    return addField(new PipelineField(name, value));
  }

  /**
   * Adds a value with field metadata given as key, value pairs. A lone string after the pairs is a
   * hint of the field, such as "type_string".
   */
  public PipelineDocument addField(String name, Object value, String... metadataPairs) {
    // An odd count means the last string is a hint. addField("title", "x", "lang", "en",
    // "type_string") adds hint type_string to title and stores metadata {lang=en}.
    if (metadataPairs != null && metadataPairs.length % 2 != 0) {
      addHint(name, metadataPairs[metadataPairs.length - 1]);
      // Dropping the hint leaves an even count, so toMap does not throw.
      metadataPairs = Arrays.copyOf(metadataPairs, metadataPairs.length - 1);
    }
    return addField(new PipelineField(name, value, toMap(metadataPairs), null));
  }

  public PipelineDocument addFields(String name, Collection<?> values) {
    // A null collection adds nothing, and each element becomes a separate value with no metadata.
    if (values != null) {
      for (Object value : values) {
        addField(name, value);
      }
    }
    return this;
  }

  public PipelineDocument addFields(Collection<PipelineField> newFields) {
    if (newFields != null) {
      for (PipelineField f : newFields) {
        addField(f);
      }
    }
    return this;
  }

  /** Adds the field unless a field of that name already holds an equal value. */
  public PipelineDocument addFieldIfDifferent(PipelineField field) {
    // Only values are compared, not metadata, so an equal value carrying other metadata is still
    // not added.
    List<PipelineField> values = fields.get(field.getName());
    if (values != null) {
      for (PipelineField existing : values) {
        if (Objects.equals(existing.getValue(), field.getValue())) {
          return this;
        }
      }
    }
    return addField(field);
  }

  public PipelineDocument addFieldIfDifferent(String name, Object value, String... metadataPairs) {
    // The pairs are not checked for a trailing hint here, so an odd count makes toMap throw
    // IllegalArgumentException.
    return addFieldIfDifferent(new PipelineField(name, value, toMap(metadataPairs), null));
  }

  /** Replaces all values of the field with the given one. */
  public PipelineDocument setField(String name, Object value) {
    // The name's hints are kept. Because the key is removed and re-added, the field moves to the
    // end of the name order.
    fields.remove(name);
    return addField(name, value);
  }

  public PipelineDocument setField(String name, Object value, String... metadataPairs) {
    // With an odd pair count, the trailing hint joins the hints already kept for the name.
    fields.remove(name);
    return addField(name, value, metadataPairs);
  }

  public PipelineDocument setFields(String name, Collection<?> values) {
    // If values is null or empty, the field is only removed.
    fields.remove(name);
    return addFields(name, values);
  }

  /** Removes all values of the field (its hints stay). */
  public PipelineDocument removeFields(String name) {
    fields.remove(name);
    return this;
  }

  /** Removes all fields (id, metadata, hints and commands stay). */
  public PipelineDocument clear() {
    fields.clear();
    return this;
  }

  /** Moves all values of a field, and its hints, to a new name. */
  public PipelineDocument renameField(String from, String to) {
    // Without this check, the values and hints would be removed and re-added under the same key,
    // moving the field to the end of the order.
    if (from.equals(to)) {
      return this;
    }
    // Moved values go after any already stored under the new name and keep their object identity.
    // setName is needed because the map key alone does not rename the field object.
    List<PipelineField> values = fields.remove(from);
    if (values != null) {
      for (PipelineField f : values) {
        f.setName(to);
        addField(f);
      }
    }
    Set<String> fieldHints = hints.remove(from);
    if (fieldHints != null) {
      // Merged into any hints the target name already has.
      addHints(to, fieldHints);
    }
    return this;
  }

  /** Adds copies of all values of a field, and its hints, under another name. */
  public PipelineDocument copyField(String from, String to) {
    if (from.equals(to)) {
      return this;
    }
    List<PipelineField> values = fields.get(from);
    if (values != null) {
      // Each value is copied, so metadata or annotation changes on the copies leave the source
      // alone; the value objects themselves are shared.
      for (PipelineField f : new ArrayList<>(values)) {
        PipelineField copy = new PipelineField(f);
        copy.setName(to);
        addField(copy);
      }
    }
    Set<String> fieldHints = hints.get(from);
    if (fieldHints != null) {
      addHints(to, fieldHints);
    }
    return this;
  }

  private static Map<String, String> toMap(String[] pairs) {
    // Null stands for no metadata, which the PipelineField constructor accepts. Duplicate keys
    // keep the last value: {"k","a","k","b"} gives {k=b}.
    if (pairs == null || pairs.length == 0) {
      return null;
    }
    if (pairs.length % 2 != 0) {
      throw new IllegalArgumentException("Field metadata must be given as key, value pairs: " + Arrays.toString(pairs));
    }
    Map<String, String> result = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      result.put(pairs[i], pairs[i + 1]);
    }
    return result;
  }

  // ---- metadata

  @JsonProperty("metadata")
  public Map<String, String> getMetadata() {
    // Returns the live map; putting into it has the same effect as addMetadata.
    return metadata;
  }

  public String getMetadata(String key) {
    return metadata.get(key);
  }

  @JsonIgnore
  public Set<String> getMetadataNames() {
    // A live view of the keys, so removing a name from it removes that metadata entry.
    return metadata.keySet();
  }

  public PipelineDocument setMetadata(Map<String, String> newMetadata) {
    // Existing entries are dropped first, so passing null clears all metadata.
    metadata.clear();
    if (newMetadata != null) {
      metadata.putAll(newMetadata);
    }
    return this;
  }

  public PipelineDocument addMetadata(String key, String value) {
    metadata.put(key, value);
    return this;
  }

  // ---- hints

  @JsonProperty("hints")
  public Map<String, Set<String>> getHints() {
    return hints;
  }

  public Set<String> getHints(String fieldName) {
    // Null when the name has no hint set. An empty set is also possible, after setHints or
    // addHints with an empty collection.
    return hints.get(fieldName);
  }

  public boolean hasHint(String fieldName, String hint) {
    Set<String> fieldHints = hints.get(fieldName);
    return fieldHints != null && fieldHints.contains(hint);
  }

  public PipelineDocument addHint(String fieldName, String hint) {
    hints.computeIfAbsent(fieldName, k -> new LinkedHashSet<>()).add(hint);
    return this;
  }

  public PipelineDocument addHints(String fieldName, Collection<String> newHints) {
    if (newHints != null) {
      // An empty collection still creates an empty set for the name, unlike removeHint, which
      // drops the name once its set is empty.
      hints.computeIfAbsent(fieldName, k -> new LinkedHashSet<>()).addAll(newHints);
    }
    return this;
  }

  public PipelineDocument addHints(String fieldName, String... newHints) {
    // A null array is passed on as null, which adds nothing.
    return addHints(fieldName, newHints == null ? null : Arrays.asList(newHints));
  }

  public PipelineDocument setHints(String fieldName, Collection<String> newHints) {
    // Removing first makes this a replace; with a null collection it only removes the name's
    // hints.
    hints.remove(fieldName);
    return addHints(fieldName, newHints);
  }

  public PipelineDocument setHints(String fieldName, String... newHints) {
    return setHints(fieldName, newHints == null ? null : Arrays.asList(newHints));
  }

  public PipelineDocument removeHint(String fieldName, String hint) {
    Set<String> fieldHints = hints.get(fieldName);
    if (fieldHints != null) {
      fieldHints.remove(hint);
      // Dropping the empty set keeps getHints(name) null for names that no longer have hints.
      if (fieldHints.isEmpty()) {
        hints.remove(fieldName);
      }
    }
    return this;
  }

  public PipelineDocument removeAllHints(String fieldName) {
    hints.remove(fieldName);
    return this;
  }

  // ---- commands and content

  @JsonProperty("commands")
  public List<Command> getCommands() {
    // Returns the live list, so commands added through it are kept.
    return commands;
  }

  public PipelineDocument addCommand(Command command) {
    commands.add(command);
    return this;
  }

  public PipelineDocument addCommands(List<Command> newCommands) {
    if (newCommands != null) {
      commands.addAll(newCommands);
    }
    return this;
  }

  @JsonIgnore
  public byte[] getContent() {
    // Returns the array itself, so changes to its bytes show up in this document.
    return content;
  }

  public PipelineDocument setContent(byte[] content) {
    this.content = content;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PipelineDocument)) return false;
    PipelineDocument that = (PipelineDocument) o;
    // Map.equals ignores the order of names, but value lists are compared element by element, so
    // value order matters. PipelineField.equals also compares metadata and annotations.
    return Objects.equals(id, that.id) && fields.equals(that.fields) && metadata.equals(that.metadata)
        && hints.equals(that.hints) && commands.equals(that.commands) && Arrays.equals(content, that.content);
  }

  @Override
  public int hashCode() {
    // Only id, fields and commands are hashed. All three are compared in equals, so equal
    // documents still get equal hashes.
    return Objects.hash(id, fields, commands);
  }

  @Override
  public String toString() {
    // Metadata, hints and commands appear only when non-empty, and content shows as a count, e.g.
    // "content=1024 bytes".
    StringBuilder sb = new StringBuilder("PipelineDocument{id='").append(id).append('\'');
    sb.append(", fields=").append(getFlattenedFields());
    if (!metadata.isEmpty()) {
      sb.append(", metadata=").append(metadata);
    }
    if (!hints.isEmpty()) {
      sb.append(", hints=").append(hints);
    }
    if (!commands.isEmpty()) {
      sb.append(", commands=").append(commands);
    }
    if (content != null) {
      sb.append(", content=").append(content.length).append(" bytes");
    }
    return sb.append('}').toString();
  }
}
