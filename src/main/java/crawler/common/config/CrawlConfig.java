/*
 * Holds one crawl's settings in two maps: globals shared by all components and per-component
 * properties. A component reads through a View made for its class. The View resolves a property
 * from the properties map first, then from defaults found by reflection on @Property-annotated
 * static String constants. It then coerces the value to a string, number or boolean. A LinkChecker
 * built from the three link-rule globals is cached and dropped whenever setGlobal changes one of
 * them.
 */
package crawler.common.config;

import crawler.common.LinkChecker;
import crawler.common.config.annotations.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration of one crawl: global settings shared by all components (start links, thread
 * counts, link rules) and the component properties of the data source. A component reads its
 * properties through a {@link View}, which falls back to the defaults declared by the
 * {@link Property} annotations on the component's key constants.
 */
public class CrawlConfig {

    public static final String START_LINKS = "startLinks";
    public static final String FETCH_THREADS = "fetchThreads";
    public static final String LEGAL_URI_SCHEMES = "legalURISchemes";
    public static final String INCLUDE_REGEXES = "includeRegexes";
    public static final String EXCLUDE_REGEXES = "excludeRegexes";

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the constructor filters them
     * out and setGlobal removes a key instead of storing null.
     */
    private final Map<String, Object> globals = new ConcurrentHashMap<>();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    /**
     * Built lazily by getLinkChecker and reset to null when a link-rule global changes.
     */
    private volatile LinkChecker linkChecker;

    public CrawlConfig(Map<String, ?> globals, Map<String, ?> properties) {
        putAllNonNull(this.globals, globals);
        putAllNonNull(this.properties, properties);
    }

    /**
     * A view of this config for a component class; the type argument is the component role
     * (e.g. Fetcher or FS).
     */
    public <T> View<T> getView(Class<? extends T> componentClass) {
        return new View<>(this, componentClass);
    }

    public Object getGlobal(String key) {
        return globals.get(key);
    }

    public void setGlobal(String key, Object value) {
        if (value == null) {
            globals.remove(key);
        } else {
            globals.put(key, value);
        }
        // A change to the schemes or either regex list invalidates the cache, so the next
        // getLinkChecker rebuilds it from the new values.
        if (LEGAL_URI_SCHEMES.equals(key) || INCLUDE_REGEXES.equals(key) || EXCLUDE_REGEXES.equals(key)) {
            linkChecker = null;
        }
    }

    public LinkChecker getLinkChecker() {
        // The volatile is read once into a local, so a reset by another thread between the check
        // and the return cannot make this return null; two racing threads may each build a
        // checker, and the last write wins.
        LinkChecker lc = linkChecker;
        if (lc == null) {
            lc = new LinkChecker(toStringArray(globals.get(LEGAL_URI_SCHEMES)),
                    toStringArray(globals.get(INCLUDE_REGEXES)), toStringArray(globals.get(EXCLUDE_REGEXES)));
            linkChecker = lc;
        }
        return lc;
    }

