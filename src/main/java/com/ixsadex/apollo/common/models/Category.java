/*
 * Represents a node in a taxonomy tree: a required id and label, an optional version, key/value
 * parameters, nested child categories and a list of parent ids. A custom serializer writes the
 * tree recursively by handing each child back to Jackson, and records the parent link on each
 * child as it goes. The Jackson creator constructor reads the same shape back by copying the given
 * lists into the category's own lists.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@JsonSerialize(using = Category.CategorySerializer.class)
public class Category {
    /**
     * Writes id and label always and version only when non-null; the list fields follow, each
     * omitted when it has nothing useful to show.
     */
    public static class CategorySerializer extends JsonSerializer<Category> {
        @Override
        public void serialize(Category cat, JsonGenerator jgen, SerializerProvider provider) throws IOException,
                JsonProcessingException {

            jgen.writeStartObject();
            jgen.writeStringField("id", cat.id);
            jgen.writeStringField("label", cat.label);
            if (cat.version != null) {
              jgen.writeStringField("version", cat.version);
            }

            if (!cat.parameters.isEmpty()) {
                jgen.writeArrayFieldStart("parameters");
                for (KeyValue p : cat.parameters)
                    jgen.writeObject(p);
                jgen.writeEndArray();
            }

            // Parents are written only when there are two or more, so a single-parent node reads
            // as a plain tree node; parents [root] is omitted while parents [a, b] is written.
            if (cat.parents.size() > 1) {
                jgen.writeArrayFieldStart("parents");
                for (String p : cat.parents)
                    jgen.writeString(p);
                jgen.writeEndArray();
            }

            if (!cat.children.isEmpty()) {
                jgen.writeArrayFieldStart("children");
                // Before each child is written, this category's id is added to the child's parents
                // if absent, so serializing changes the children. A child that has only this
                // parent still prints no parents, since it then has one entry; the contains check
                // stops repeat writes from adding the id twice.
                for (Category child : cat.children) {
                    if (!child.parents.contains(cat.id))
                        child.parents.add(cat.id);
                    jgen.writeObject(child);
                }
                jgen.writeEndArray();
            }
            jgen.writeEndObject();
        }
    }

    @Annotations.SchemaProperty(title = "id", description = "Unique identifier for a category in the taxonomy.", required = true)
    public final String id;

    @Annotations.SchemaProperty(title = "label", description = "Display label for a category in the taxonomy.", required = true)
    public final String label;

    @Annotations.SchemaProperty(title = "version", description = "Current version of this category in the backing store (Solr); " +
            "see optimistic locking in Solr docs for more information.")
    public final String version;

    /**
     * The three lists are final and never null; constructors fill them by copying, so the caller's
     * lists are not kept.
     */
    @Annotations.SchemaProperty(title = "parameters", description = "List of key/value pairs of parameters associated with this category.")
    public final List<KeyValue> parameters = new LinkedList<>();

    @Annotations.SchemaProperty(title = "children", description = "List of child categories.")
    public final List<Category> children = new LinkedList<>();

    @Annotations.SchemaProperty(title = "parents", description = "List of parent category identifiers; you can omit this " +
            "property for hierarchical taxonomies where each category has a single parent.")
    public final List<String> parents = new LinkedList<>();

    public Category(String id, String label) {
      // Convenience form with no version; the same null checks apply.
      this(id, label, null);
    }

    public Category(String id, String label, String version) {
        // A null id or label throws IllegalStateException before any field is set.
        if (id == null)
            throw new IllegalStateException("Category id cannot be null");
        this.id = id;
        if (label == null)
            throw new IllegalStateException("Category label cannot be null");
        this.label = label;
        this.version = version;
    }

    @JsonCreator
    public Category(@JsonProperty("id") String id,
                    @JsonProperty("label") String label,
                    @JsonProperty("version") String version,
                    @JsonProperty("parameters") List<KeyValue> parameters,
                    @JsonProperty("children") List<Category> children,
                    @JsonProperty("parents") List<String> parents)
    {
        // Null lists are skipped, leaving the empty lists created at declaration.
        this(id, label, version);
        if (parameters != null)
            this.parameters.addAll(parameters);
        if (children != null)
            this.children.addAll(children);
        if (parents != null)
            this.parents.addAll(parents);
    }

    /**
     * Adds the child without updating its parents; that link is only added when this category is
     * serialized.
     */
    public void addChild(Category child) {
        if (child == null)
            throw new IllegalArgumentException("Child category cannot be null!");
        children.add(child);
    }

    /**
     * Compares id, label, parameters and children, with children compared recursively; version and
     * parents are ignored, so two categories differing only in version are equal. The getClass
     * check keeps subclasses from equalling a Category.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Category other = (Category) o;
        if (!id.equals(other.id)) return false;
        if (!label.equals(other.label)) return false;
        if (!parameters.equals(other.parameters)) return false;
        if (!children.equals(other.children)) return false;
        return true;
    }

    /**
     * Uses the id alone, which stays consistent with equals because equal categories always share
     * an id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Category [id=" + id + ", label=" + label + ", version=" + version + ", parameters=" + parameters
                + ", children=" + children + ", parents=" + parents + "]";
    }
}
