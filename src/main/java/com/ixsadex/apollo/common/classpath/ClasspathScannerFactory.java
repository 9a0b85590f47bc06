package com.ixsadex.apollo.common.classpath;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;

/**
 * Scanners over the packages named by the configuration property "fusion.classpath.scan.packages"
 * (comma-separated; "com.ixsadex" by default). Scan results are cached per class loader and
 * annotation set, since scanning is slow.
 */
public class ClasspathScannerFactory {
  public static final String PACKAGES_PROPERTY = "fusion.classpath.scan.packages";
  public static final String DEFAULT_PACKAGES = "com.ixsadex";

  private ClasspathScannerFactory() {
  }

  public static ClasspathScanner getClasspathScanner(Configuration configuration, ClassLoader classLoader) {
    String packages = configuration == null ? DEFAULT_PACKAGES : configuration.getString(PACKAGES_PROPERTY, DEFAULT_PACKAGES);
    List<String> basePackages = Arrays.stream(packages.split(","))
        .map(String::trim)
        .filter(p -> !p.isEmpty())
        .collect(Collectors.toList());
    return new PackageScanner(basePackages, classLoader);
  }

  private static class PackageScanner implements ClasspathScanner {
    private final List<String> basePackages;
    private final ClassLoader classLoader;
    private final ConcurrentHashMap<Set<Class<? extends Annotation>>, Set<Class<?>>> cache = new ConcurrentHashMap<>();

    PackageScanner(List<String> basePackages, ClassLoader classLoader) {
      this.basePackages = basePackages;
      this.classLoader = classLoader == null ? Thread.currentThread().getContextClassLoader() : classLoader;
    }

    @Override
    public Set<Class<?>> getClassesWithAnnotation(Collection<Class<? extends Annotation>> annotations) {
      Set<Class<? extends Annotation>> key = new LinkedHashSet<>(annotations);
      return cache.computeIfAbsent(key, k -> new LinkedHashSet<>(
          new com.netflix.governator.lifecycle.ClasspathScanner(basePackages, k, classLoader).getClasses()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<Class<? extends T>> getImplementingClassesWithAnnotation(Class<T> iface, Collection<Class<? extends Annotation>> annotations) {
      Set<Class<? extends T>> result = new LinkedHashSet<>();
      for (Class<?> clazz : getClassesWithAnnotation(annotations)) {
        if (iface.isAssignableFrom(clazz)) {
          result.add((Class<? extends T>) clazz);
        }
      }
      return result;
    }
  }
}
