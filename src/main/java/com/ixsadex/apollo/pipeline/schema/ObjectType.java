/*
 * Models an object schema node that is built fluently through with* methods, serialized by Jackson
 * with null members omitted, and read back by a custom deserializer. Required names, properties, a
 * property-to-group-label map, additionalProperties, size bounds and optional definitions are held
 * in mutable fields. The getters shape these fields for JSON and return null for an empty required
 * set or empty grouping, so those members drop out of the output. On input, ObjectTypeDeserializer
 * reads the JSON tree key by key and dispatches each property and oneOf entry on its type string
 * to the matching concrete schema class, recursing for nested objects and array items.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonDeserialize(using = ObjectType.ObjectTypeDeserializer.class)
@JsonPropertyOrder({"type", "title", "description", "required", "properties", "additionalProperties", "minProperties", "maxProperties", "definitions", "category", "categoryPriority"})
public class ObjectType extends AnyType<Object, ObjectType> implements Cloneable {

    public static class ObjectTypeDeserializer extends JsonDeserializer<ObjectType> {
        @Override
        public ObjectType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // Reads the whole node as a tree first so members can be picked out by name in any
            // order, then builds the result through the same fluent methods that code uses.
            JsonNode j = jp.getCodec().readTree(jp);
            ObjectMapper om = ObjectMapperFactory.create();

            ObjectType ot = ObjectType.create();
            JsonNode jn = j.get("maxProperties");
            if (jn != null) {
                ot.withMaxProperties(jn.asInt());
            }
            jn = j.get("minProperties");
            if (jn != null) {
                ot.withMinProperties(jn.asInt());
            }
            jn = j.get("required");
            if (jn != null) {
                // Parsed into a Set, so duplicate names in the JSON array collapse to one entry.
                ot.required = om.readValue(om.treeAsTokens(jn), new TypeReference<Set<String>>() {
                });
            }
            JsonNode pg = j.get("propertyGroups");
            if (pg != null) {
                // The groups are stored as read and also replayed into propertyToGroupMap, because
                // getPropertyGroups rebuilds its output from that map and not from this list; a
                // property listed under two labels ends up under the later one.
                ot.propertyGroups = om.readValue(om.treeAsTokens(pg), new TypeReference<List<PropertyGroup>>() {
                });
                for (PropertyGroup group : ot.propertyGroups) {
                    ot.withPropertyGroup(group.getLabel(), group.getProperties().toArray(new String[0]));
                }
            }
            JsonNode propsNode = j.get("properties");
            if (propsNode != null) {
                Iterator<String> propNamesIter = propsNode.fieldNames();
                while (propNamesIter.hasNext()) {
                    String propName = propNamesIter.next();

                    JsonNode next = propsNode.get(propName);
                    // A property node with no type member is read as a RefType.
                    String type = next.has("type") ? next.get("type").asText() : "ref";

                    // Properties are added in JSON field order, which the LinkedHashMap behind
                    // properties keeps for serialization.
                    ot.withProperty(propName, deserializeAnyType(next, type, om));
                }
            }

            JsonNode oneOf = j.get("oneOf");

            if (oneOf != null) {
                for (JsonNode next : oneOf) {
                    String type = next.has("type") ? next.get("type").asText() : "ref";

                    // oneOf alternatives go through the same type dispatch, including the ref
                    // default, as properties do.
                    ot.addOneOf(deserializeAnyType(next, type, om));
                }
            }
            return ot;
        }

        /**
         * Maps a JSON type name to its schema class and lets Jackson bind the node; any name other
         * than string, integer, number, boolean, object, ref or array throws
         * IllegalStateException.
         */
        protected AnyType deserializeAnyType(JsonNode next, String propType, ObjectMapper om) throws IOException {
            if ("string".equals(propType)) {
                return om.treeToValue(next, StringType.class);
            } else if ("integer".equals(propType)) {
                return om.treeToValue(next, IntegerType.class);
            } else if ("number".equals(propType)) {
                return om.treeToValue(next, NumberType.class);
            } else if ("boolean".equals(propType)) {
                return om.treeToValue(next, BooleanType.class);
            } else if ("object".equals(propType)) {
                return om.treeToValue(next, ObjectType.class);
            } else if ("ref".equals(propType)) {
                return om.treeToValue(next, RefType.class);
            } else if ("array".equals((propType))) {
                // Array items are resolved recursively with the same ref default and then wrapped
                // by the ArrayType factory that matches the item class; for example items
                // {"type":"integer"} yields createIntegerArray. The array node must carry an items
                // member.
                JsonNode itemsNode = next.get("items");
                JsonNode itemsTypeNode = itemsNode.get("type");
                AnyType itemType = deserializeAnyType(itemsNode, itemsTypeNode != null ? itemsTypeNode.asText() : "ref", om);
                if (itemType instanceof StringType) {
                    return ArrayType.createStringArray((StringType) itemType);
                }
                if (itemType instanceof IntegerType) {
                    return ArrayType.createIntegerArray((IntegerType) itemType);
                }
                if (itemType instanceof NumberType) {
                    return ArrayType.createNumberArray((NumberType) itemType);
                }
                if (itemType instanceof BooleanType) {
                    return ArrayType.createBooleanArray((BooleanType) itemType);
                }
                if (itemType instanceof ObjectType) {
                    return ArrayType.createObjectArray((ObjectType) itemType);
                }
                if (itemType instanceof RefType) {
                    return ArrayType.createRefArray((RefType) itemType);
                }
                throw new IllegalStateException(itemType + " not supported!");
            }

            throw new IllegalStateException(propType + " not supported!");
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    protected ObjectType getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Object;
    }

    @JsonProperty("maxProperties")
    public Integer getMaxProperties() {
        return maxProperties;
    }

    @JsonProperty("minProperties")
    public Integer getMinProperties() {
        return minProperties;
    }

    @JsonProperty("required")
    public Set<String> getRequired() {
        // Both empty and null map to null, so under NON_NULL inclusion the required member is
        // omitted instead of written as an empty array.
        if (required != null && required.size() > 0) {
            return required;
        }
        return null;
    }

    @JsonProperty("propertyGroups")
    public List<PropertyGroup> getPropertyGroups() {
        // Output is rebuilt from propertyToGroupMap on each call, not from the propertyGroups
        // field, so only labels registered through withPropertyGroup appear.
        Map<String, Set<String>> collapsedGroups = getCollapsedGroups(propertyToGroupMap);
        List<PropertyGroup> groups = new LinkedList<>();
        for (String group : collapsedGroups.keySet()) {
            groups.add(new PropertyGroup(group, new LinkedList<>(collapsedGroups.get(group))));
        }
        if (groups.size() > 0) {
            return groups;
        }
        return null;
    }

    // Inverts property-to-label into label-to-properties, keeping the order in which labels and
    // properties were first seen. Example: {a=G1, b=G2, c=G1} gives {G1=[a, c], G2=[b]}. A label
    // that occurs several times is recomputed and put again with an equal set, so the result does
    // not change, but the work grows quadratically with the number of properties. Null or empty
    // input gives an empty map.
    static protected Map<String, Set<String>> getCollapsedGroups(Map<String, String> propertyToGroupMap) {
        // mapping of group label to set of properties that have been collapsed
        Map<String, Set<String>> groupToPropertiesMap = new LinkedHashMap<>();
        if (propertyToGroupMap == null || propertyToGroupMap.keySet().size() == 0) {
            return groupToPropertiesMap;
        }

        for (String group : propertyToGroupMap.values()) {
            Set<String> props = new LinkedHashSet<>();
            for (String prop : propertyToGroupMap.keySet()) {
                if (group.equals(propertyToGroupMap.get(prop)))
                    props.add(prop);
            }
            groupToPropertiesMap.put(group, props);
        }
        return groupToPropertiesMap;
    }

    @JsonProperty("properties")
    public Map<String, AnyType> getProperties() {
        return properties;
    }

    @JsonProperty("definitions")
    public Map<String, AnyType> getDefinitions() {
        return definitions;
    }

    @JsonProperty("additionalProperties")
    public Object getAdditionalProperties() {
        // additionalProperties is written either as a boolean or as a schema. If both are set,
        // serialization fails here; if neither is set, null is returned and the member is omitted.
        if (additionalPropertiesBoolean != null && additionalPropertiesSchema != null) {
            throw new IllegalStateException("Cannot set additionalProperties as a boolean and a schema");
        }
        if (additionalPropertiesBoolean != null) {
            return additionalPropertiesBoolean;
        }
        if (additionalPropertiesSchema != null) {
            return additionalPropertiesSchema;
        }
        return null;
    }

    @JsonIgnore
    public Annotations.UseSchemaGrouping getUseSchemaGrouping() {
        return useSchemaGrouping;
    }

    // Insertion-ordered collections make required names and properties serialize in the order they
    // were added.
    protected Set<String> required = new LinkedHashSet<>();
    protected Map<String, AnyType> properties = new LinkedHashMap<>();
    protected List<PropertyGroup> propertyGroups = new ArrayList<>();
    // Holds one group label per property name; getPropertyGroups reads from this map, so a
    // property belongs to at most one group.
    protected Map<String, String> propertyToGroupMap = new LinkedHashMap<>();
    protected Annotations.UseSchemaGrouping useSchemaGrouping;
    protected Boolean additionalPropertiesBoolean;
    protected AnyType additionalPropertiesSchema;
    protected Integer maxProperties;
    protected Integer minProperties;
    // Stays null until the first withDefinition call, which keeps definitions out of the JSON when
    // there are none; clearDefinitions returns the field to that state.
    protected Map<String, AnyType> definitions = null;

    public void clearDefinitions() {
        definitions = null;
    }

    public ObjectType withDefinition(String name, AnyType defType) {
        if (that.definitions == null) {
            that.definitions = new HashMap<>();
        }
        that.definitions.put(name, defType);
        return that;
    }

    public ObjectType withProperty(String name, AnyType property) {
        that.properties.put(name, property);
        return that;
    }

    public ObjectType withAdditionalProperties(Boolean additionalProperties) {
        that.additionalPropertiesBoolean = additionalProperties;
        return that;
    }

    public ObjectType withAdditionalProperties(AnyType additionalProperties) {
        that.additionalPropertiesSchema = additionalProperties;
        return that;
    }

    public ObjectType withMaxProperties(Integer maxProperties) {
        that.maxProperties = maxProperties;
        return that;
    }

    public ObjectType withMinProperties(Integer minProperties) {
        that.minProperties = minProperties;
        return that;
    }

    // Adds to the existing set, so repeated calls accumulate and a name given twice is kept once.
    public ObjectType withRequired(String... required) {
        for (String field : required) {
            that.required.add(field);
        }
        return that;
    }

    // A property that already has a label is moved to the new one, because the map holds a single
    // label per property.
    public ObjectType withPropertyGroup(String label, String... propertyNames) {
        for (String property : propertyNames) {
            this.propertyToGroupMap.put(property, label);
        }
        return that;
    }

    public ObjectType withUseSchemaGrouping(Annotations.UseSchemaGrouping schemaGroup) {
        this.useSchemaGrouping = schemaGroup;
        return that;
    }


    public static ObjectType create() {
        return new ObjectType();
    }


    public static class PropertyGroup {

        public static final String LABEL = "label";
        public static final String PROPERTIES = "properties";

        private final String label;
        private final List<String> properties;

        @JsonCreator
        PropertyGroup(@JsonProperty("label") String label, @JsonProperty("properties") List<String> properties) {
            this.label = label;
            // Keeps an unmodifiable view of the given list, so the list must be non-null, and
            // later changes the caller makes to that list still show through.
            this.properties = Collections.unmodifiableList(properties);
        }

        @JsonProperty("label")
        public String getLabel() {
            return label;
        }

        @JsonProperty("properties")
        public List<String> getProperties() {
            return properties;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PropertyGroup)) {
                return false;
            }
            PropertyGroup that = (PropertyGroup) o;
            // Equality compares the label and the ordered property list, so groups with the same
            // names in a different order are unequal.
            return Objects.equals(label, that.label) &&
                    Objects.equals(properties, that.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label, properties);
        }

    }

}
