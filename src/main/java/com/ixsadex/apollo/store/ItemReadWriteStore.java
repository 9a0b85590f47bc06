/*
 * Joins the read and write store contracts into one type, which AbstractItemStore implements.
 */
package com.ixsadex.apollo.store;

public interface ItemReadWriteStore<T> extends ItemReadStore<T>, ItemWriteStore<T> {
}
