/*
 * Checks an entity before it is updated and throws a ComponentError-bearing result when it fails.
 * apply builds a schema from the entity's runtime class and validates the entity against it. It
 * then merges in the result of an optional extra validator and throws if the merged result is not
 * valid; otherwise it passes the item through. The one-argument constructor leaves the extra
 * validator absent, so only the schema check runs.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResultUtility;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Optional;

public class SchemaValidatingUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {

  private final ObjectMapper objectMapper;
  private final Optional<AbstractCrudEntityValidator<E>> abstractCrudEntityValidatorOptional;

  @SuppressWarnings("WeakerAccess")
  public SchemaValidatingUpdateStrategy(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    this.abstractCrudEntityValidatorOptional = Optional.empty();
  }

  public SchemaValidatingUpdateStrategy(ObjectMapper objectMapper,
                                        Optional<AbstractCrudEntityValidator<E>> abstractCrudEntityValidatorOptional) {
    this.objectMapper = objectMapper;
    this.abstractCrudEntityValidatorOptional = abstractCrudEntityValidatorOptional;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
    // The lambda returns the entity it was given, so a passing check leaves the content of the
    // update untouched and only the throw below has an effect.
    return entityAndVersion.map((entity, version) -> {

      // Schema validation of the entity
      SchemaValidator validator = new SchemaValidator(objectMapper);
      // The runtime class is used rather than E, so a subclass instance is checked against the
      // schema of its own class.
      Class<?> clazz = entity.getClass();

      ObjectType schema = SchemaGenerator.processObject(clazz);
      ValidationResult result = validator.validate(entity, schema);

      // Any additional optional validation.
      if (abstractCrudEntityValidatorOptional.isPresent()) {
        AbstractCrudEntityValidator abstractCrudEntityValidator = abstractCrudEntityValidatorOptional.get();
        ValidationResult abstractCrudEntityValidationResult = abstractCrudEntityValidator.validate(entity);
        result = ValidationResultUtility.merge(result, abstractCrudEntityValidationResult);
      }

      // The throw comes only after both checks have run and been merged, so a single failure can
      // carry problems from the schema and from the extra validator together.
      result.throwIfNotValid();

      return entity;
    });
  }
}
