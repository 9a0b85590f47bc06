/*
 * Sink for fetched documents, document batches, deletions and raw content streams. The default
 * accept methods discard their input, so implementations override only what they handle. The raw
 * stream variant has no default.
 */
package com.ixsadex.fusion.connector.plugin.ext;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.RawContentStream;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public interface OutputEmitter {
    default void accept(Document document) {
    }

    default void accept(List<Document> document) {
    }

    default void accept(Delete delete) {
    }

    @Deprecated
    void accept(RawContentStream contentStream, AtomicLong counter);

    default boolean isWorking() {
        return false;
    }
}
