package com.ixsadex.apollo.store;

/**
 * This is unchecked, so the throws clauses elsewhere only document it. Callers can catch a
 * specific subclass or this base type.
 */
public class ItemStoreException extends RuntimeException {

  public ItemStoreException() {
    super();
  }

  public ItemStoreException(String message) {
    super(message);
  }

  public ItemStoreException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Thrown when an item cannot be serialized into bytes by an {@link ItemWriter}
   */
  public static class ItemSerializationException extends ItemStoreException {

    public ItemSerializationException() {
      super();
    }

    public ItemSerializationException(String message) {
      super(message);
    }

    public ItemSerializationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Thrown when an item cannot be deserialized from bytes by an {@link ItemReader}
   */
  public static class ItemDeserializationException extends ItemStoreException {

    public ItemDeserializationException() {
      super();
    }

    public ItemDeserializationException(String message) {
      super(message);
    }

    public ItemDeserializationException(String message, Throwable cause) {
      super(message, cause);
    }

  }

  /**
   * Thrown when item could not be persisted to or read back from backing store
   */
  public static class ItemStorageException extends ItemStoreException {

    public ItemStorageException() {
      super();
    }

    public ItemStorageException(String message) {
      super(message);
    }

    public ItemStorageException(String message, Throwable cause) {
      super(message, cause);
    }

  }

  /**
   * Thrown when an item could not be replaced, modified or deleted because the expected
   * version does not match the stored one.
   */
  public static class ItemVersionException extends ItemStoreException {

    /**
     * ItemStore throws this when ZooKeeper reports a bad version on replace or delete.
     */
    public ItemVersionException() {
      super();
    }

    public ItemVersionException(String message) {
      super(message);
    }

    public ItemVersionException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Thrown when an item cannot be created due to it already existing.
   */
  public static class ItemAlreadyExistsException extends ItemStoreException {

    /**
     * ItemStore throws this from createItem when the node exists, with no cause attached.
     */
    public ItemAlreadyExistsException() {
      super();
    }

    public ItemAlreadyExistsException(String message) {
      super(message);
    }

    public ItemAlreadyExistsException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
