/*
 * Replaces string placeholders that begin with "${secret." by looking up their names in a supplied
 * map. It walks nested maps and collections, rewrites map entries in place, and sets object
 * properties through ReflectionUtils. Each placeholder found adds either a "Missing value" entry
 * to the errors list or a "Substituted" entry to the substitutions list. Neither list is ever
 * cleared, so callers read them after visiting, and a reused instance keeps earlier results.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RestoringSchemaVisitor implements SchemaProcessor.Visitor {
    private final Map<String, String> variableValues;
    private final List<String> errors = new LinkedList<>();
    private final List<String> substitutions = new LinkedList<>();
    private final static String VAR_PREFIX = "${secret.";

    public RestoringSchemaVisitor(Map<String, String> variableValues) {
        this.variableValues = variableValues;
    }

    /**
     * Recurses with a null type into each non-string map value and each collection element;
     * strings held directly in a collection, and values that are neither maps nor collections, are
     * left unchanged.
     */
    @Override
    public void visitObject(Object object, ObjectType objectType) {
        if (object instanceof Map) {
            Map<String,Object> map = (Map<String,Object>)object;
            for (Map.Entry<String,Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    if (!startsWithPrefix(entry.getValue())) continue;
                    // For "${secret.db}" the lookup key is "secret.db", so the supplied map must
                    // use the prefixed names.
                    String variableName = extractVariableName((String) entry.getValue());
                    String realValue = variableValues.get(variableName);
                    // An unresolved placeholder stays in the map as it was.
                    if (realValue == null) errors.add("Missing value for " + variableName);
                    else {
                        map.put(entry.getKey(), realValue);
                        substitutions.add("Substituted  " + variableName);
                    }
                } else {
                    visitObject(entry.getValue(), null);
                }
            }
        } else if (object instanceof Collection) {
            Collection<Object> collection = (Collection<Object>)object;
            collection.forEach(element -> visitObject(element, null));
        }
    }

    @Override
    public void visitArray(Collection<Object> object, ArrayType arrayType) {

    }

    @Override
    public void visitProperty(Object object, Object value, AccessibleProperty property, AnyType anyType) {
        // Same lookup as visitObject, but the replacement is written onto the owning object's
        // property instead of into a map.
        if (!startsWithPrefix(value)) return;
        String variableName = extractVariableName((String)value);
        String realValue = variableValues.get(variableName);
        if (realValue == null) errors.add("Missing value for " + variableName);
        else {
            ReflectionUtils.setValueForProperty(object, property, realValue);
            substitutions.add("Substituted  " + variableName);
        }
    }

    @Override
    public void visitMapProperty(Map<String,Object> map, String key, Object value, AnyType anyType) {
        if (!startsWithPrefix(value)) return;
        String variableName = extractVariableName((String)value);
        String realValue = variableValues.get(variableName);
        if (realValue == null) errors.add("Missing value for " + variableName);
        else {
            map.put(key, realValue);
            substitutions.add("Substituted  " + variableName);
        }
    }

    // Strips the surrounding "${" and "}", keeping the "secret." part of the name
    private static String extractVariableName(String value) {
        return value.substring("${".length(), value.length() - "}".length());
    }

    private static boolean startsWithPrefix(Object object) {
        return object != null && object instanceof String && ((String)object).startsWith(VAR_PREFIX);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSubstitutions() {
        return substitutions;
    }
}
