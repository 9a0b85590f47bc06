package com.ixsadex.apollo.component;

/**
 * Combines the read and write sides so one store serves both.
 */
public interface ItemReadWriteStore<T> extends ItemReadStore<T>, ItemWriteStore<T> {
}
