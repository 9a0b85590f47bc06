/*
 * Copies the current values of fields marked with Governator's @Configuration annotation on each
 * Guice-injected object into one named member of the global Archaius aggregated configuration. A
 * type listener that matches all types registers an injection listener. After Guice injects an
 * instance, that listener walks every field of the instance's runtime class, including inherited
 * ones. For each annotated field it reads the value reflectively and stores it under the
 * annotation's key. Supplier fields contribute what they supply, and null values are skipped.
 */
package com.ixsadex.apollo.service;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;

import java.lang.reflect.Field;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationModule implements Module {
  private static final Logger log = LoggerFactory.getLogger(ConfigurationModule.class);

  @Override
  public void configure(Binder binder) {
    // The member is looked up once, when the module is configured. The cast throws
    // ClassCastException if ConfigurationManager's global instance is not an
    // AggregatedConfiguration.
    final Configuration config =
      ((AggregatedConfiguration) ConfigurationManager.getConfigInstance()).getConfiguration("hard-coded default");

    binder.bindListener(Matchers.any(), new TypeListener() {
      @Override
      public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        encounter.register(new InjectionListener<I>() {

          @Override
          public void afterInjection(I injectee) {
            // getClass() scans the runtime class rather than the type literal, and
            // getAllFieldsList also returns superclass fields, so annotated fields in parent
            // classes are copied too.
            for (Field field : FieldUtils.getAllFieldsList(injectee.getClass())) {
              if (field.isAnnotationPresent(com.netflix.governator.annotations.Configuration.class)) {
                handleConfigurationField(field, injectee);
              }
            }
          }

          private void handleConfigurationField(Field field, I injectee) {
            com.netflix.governator.annotations.Configuration annotation =
              field.getAnnotation(com.netflix.governator.annotations.Configuration.class);
            String key = annotation.value();

            // Try to get the field value
            try {
              boolean wasAccessible = field.isAccessible();
              // Access is forced so private fields can be read. The previous flag is restored
              // right after the read, before the value is used.
              field.setAccessible(true);
              Object value = field.get(injectee);

              // Make it back non-accessible if it wasn't already
              if (!wasAccessible)
                field.setAccessible(false);

              // For a Guava Supplier the supplied value is stored, not the supplier. For example,
              // a field holding Suppliers.ofInstance(5) with key "a.b" sets a.b to 5.
              if (value instanceof Supplier) {
                if (((Supplier) value).get() != null) {
                  config.setProperty(key, ((Supplier) value).get());
                }
              } else {
                // Null values are skipped, so an unset field never clears or overwrites a property
                // already present in the configuration.
                if (value != null) {
                  config.setProperty(key, value);
                }
              }
            } catch (IllegalAccessException e) {
              // Should not happen
              log.warn("Cannot access " + key + ". This is not fatal, but this configuration option won't show up " +
                "in the Configuration REST endpoint. Error was: ", e);
            }
          }
        });
      }
    });
  }
}
