package com.ixsadex.apollo.resources.validators;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

/**
 * Checks of an entity that its JSON schema cannot express; run by the CRUD resources before an
 * entity is stored.
 */
public interface AbstractCrudEntityValidator<E> {

  ValidationResult validate(E entity);
}