    private static void putAllNonNull(Map<String, Object> target, Map<String, ?> source) {
        if (source != null) {
            for (Map.Entry<String, ?> e : source.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    target.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Accepts a String[] as is and converts each element of a Collection or other object array
     * with toString, keeping nulls. Any other value is wrapped as a one-element array, e.g. the
     * string "a,b" becomes {"a,b"} and is not split.
     */
    static String[] toStringArray(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof Collection) {
            List<String> res = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                res.add(o == null ? null : o.toString());
            }
            return res.toArray(new String[0]);
        }
        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            String[] res = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i] == null ? null : arr[i].toString();
            }
            return res;
        }
        return new String[]{value.toString()};
    }

    static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        // Non-Boolean values go through Boolean.valueOf, so only "true" in any letter case counts
        // as true; "yes" or "1" read as false.
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    static Long toLong(String key, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractional numbers are truncated by longValue, so 2.9 becomes 2.
            return ((Number) value).longValue();
        }
        try {
            // Strings are trimmed first, so " 42 " parses as 42, while "4.5" fails and is reported
            // with the key.
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Property '" + key + "' is not a number: " + value, e);
        }
    }

    /**
     * The keys and defaults declared with {@link Property} on static String constants of the
     * class, its superclasses and interfaces.
     */
    public static Map<String, String> collectDefaults(Class<?> cls) {
        Map<String, String> defaults = new HashMap<>();
        collectDefaults(cls, defaults);
        return defaults;
    }

    private static void collectDefaults(Class<?> cls, Map<String, String> defaults) {
        // Stops at Object and at null, which getSuperclass returns for interfaces and for Object
        // itself.
        if (cls == null || cls == Object.class) {
            return;
        }
        for (Field f : cls.getDeclaredFields()) {
            Property p = f.getAnnotation(Property.class);
            // Only static String fields count, and the field's own value is taken as the property
            // key.
            if (p != null && Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                try {
                    f.setAccessible(true);
                    String key = (String) f.get(null);
                    // First declaration wins: a class's own fields are scanned before its
                    // superclass and interfaces, so a subclass's default overrides an inherited
                    // one for the same key.
                    if (key != null && !defaults.containsKey(key)) {
                        // A default of Property.EMPTY is stored as null, so the key is known but
                        // has no default.
                        defaults.put(key, Property.EMPTY.equals(p.defaultValue()) ? null : p.defaultValue());
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // an inaccessible constant only loses its default
                }
            }
        }
        collectDefaults(cls.getSuperclass(), defaults);
        for (Class<?> i : cls.getInterfaces()) {
            collectDefaults(i, defaults);
        }
    }

    /**
     * Component-scoped read access to a {@link CrawlConfig}; globals can be read and start links
     * set.
     *
     * @param <T> the role of the component that reads it
     */
    public static class View<T> {

        private final CrawlConfig config;
        private final Class<? extends T> componentClass;
        private final Map<String, String> defaults;

        View(CrawlConfig config, Class<? extends T> componentClass) {
            this.config = config;
            this.componentClass = componentClass;
            // Defaults are gathered once per View; property values are looked up on each call.
            this.defaults = collectDefaults(componentClass);
        }

        public Class<? extends T> getComponentClass() {
            return componentClass;
        }

        /** The property value, else its declared default; "__EMPTY__" reads as null. */
        public Object get(String key) {
            Object value = config.properties.get(key);
            if (value == null) {
                value = defaults.get(key);
            }
            // A value explicitly set to the EMPTY marker also reads as null.
            return Property.EMPTY.equals(value) ? null : value;
        }

        public String getString(String key) {
            Object value = get(key);
            return value == null ? null : value.toString();
        }

        public int getInteger(String key) {
            Long value = toLong(key, get(key));
            if (value == null) {
                throw new IllegalArgumentException("No value and no default for integer property '" + key + "'");
            }
            // intValue keeps only the low 32 bits, so an out-of-range long such as 4294967297
            // becomes 1.
            return value.intValue();
        }

        public int getInteger(String key, int defaultValue) {
            Long value = toLong(key, get(key));
            return value == null ? defaultValue : value.intValue();
        }

        public long getLong(String key) {
            Long value = toLong(key, get(key));
            if (value == null) {
                throw new IllegalArgumentException("No value and no default for long property '" + key + "'");
            }
            return value;
        }

        public boolean getBoolean(String key) {
            Boolean value = toBoolean(get(key));
            // A missing value with no default reads as false.
            return value != null && value;
        }

        public Object getGlobal(String key) {
            return config.getGlobal(key);
        }

        public boolean getGlobalBoolean(String key) {
            Boolean value = toBoolean(config.getGlobal(key));
            return value != null && value;
        }

        public String[] getGlobalStringArray(String key) {
            String[] value = toStringArray(config.getGlobal(key));
            // Returns an empty array rather than null for an absent global.
            return value == null ? new String[0] : value;
        }

        public void setGlobalStringArray(String key, String[] value) {
            // Goes through setGlobal, so setting a link-rule key also drops the cached link
            // checker, and a null array removes the global.
            config.setGlobal(key, value);
        }

        public LinkChecker getLinkChecker() {
            return config.getLinkChecker();
        }

        public int getThreadCount() {
            Long value = toLong(FETCH_THREADS, config.getGlobal(FETCH_THREADS));
            // A missing, zero or negative thread count falls back to 1; a global set as the string
            // "8" reads as 8.
            return value == null || value < 1 ? 1 : value.intValue();
        }
    }
}
