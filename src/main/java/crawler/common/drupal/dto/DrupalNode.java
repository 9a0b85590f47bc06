package crawler.common.drupal.dto;

import java.util.Map;

/**
 * A Drupal node; keeps the node's JSON so the client can find the items it links to.
 */
public class DrupalNode extends DrupalDTO {

    private final Map<String, Object> raw;

    public DrupalNode(String id, long lastModifiedDate, Map<String, Object> content, byte[] dataBytes,
                      Map<String, Object> raw) {
        super(id, lastModifiedDate, content, dataBytes);
        this.raw = raw;
    }

    public Map<String, Object> getRaw() {
        return raw;
    }
}
