/*
 * Picks a field-name suffix template from a value's runtime type and applies it to a field name.
 * getHints maps a scalar to one Type. A string shorter than 100 characters that parses as an ISO
 * instant counts as DATETIME. Arrays and collections go to getCollectionHints, which adds MULTI
 * when all elements share one class and otherwise falls back to STRING plus MULTI.
 * getFieldTemplate looks up the resulting set in TYPE_MAPPING, and any set without an entry gives
 * null.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps Object values to Solr field names
 */
public class SolrFieldMapper {
    private static final Logger logger = LogManager.getLogger(SolrFieldMapper.class);
    /**
     * MULTI marks multiple values and is combined with one other Type to form a lookup key.
     */
    enum Type {STRING, DATETIME, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, MULTI}

    /**
     * Keys are whole sets matched by equality; for example {LONG, MULTI} gives "%s_ls" and {LONG}
     * gives "%s_l".
     */
    private static ImmutableMap<Set<Type>, String> TYPE_MAPPING = ImmutableMap.<Set<Type>,String>builder()
            .put(Sets.newHashSet(Type.STRING), "%s_s")
            .put(Sets.newHashSet(Type.STRING, Type.MULTI), "%s_ss")
            .put(Sets.newHashSet(Type.DATETIME), "%s_dt")
            .put(Sets.newHashSet(Type.DATETIME, Type.MULTI), "%s_dts")
            .put(Sets.newHashSet(Type.INTEGER), "%s_i")
            .put(Sets.newHashSet(Type.INTEGER, Type.MULTI), "%s_is")
            .put(Sets.newHashSet(Type.LONG), "%s_l")
            .put(Sets.newHashSet(Type.LONG, Type.MULTI), "%s_ls")
            .put(Sets.newHashSet(Type.FLOAT), "%s_f")
            .put(Sets.newHashSet(Type.FLOAT, Type.MULTI), "%s_fs")
            .put(Sets.newHashSet(Type.DOUBLE), "%s_d")
            .put(Sets.newHashSet(Type.DOUBLE, Type.MULTI), "%s_ds")
            .put(Sets.newHashSet(Type.BOOLEAN), "%s_b")
            .put(Sets.newHashSet(Type.BOOLEAN, Type.MULTI), "%s_bs")
            .build();

    /**
     * Returns null for hint sets with no entry, such as the empty set produced by an empty
     * collection or an unrecognized class.
     */
    public static String getFieldTemplate(Object value) {
        final Set<Type> hints = getHints(value);

        return TYPE_MAPPING.get(hints);
    }


    // for testing
    static class Foo {
    }

    /**
     * Trace: int[]{1, 2, 3} boxes to Integers, giving {INTEGER, MULTI} and "ids_is". The mixed
     * list holds three different classes, giving {STRING, MULTI} and "ids_ss".
     */
    public static void main(String[] args) {

        String result = getFieldName("ids", new int[]{1, 2, 3});
        System.out.println(result);

        List<Object> values = new ArrayList<>();
        values.add(Float.valueOf(1.0f));
        values.add("boom");
        values.add(new Foo());
        System.out.println(getFieldName("ids", values));
    }

    public static String getFieldName(String field, Object value) {
        final String result = getFieldTemplate(value);
        // When the template is null, String.format throws NullPointerException, so callers need
        // values that map to a known hint set.
        return String.format(result, field);
    }

    // ----------------------------------------
    // ------------- Heuristics ---------------
    // ----------------------------------------

    public static Set<Type> getHints(Object value) {
        Set<Type> types = Sets.newHashSet();

        // The value must not be null, since getClass is called first. Guava wraps primitive arrays
        // as lists of boxed elements, and object arrays other than String[] yield an empty set.
        if (value.getClass().isArray()) {
            if (value instanceof short[]) {
                types.addAll(getCollectionHints(Shorts.asList((short[]) value)));
            } else if (value instanceof int[]) {
                types.addAll(getCollectionHints(Ints.asList((int[]) value)));
            } else if (value instanceof byte[]) {
                types.addAll(getCollectionHints(Bytes.asList((byte[]) value)));
            } else if (value instanceof char[]) {
                types.addAll(getCollectionHints(Chars.asList((char[]) value)));
            } else if (value instanceof long[]) {
                types.addAll(getCollectionHints(Longs.asList((long[]) value)));
            } else if (value instanceof double[]) {
                types.addAll(getCollectionHints(Doubles.asList((double[]) value)));
            } else if (value instanceof float[]) {
                types.addAll(getCollectionHints(Floats.asList((float[]) value)));
            } else if (value instanceof boolean[]) {
                types.addAll(getCollectionHints(Booleans.asList((boolean[]) value)));
            } else if (value instanceof String[]) {
                types.addAll(getCollectionHints(Arrays.asList((String[]) value)));
            } else {
                logger.warn("unable to get hints for value: {}", value);
            }
        } else if (value instanceof Collection) {
            types.addAll(getCollectionHints((Collection) value));
        } else if (value instanceof Double) {
            types.add(Type.DOUBLE);
        } else if (value instanceof Float) {
            types.add(Type.FLOAT);
        } else if (value instanceof Long) {
            types.add(Type.LONG);
        } else if (value instanceof Integer) {
            types.add(Type.INTEGER);
        } else if (value instanceof Boolean) {
            types.add(Type.BOOLEAN);
        } else if (value instanceof String) {
            final String s = (String) value;

            // Strings of 100 or more characters skip parsing. Shorter ones count as DATETIME only
            // in the ISO_INSTANT form, for example a UTC timestamp ending in Z.
            if (s.length() < 100) {
                try {
                    DateTimeFormatter.ISO_INSTANT.parse((String) value);
                    types.add(Type.DATETIME);
                } catch (DateTimeParseException e) {
                    types.add(Type.STRING);
                }
            } else {
                types.add(Type.STRING);
            }
        } else if (value instanceof Date) {
            types.add(Type.DATETIME);
        } else if (value instanceof byte[]) {
            // do nothing
        } else {
            logger.warn("unable to get hints for value: {}", value);
        }

        return types;
    }

    private static Set<Type> getCollectionHints(Collection<?> values) {
        // An empty collection returns the empty set without MULTI, so it has no template.
        if (values.isEmpty()) {
            return Collections.emptySet();
        }

        // The decision rests on element classes, not hints. Two Strings share a class even if only
        // one is an instant, so the first element alone decides, for example ["x", instant] gives
        // {STRING, MULTI}. A null element would make getClass throw.
        final Set<Class> types = values.stream().map(Object::getClass).collect(Collectors.toSet());

        if (types.size() == 1) {
            // getHints always returns a new HashSet, so adding MULTI here does not change any
            // shared set.
            final Set<Type> hints = getHints(Iterables.get(values, 0));
            hints.add(Type.MULTI);
            return hints;
        } else {
            return new HashSet<>(Arrays.asList(Type.STRING, Type.MULTI));
        }
    }

}
