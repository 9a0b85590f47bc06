/*
 * Pairs an item id with an UPDATE or DELETE action and, optionally, the item itself;
 * StoreBackend.update consumes collections of these.
 */
package com.ixsadex.fusion.connector.plugin.ext.store;

public class StoreItemWrapper {
    private String id;
    private STORE_ACTION action;
    private ConnectorStoreItem storeItem;

    public enum STORE_ACTION {
        UPDATE,
        DELETE,
    }

    public StoreItemWrapper(String id, STORE_ACTION action, ConnectorStoreItem storeItem) {
        this.id = id;
        this.action = action;
        this.storeItem = storeItem;
    }

    /**
     * Leaves storeItem null, so getStoreItem returns null for wrappers built this way.
     */
    public StoreItemWrapper(String id, STORE_ACTION action) {
        this.id = id;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public STORE_ACTION getAction() {
        return action;
    }

    public ConnectorStoreItem getStoreItem() {
        return storeItem;
    }
}
