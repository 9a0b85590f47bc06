/*
 * Walks a configuration being exported and replaces secret values with ${...} placeholders,
 * recording each replacement as a SubstitutedProperty that getSubstitutions returns. Two kinds of
 * value are swapped out: encrypted string properties found through their schema, and plain map
 * values equal to the redaction marker string. Placeholder names are built from the constructor
 * prefix and the property name, and they are made unique only among the substitutions this
 * instance has already recorded.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.common.models.ExportContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RedactingCollectingSchemaVisitor implements SchemaProcessor.Visitor {
    public static final String PREFIX = "secret.";
    public static final String OPENING_BRACE = "${";
    public static final String CLOSING_BRACE = "}";

    private Map<String, ExportContainer.SubstitutedProperty> substitutions = new HashMap<>();
    private final String prefix;

    public RedactingCollectingSchemaVisitor(String prefix) {
        // The stored prefix already includes "secret.", so a constructor argument of "conn"
        // becomes "secret.conn".
        this.prefix = PREFIX + prefix;
    }

    @Override
    public void visitObject(Object object, ObjectType objectType) {
        // Schemaless pass that recurses through nested maps and collections and replaces any
        // string value equal to the redaction marker. Other strings are left alone, and values
        // that are neither maps nor collections end the recursion.
        if (object instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) object;

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    if ("xXx-Redacted-xXx".equals(entry.getValue())) {
                        map.put(entry.getKey(), addProperty(entry.getKey(), null));
                    }
                } else {
                    visitObject(entry.getValue(), null);
                }
            }
        } else if (object instanceof Collection) {
            Collection collection = (Collection) object;

            collection.forEach(element -> visitObject(element, null));
        }
    }

    @Override
    public void visitArray(Collection<Object> object, ArrayType arrayType) {

    }

    @Override
    public void visitProperty(Object object, Object value, AccessibleProperty property, AnyType anyType) {
        if (anyType instanceof StringType && ((StringType) anyType).isEncrypted()) {
            if (value != null) {
                String substitution = addProperty(property.getName(), anyType);
                ReflectionUtils.setValueForProperty(object, property, substitution);
            }
        }
    }

    @Override
    public void visitMapProperty(Map<String, Object> map, String key, Object value, AnyType anyType) {
        // Unlike visitProperty, this substitutes whenever the schema says the value is encrypted,
        // even when the value is null.
        if (anyType instanceof StringType && ((StringType) anyType).isEncrypted()) {
            String substitution = addProperty(key, anyType);
            map.put(key, substitution);
        }
    }

    final private static List<String> secretHints = Collections.singletonList("secret");

    private String addProperty(String propertyName, AnyType anyType) {
        // Example: with prefix "secret.conn" and property "password", the first call records
        // secret.conn.password, the next secret.conn.password.1, then .2, and the first call
        // returns ${secret.conn.password}.
        String candidateVariableName = prefix + "." + propertyName;

        // check for namespace collisions and add a sequence suffix if needed
        String checkName = candidateVariableName;
        int i = 0;
        while (substitutions.keySet().contains(checkName)) {
            checkName = candidateVariableName + "." + ++i;
        }

        // Marker-based hits carry no schema, so they get a bare string schema with the secret
        // hint; schema-based hits reuse the type's title, description and a copy of its hints.
        ExportContainer.SubstitutedProperty substitutedProperty = new ExportContainer.SubstitutedProperty(checkName,
            anyType == null ? new ExportContainer.Schema("string", checkName, "", secretHints) : new ExportContainer.Schema("string", anyType.getTitle() + " : " + checkName, anyType.getDescription(), new LinkedList<>(anyType.getHints())));
        substitutions.put(checkName, substitutedProperty);

        return OPENING_BRACE + checkName + CLOSING_BRACE;
    }

    public List<ExportContainer.SubstitutedProperty> getSubstitutions() {
        return new ArrayList<>(substitutions.values());
    }
}
