package com.ixsadex.apollo.store;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Read side of a store.
 */
public interface ItemReadStore<T> {

  boolean hasItem(String id) throws ItemStoreException;

  ItemAndVersion<T> getItem(String id) throws ItemStoreException;

  ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException;

  List<T> getItems() throws ItemStoreException;

  List<String> listItems() throws ItemStoreException;

  /**
   * Maps an item and its version to a new item; used by {@link ItemAndVersion#map}.
   */
  @FunctionalInterface
  interface ItemMapper<T, R, E extends Throwable> {
    R apply(T item, int version) throws E;
  }

  /**
   * Holds an item and its version, if the item exists.
   *
   * @param <T>
   */
  class ItemAndVersion<T> {
    private final T item;
    private final boolean hasChildren;
    private final int version;
    /**
     * Returns an {@code ItemAndVersion} containing {@code item}; a null item (a lookup that found
     * nothing, as the blob resource passes it) gives an absent one.
     */
    public static <T> ItemAndVersion<T> of(T item, int version) {
      return new ItemAndVersion<>(item, false, version);
    }
    public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
      if (item == null) {
        throw new IllegalStateException("Item must be non-null");
      }
      return new ItemAndVersion<>(item, hasChildren, version);
    }
    public static <T> ItemAndVersion absent() {
      return new ItemAndVersion<>(null, false, 0);
    }
    ItemAndVersion(T item, boolean hasChildren, int version) {
      this.item = item;
      this.hasChildren = hasChildren;
      this.version = version;
    }
    /**
     * Throws on an absent value. Check isPresent() first, or use orNull() or or().
     */
    public T get() {
      if (this.item == null) {
        throw new IllegalStateException("Item is null");
      }
      return item;
    }
    /**
     * Also throws when absent, so the version stored by absent() is never returned.
     */
    public int version() {
      if (this.item == null) {
        throw new IllegalStateException("Item is null");
      }
      return version;
    }
    public boolean isPresent() {
      return this.item != null;
    }
    public boolean hasChildren() { return this.hasChildren; }
    @Nullable
    public T orNull() {
      if (this.item == null)
        return null;
      else
        return this.item;
    }

    /**
     * A null fallback is rejected even when an item is present.
     */
    public T or(T inst) {
      if (inst == null) {
        throw new IllegalStateException("Instance is null");
      }
      if (this.item == null)
        return inst;
      else
        return this.item;
    }

    /**
     * The item, or what the supplier gives when it is absent; the supplier may also throw.
     */
    public T or(java.util.function.Supplier<? extends T> supplier) {
      return this.item == null ? supplier.get() : this.item;
    }

    /**
     * Applies the function to a present item and keeps the version and hasChildren. An absent
     * value stays absent.
     */
    public <R, E extends Throwable> ItemAndVersion<R> map(ItemMapper<? super T, ? extends R, E> fn) throws E {
      if (this.item == null) {
        return ItemAndVersion.absent();
      }
      return new ItemAndVersion<>(fn.apply(item, version), hasChildren, version);
    }

    /**
     * Returns the item, or throws the given error when it is absent.
     */
    public <E extends Throwable> T orThrow(E error) throws E {
      if (this.item == null) {
        throw error;
      }
      return item;
    }

    public Optional<T> toOptional() {
      return Optional.fromNullable(this.item);
    }

    /**
     * hasChildren takes no part in equals, hashCode or toString. Two values differing only there
     * compare equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ItemAndVersion<T> that = (ItemAndVersion<T>) o;

      if (version != that.version) return false;
      if (!Objects.equals(item, that.item)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = Objects.hashCode(item);
      result = 31 * result + version;
      return result;
    }

    @Override
    public String toString() {
      return "ItemAndVersion{" +
              "item=" + item +
              ", version=" + version +
              '}';
    }
  }
}
