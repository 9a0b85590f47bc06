package com.ixsadex.apollo.service;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds every concrete class under the base packages that carries one of
 * {@link #getAnnotationsToScanFor()} and is a {@link #getBaseClass()} into a {@code Set} of that
 * base type, so plug-in implementations are found without being listed anywhere.
 */
public abstract class AutoLoadingModule implements Module {
  private static final Logger LOG = LoggerFactory.getLogger(AutoLoadingModule.class);

  /**
   * The classes found, per base packages, annotations and class loader: each system an injector
   * makes in this JVM scans the class path once (a scan of a classes folder holds a file open per
   * class until the collector closes it).
   */
  private static final Map<List<Object>, Set<Class<?>>> SCANNED = new ConcurrentHashMap<>();

  protected abstract Collection<Class<? extends Annotation>> getAnnotationsToScanFor();

  protected abstract TypeLiteral<?> getBaseClass();

  protected AbstractConfiguration getConfiguration() {
    return ConfigurationManager.getConfigInstance();
  }

  protected List<String> getBasePackages() {
    List<String> packages = new ArrayList<>();
    for (Object p : getConfiguration().getList(DefaultFusionFactory.BASE_PACKAGES_KEY, new ArrayList<>())) {
      packages.add(p.toString().trim());
    }
    if (packages.isEmpty()) {
      packages.add(DefaultFusionFactory.DEFAULT_BASE_PACKAGE);
    }
    return packages;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void configure(Binder binder) {
    TypeLiteral<Object> baseType = (TypeLiteral<Object>) getBaseClass();
    Multibinder<Object> multibinder = Multibinder.newSetBinder(binder, baseType);
    Collection<Class<? extends Annotation>> annotations = getAnnotationsToScanFor();
    ClassLoader classLoader = getClass().getClassLoader();
    List<String> basePackages = getBasePackages();
    Set<Class<?>> classes = SCANNED.computeIfAbsent(Arrays.asList(basePackages, new ArrayList<>(annotations), classLoader),
        key -> new ClasspathScanner(basePackages, annotations, classLoader).getClasses());
    for (Class<?> clazz : classes) {
      if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) || !baseType.getRawType().isAssignableFrom(clazz)) {
        continue;
      }
      boolean annotated = false;
      for (Class<? extends Annotation> annotation : annotations) {
        annotated |= clazz.isAnnotationPresent(annotation);
      }
      if (annotated) {
        LOG.debug("Binding {} as {}", clazz.getName(), baseType);
        multibinder.addBinding().to((Class<Object>) clazz);
      }
    }
  }
}
