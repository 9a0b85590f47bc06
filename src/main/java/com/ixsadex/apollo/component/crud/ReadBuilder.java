/*
 * Composes a read with steps that check or decorate the entity read. The steps list is copied at
 * build, and each step receives the previous step's result.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.store.ItemReadStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles a {@link ReadFunction}: the read, then the steps that check or decorate the entity
 * read (context filtering, response headers), in order.
 */
public class ReadBuilder<E> {

  private final ReadFunction<E> function;
  /**
   * Read steps reuse the PostUpdate type, so a step written for updates, such as the ETag header
   * step, can also decorate reads.
   */
  private final List<UpdateFunction.PostUpdate<? super E>> steps = new ArrayList<>();

  private ReadBuilder(ReadFunction<E> function) {
    this.function = function;
  }

  public static <E> ReadBuilder<E> newBuilder(ReadFunction<E> function) {
    return new ReadBuilder<>(function);
  }

  public ReadBuilder<E> addLast(UpdateFunction.PostUpdate<? super E> step) {
    steps.add(step);
    return this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public ReadFunction<E> build() {
    final List<UpdateFunction.PostUpdate<? super E>> post = new ArrayList<>(steps);
    return resource -> {
      ItemReadStore.ItemAndVersion<E> current = function.apply(resource);
      // A missing entity skips every step. A step may still return absent itself, and the next
      // step then receives that absent result.
      if (!current.isPresent()) {
        return current;
      }
      // The raw type lets a step declared for a supertype of E be applied to ItemAndVersion<E>.
      for (UpdateFunction.PostUpdate step : post) {
        current = step.apply(current);
      }
      return current;
    };
  }
}
