package crawler.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a fetcher returns for one crawl id: its last-modified time, signature and the links found
 * in it. A content with a discard message carries no document to emit (unmodified, a listing
 * page, too large, ...), but its links are still followed. {@link MutableContent} adds fields and
 * raw bytes.
 */
public class Content {

    /** Returned by a fetcher when the item no longer exists in the source. */
    public static final Content DELETED = new Content(null, 0L, null, "Deleted");

    private final String id;
    protected long lastModified;
    private final String signature;
    protected String discardMessage;
    private final Set<String> links = new LinkedHashSet<>();

    public Content(String id, long lastModified, String signature, String discardMessage) {
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;
        this.discardMessage = discardMessage;
    }

    public Content(String id, long lastModified, String discardMessage) {
        this(id, lastModified, null, discardMessage);
    }

    public String getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSignature() {
        return signature;
    }

    public String getDiscardMessage() {
        return discardMessage;
    }

    public boolean isDiscarded() {
        return discardMessage != null;
    }

    public boolean isDeleted() {
        return this == DELETED;
    }

    public Set<String> getLinks() {
        return Collections.unmodifiableSet(links);
    }

    public void addLinks(Collection<String> newLinks) {
        if (this == DELETED) {
            throw new UnsupportedOperationException("Content.DELETED is shared and cannot hold links");
        }
        if (newLinks != null) {
            links.addAll(newLinks);
        }
    }

    public void setLinks(Collection<String> newLinks) {
        links.clear();
        addLinks(newLinks);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", lastModified=" + lastModified
                + (discardMessage != null ? ", discarded: " + discardMessage : "") + ", links=" + links.size() + "]";
    }
}
