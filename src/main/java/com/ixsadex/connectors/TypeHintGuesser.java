/*
 * Guesses type hints for a field value from its runtime class, recursing into arrays and
 * collections and marking them multi-valued. getHints and getCollectionHints call each other, so a
 * nested list gets its innermost element hints plus "field_multi_valued".
 */
package com.ixsadex.connectors;

import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeHintGuesser {

  private static final Logger LOG = LoggerFactory.getLogger(TypeHintGuesser.class);

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Collection<String> getHints(Object value) {
    Set<String> hints = new HashSet<>();

    // value must be non-null, since getClass() is called first. Primitive arrays work too:
    // Array.get boxes each element, so an int[] yields type_integer and field_multi_valued.
    if (value.getClass().isArray()) {
      // hint on the array's elements, not on the array itself
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
        items.add(Array.get(value, i));
      }
      hints.addAll(getCollectionHints(items));
    } else if (value instanceof Collection) {
      hints.addAll(getCollectionHints((Collection) value));
    } else if (value instanceof Double) {
      hints.add("type_double");
    } else if (value instanceof Float) {
      hints.add("type_float");
    } else if (value instanceof Long) {
      hints.add("type_long");
    } else if (value instanceof Integer) {
      hints.add("type_integer");
    } else if (value instanceof Boolean) {
      hints.add("type_boolean");
    } else if (value instanceof String) {
      // A string gets type_date only when ISO_INSTANT parses it; "abc" or a date without a time
      // gives type_string.
      try {
        DateTimeFormatter.ISO_INSTANT.parse((String)value);
        hints.add("type_date");
      } catch (DateTimeParseException e) {
        hints.add("type_string");
      }
    } else {
      // default to text_en since we don't know
      LOG.warn(String.format("Unknown type of value [%s], hinting to TEXT_EN", value));
      hints.add("text_en");
    }

    return hints;
  }

  private static Collection<String> getCollectionHints(Collection<?> values) {
    if (values.isEmpty()) {
      return Collections.emptySet();
    }
    // Classes are compared exactly, so [1, 2L] (an Integer and a Long) counts as mixed and yields
    // type_string with field_multi_valued. getHints returns a mutable HashSet, so the add below
    // works; null elements would fail in getClass.
    Set<Class> types = values.stream().map(Object::getClass).collect(Collectors.toSet());
    if (types.size() == 1) {
      Collection<String> hints = getHints(Iterables.get(values, 0));
      hints.add("field_multi_valued");
      return hints;
    } else {
      return new HashSet<>(Arrays.asList("type_string", "field_multi_valued"));
    }
  }

}
