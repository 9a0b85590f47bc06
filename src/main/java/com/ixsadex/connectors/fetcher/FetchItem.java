/*
 * Holds the state of one fetch: a timestamp that isModified compares to detect changes, the
 * fetched URI, timing, document count and byte size, the discovered outlinks, and whether the item
 * was fetched, discarded or failed. Most fields are volatile so that writes from one thread are
 * seen by others, and outlink updates are synchronized. reset clears the outcome fields so the
 * item can be reused, but leaves the timestamp and outlinks unchanged.
 */
package com.ixsadex.connectors.fetcher;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsadex.connectors.exception.FetchItemException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FetchItem implements Serializable {
    private static final long serialVersionUID = -8638337975393568471L;

    /**
     * Timestamp used to detect modifications. Defaults to the system nanotime if not set explicitly.
     */
    private volatile String timestamp = String.valueOf(System.nanoTime());
    private String fetchedUri;
    /**
     * Set to wall-clock milliseconds at construction; reset sets it to 0.
     */
    private long fetchTime = System.currentTimeMillis();
    /**
     * Starts at 1, while reset sets it to 0.
     */
    private int docsCount = 1;
    /**
     * Stays null until addOutlink or setOutlinks first creates the set.
     */
    private Set<String> outlinks = null;
    /**
     * Transient, so it is not serialized and reads false after deserialization; its getter is also
     * left out of JSON.
     */
    private transient volatile boolean fetched = false;
    private volatile boolean discarded = false;
    private volatile String discardMessage;
    private volatile long byteSize = 0;
    private volatile FetchItemException exception;

    public FetchItem() {
    }

    /**
     * The given timestamp replaces the nanotime default, while fetchTime still takes the current
     * time.
     */
    public FetchItem(String timestamp, int docsCount) {
        this.timestamp = timestamp;
        this.docsCount = docsCount;
    }

    public void reset() {
        this.discarded = false;
        this.exception = null;
        setFetchedUri(null);
        this.fetchTime = 0;
        this.docsCount = 0;
        this.fetched = false;
        this.discarded = false;
        this.discardMessage = null;
        this.byteSize = 0;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }

    @JsonIgnore
    public boolean isFetched() {
        return fetched;
    }

    public void setFetched(boolean fetched) {
        this.fetched = fetched;
    }

    @JsonIgnore
    public boolean isDiscarded() {
        return discarded;
    }

    public void discard() {
        discard(null);
    }

    /**
     * The no-argument discard passes null here, so a discarded item may have no message.
     */
    public void discard(String message) {
        this.discardMessage = message;
        this.discarded = true;
    }

    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }

    public String getDiscardMessage() {
        return discardMessage;
    }

    public void setDiscardMessage(String discardMessage) {
        this.discardMessage = discardMessage;
    }

    public FetchItemException getException() {
        return exception;
    }

    public void setException(FetchItemException exception) {
        this.exception = exception;
    }

    /**
     * A null on either side counts as modified; for example, with a stored "100",
     * isModified("100") is false, while isModified("101") and isModified(null) are true.
     */
    public boolean isModified(String timeStamp) {
        return this.timestamp == null || timeStamp == null || !this.timestamp.equals(timeStamp);
    }

    public long getByteSize() {
        return byteSize;
    }

    public void setByteSize(long byteSize) {
        this.byteSize = byteSize;
    }

    public int getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(int docsCount) {
        this.docsCount = docsCount;
    }

    public String getFetchedUri() {
        return fetchedUri;
    }

    public void setFetchedUri(String fetchedUri) {
        this.fetchedUri = fetchedUri;
    }

    public Set<String> getOutlinks() {
        return outlinks;
    }

    /**
     * Even a null outlink creates the empty set, so getOutlinks returns non-null after any call
     * here.
     */
    public synchronized void addOutlink(String outlink) {
        if (outlinks == null) {
            outlinks = new HashSet<>();
        }
        if (outlink != null) {
            outlinks.add(outlink);
        }
    }

    /**
     * Merges into the existing set rather than replacing it; passing null only makes sure the set
     * exists.
     */
    public synchronized void setOutlinks(Set<String> outlinks) {
        if (this.outlinks == null) {
            this.outlinks = new HashSet<>();
        }
        if (outlinks != null) {
            this.outlinks.addAll(outlinks);
        }
    }

    @Override
    public String toString() {
        return "FetchItem{" +
                "timestamp='" + timestamp + '\'' +
                ", fetchedUri='" + fetchedUri + '\'' +
                ", fetchTime=" + fetchTime +
                ", docsCount=" + docsCount +
                ", outlinks=" + outlinks +
                ", fetched=" + fetched +
                ", discarded=" + discarded +
                ", discardMessage='" + discardMessage + '\'' +
                ", byteSize=" + byteSize +
                ", exception=" + exception +
                '}';
    }
}
