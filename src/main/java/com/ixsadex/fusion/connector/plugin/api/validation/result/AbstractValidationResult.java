package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * This class represents the result of some validation. Each error found on
 * validation is stored as a generic type (T).
 *
 * @param <T> the type of the validation errors
 */
@SuppressWarnings("WeakerAccess")
public class AbstractValidationResult<T> implements ValidationResult<T> {
  private final Set<T> validationErrors;

  public AbstractValidationResult(final Builder builder) {
    // The builder's set is kept, not copied. getErrors returns only a read-only view of it.
    validationErrors = builder.errors;
  }

  @Override
  public Set<T> getErrors() {
    return Collections.unmodifiableSet(validationErrors);
  }

  public static class Builder<B extends Builder, T> {
    /**
     * A set, so adding the same error twice leaves one entry.
     */
    protected Set<T> errors = Sets.newHashSet();

    public B withErrors(final Set<T> errors) {
      this.errors.addAll(errors);
      return (B) this;
    }

    /**
     * Duplicates among the given errors collapse into one entry.
     */
    public B withErrors(final T... error) {
      return this.withErrors(Sets.newHashSet(error));
    }

    public AbstractValidationResult build() {
      return new AbstractValidationResult(this);
    }

    public static Builder builder() {
      return new Builder();
    }
  }
}
