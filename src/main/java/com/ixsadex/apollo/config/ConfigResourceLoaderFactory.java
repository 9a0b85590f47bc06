/*
 * Builds suppliers that read a JSON array of config objects from a classpath resource and return
 * them keyed by their "id" field, each converted to a given type. The factory shares one
 * ObjectMapper, and one SchemaValidator built from it, across every loader it creates. Each call
 * to get reads the resource again. A missing resource or a parse failure gives an empty map, while
 * a validation failure is only logged.
 */
package com.ixsadex.apollo.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigResourceLoaderFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigResourceLoaderFactory.class);

  private final ObjectMapper objectMapper;
  private final SchemaValidator schemaValidator;

  @Inject
  public ConfigResourceLoaderFactory(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    this.schemaValidator = new SchemaValidator(objectMapper);
  }

  public <T> ConfigResourceLoader<T> loadConfigsFromResource(String resourceName, Class<T> clazz, ClassLoader classLoader) {
    return new ConfigResourceLoader<>(objectMapper, schemaValidator, resourceName, clazz, classLoader);
  }

  @SuppressWarnings("WeakerAccess")
  public static class ConfigResourceLoader<T> implements Supplier<Map<String, T>> {

    private final ObjectMapper objectMapper;
    private final SchemaValidator schemaValidator;
    private final String resourceName;
    private final Class<T> clazz;
    private ClassLoader classLoader;

    ConfigResourceLoader(ObjectMapper objectMapper, SchemaValidator schemaValidator, String resourceName, Class<T> clazz, ClassLoader classLoader) {
      this.objectMapper = objectMapper;
      this.schemaValidator = schemaValidator;
      this.resourceName = resourceName;
      this.clazz = clazz;
      // A null class loader falls back to the current thread's context loader as it is at
      // construction time, not at each later get.
      this.classLoader = (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;
    }

    @Override
    public Map<String, T> get() {
      // A resource that cannot be found yields null here, which leads to the empty map at the end.
      InputStream inputStream = classLoader.getResourceAsStream(resourceName);

      if(inputStream != null) {
        try {
          List<Map<String, Object>> genericConfigs = objectMapper.readValue(inputStream, new TypeReference<List<Map<String, Object>>>(){});

          // Null array entries are dropped, and each remaining object's id is cast to String. Two
          // objects with the same id make toMap throw IllegalStateException, which is not an
          // IOException and so escapes get.
          Map<String, Map<String, Object>> genericConfigMap = genericConfigs.stream().filter(Objects::nonNull).collect(Collectors.toMap(config -> (String) config.get("id"), Function.identity()));

          return genericConfigMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
            // Conversion to the target type sits outside the inner try, so a conversion failure is
            // not caught by it.
            T typedConfig = objectMapper.convertValue(entry.getValue(), clazz);

            try {
              schemaValidator.validate(typedConfig);

            } catch (Exception e) {
              // Validation problems are only logged, and the converted config is returned in the
              // map either way.
              LOG.warn("Could not validate config " + entry.getKey() + ", skipping.", e);
            }

            return typedConfig;
          }));
        } catch (IOException e) {

          LOG.warn("Could not load default parsing configs from " + resourceName, e);
          return Collections.emptyMap();
        }
      }

      return Collections.emptyMap();
    }
  }
}
