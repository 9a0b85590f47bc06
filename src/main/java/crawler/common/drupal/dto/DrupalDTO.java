package crawler.common.drupal.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Drupal item as the crawler sees it: its URL (the crawl id), last change time in
 * milliseconds, the field values to index and the raw bytes to parse (may be null).
 */
public class DrupalDTO {

    private final String id;
    private final long lastModifiedDate;
    private final Map<String, Object> content;
    private final byte[] dataBytes;

    public DrupalDTO(String id, long lastModifiedDate, Map<String, Object> content, byte[] dataBytes) {
        this.id = id;
        this.lastModifiedDate = lastModifiedDate;
        this.content = content == null ? new LinkedHashMap<>() : content;
        this.dataBytes = dataBytes;
    }

    public String getID() {
        return id;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }
}
