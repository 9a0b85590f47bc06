package com.ixsadex.apollo.common.jackson;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.netflix.config.ConfigurationManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the ObjectMapper used for Fusion objects. Polymorphic types (stage configs, triggers,
 * metrics, ...) are resolved through named subtypes: every concrete class annotated with
 * JsonTypeName under the scanned packages. The scan runs once, when the first mapper is created
 * or this factory is instantiated; more types can be added with register.
 */
@Singleton
public class ObjectMapperFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectMapperFactory.class);

  private static final List<NamedType> NAMED_TYPES = new CopyOnWriteArrayList<>();
  private static volatile boolean scanned = false;

  public ObjectMapperFactory() {
    ensureScanned();
  }

  /** A mapper that knows all named types. */
  public static ObjectMapper create() {
    ensureScanned();
    return create(NAMED_TYPES);
  }

  /** A mapper that knows only the given named types (e.g. types shipped to a remote JVM). */
  public static ObjectMapper create(Collection<NamedType> namedTypes) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    // Configs carry more than their Java types read (e.g. an analyzer schema's "tokenizer"
    // for LuceneAnalyzerSchemaConfig); unknown properties are skipped.
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    // Dates are written as ISO-8601 instants in UTC ("2020-01-31T10:15:30.120Z"), the form Solr
    // takes for its date fields (documents are built from mapped objects); that form and epoch
    // milliseconds are both read back.
    mapper.registerModule(new SimpleModule().addSerializer(Date.class, new StdSerializer<Date>(Date.class) {
      @Override
      public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(Instant.ofEpochMilli(value.getTime()).toString());
      }
    }));
    if (namedTypes != null && !namedTypes.isEmpty()) {
      mapper.registerSubtypes(namedTypes.toArray(new NamedType[0]));
    }
    return mapper;
  }

  public static List<NamedType> getNamedTypes() {
    ensureScanned();
    return Collections.unmodifiableList(new ArrayList<>(NAMED_TYPES));
  }

  public static void register(Class<?> type, String name) {
    NAMED_TYPES.add(new NamedType(type, name));
  }

  private static void ensureScanned() {
    if (scanned) {
      return;
    }
    synchronized (ObjectMapperFactory.class) {
      if (scanned) {
        return;
      }
      try {
        ClasspathScanner scanner = ClasspathScannerFactory.getClasspathScanner(
            ConfigurationManager.getConfigInstance(), ObjectMapperFactory.class.getClassLoader());
        Set<Class<?>> classes = scanner.getClassesWithAnnotation(Collections.singletonList(JsonTypeName.class));
        for (Class<?> clazz : classes) {
          if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
            NAMED_TYPES.add(new NamedType(clazz, clazz.getAnnotation(JsonTypeName.class).value()));
          }
        }
        LOG.debug("Registered {} named JSON types", NAMED_TYPES.size());
      } catch (RuntimeException | LinkageError e) {
        LOG.warn("Could not scan the classpath for named JSON types", e);
      }
      scanned = true;
    }
  }
}
