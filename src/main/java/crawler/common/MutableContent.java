/*
 * Holds an item's fields, raw bytes and discard state while a fetcher builds it up, on top of what
 * Content keeps. Field values build up per name through addFieldValue, which flattens collections
 * and arrays and drops nulls. getFields returns a read-only view of that same map, so values added
 * later still show through it.
 */
package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Content that a fetcher fills field by field: multi-valued fields, raw bytes and links.
 */
public class MutableContent extends Content {

    /**
     * LinkedHashMap keeps field names in first-added order; each list keeps its values in the
     * order added, duplicates included.
     */
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();
    private byte[] rawContent;

    /**
     * Starts with no signature, no discard message and no raw bytes.
     */
    public MutableContent(String id, long lastModified) {
        super(id, lastModified, null, null);
    }

    public MutableContent(String id, long lastModified, String signature, String discardMessage) {
        super(id, lastModified, signature, discardMessage);
    }

    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show here.
     */
    public MutableContent(String id, long lastModified, String signature, byte[] rawContent) {
        super(id, lastModified, signature, null);
        this.rawContent = rawContent;
    }

    /**
     * Adds a value to a field. A collection or array adds each of its non-null elements; a null
     * value adds nothing.
     */
    public void addFieldValue(String name, Object value) {
        if (value == null) {
            return;
        }
        // The list is created before the value is inspected, so an empty or all-null collection or
        // array still makes the name appear in getFields with an empty list.
        List<Object> values = fields.computeIfAbsent(name, k -> new ArrayList<>());
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (v != null) {
                    values.add(v);
                }
            }
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                if (v != null) {
                    values.add(v);
                }
            }
        } else {
            // Anything else, including a primitive array such as int[], which does not match
            // Object[], is stored as one value.
            values.add(value);
        }
    }

    public Map<String, List<Object>> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public void addLink(String link) {
        addLinks(Collections.singleton(link));
    }

    public void setDiscardMessage(String discardMessage) {
        this.discardMessage = discardMessage;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    public void setRawContent(byte[] rawContent) {
        this.rawContent = rawContent;
    }
}
