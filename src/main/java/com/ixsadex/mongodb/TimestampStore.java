package com.ixsadex.mongodb;

import org.bson.types.BSONTimestamp;

/**
 * Keeps the oplog timestamp a connector resumes from.
 */
public interface TimestampStore {

    /**
     * The stored timestamp, or null when none is stored or it cannot be read.
     */
    BSONTimestamp readTimestamp();

    /**
     * @return true when the timestamp was stored
     */
    boolean saveTimestamp(BSONTimestamp timestamp);
}
