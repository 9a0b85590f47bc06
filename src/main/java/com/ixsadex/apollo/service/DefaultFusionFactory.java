/*
 * Builds the Governator injector and its lifecycle manager for a process. createSystem copies the
 * module list, resolves the base packages and hands both to getLifecyleInjectorBuilder. That
 * builder adds a bootstrap module with the Archaius configuration provider and WhenReadyModule,
 * and it either scans the base packages for the auto-bind annotations or turns auto-binding off
 * when there are none. Subclasses override these protected hooks to change the annotations or the
 * builder. If injector creation fails, the lifecycle is started and closed, so objects already
 * built run their @PreDestroy methods.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.guice.LifecycleInjectorBuilder;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a Governator injector over the given configuration and modules. Governator reads
 * {@code @Configuration} fields from the configuration, and classes under the base packages
 * (configuration key "com.ixsadex.base.packages", default "com.ixsadex") that carry one of
 * {@link #getGovernatorAnnotationsToScan()} are bound automatically.
 */
public class DefaultFusionFactory implements FusionFactory {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultFusionFactory.class);

  public static final String BASE_PACKAGES_KEY = "com.ixsadex.base.packages";
  public static final String DEFAULT_BASE_PACKAGE = "com.ixsadex";

  public DefaultFusionFactory() {
  }

  /**
   * The annotations Governator scans the base packages for.
   */
  protected Set<Class<? extends Annotation>> getGovernatorAnnotationsToScan() {
    // Only @AutoBindSingleton by default. A subclass that returns an empty set disables
    // auto-binding in getLifecyleInjectorBuilder.
    return ImmutableSet.<Class<? extends Annotation>>of(AutoBindSingleton.class);
  }

  protected List<String> getBasePackages(AbstractConfiguration configuration) {
    List<String> packages = new ArrayList<>();
    for (Object p : configuration.getList(BASE_PACKAGES_KEY, new ArrayList<>())) {
      // Null and blank entries are skipped, and every entry is trimmed. For example, entries "
      // com.a ", "" and "com.b" give [com.a, com.b], and a list with only blank entries falls back
      // to the default package.
      if (p != null && !p.toString().trim().isEmpty()) {
        packages.add(p.toString().trim());
      }
    }
    if (packages.isEmpty()) {
      packages.add(DEFAULT_BASE_PACKAGE);
    }
    return packages;
  }

  /**
   * A scanner over the base packages, for modules and listeners that look up classes themselves.
   */
  protected ClasspathScanner createClasspathScanner(final List<String> basePackages, final ClassLoader classLoader) {
    return new ClasspathScanner() {
      @Override
      public Set<Class<?>> getClassesWithAnnotation(Collection<Class<? extends Annotation>> annotations) {
        Set<Class<?>> result = new LinkedHashSet<>();
        // Each call runs a fresh scan with Governator's scanner, and nothing is cached here. A
        // class carrying several of the annotations is added once because of the break, and the
        // LinkedHashSet keeps the scanner's order.
        for (Class<?> clazz : new com.netflix.governator.lifecycle.ClasspathScanner(basePackages, annotations, classLoader).getClasses()) {
          for (Class<? extends Annotation> annotation : annotations) {
            if (clazz.isAnnotationPresent(annotation)) {
              result.add(clazz);
              break;
            }
          }
        }
        return result;
      }

      @Override
      @SuppressWarnings("unchecked")
      public <T> Set<Class<? extends T>> getImplementingClassesWithAnnotation(Class<T> iface, Collection<Class<? extends Annotation>> annotations) {
        Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (Class<?> clazz : getClassesWithAnnotation(annotations)) {
          // Keeping only classes assignable to iface is what makes the unchecked cast below hold.
          if (iface.isAssignableFrom(clazz)) {
            result.add((Class<? extends T>) clazz);
          }
        }
        return result;
      }
    };
  }

  protected BootstrapModule getBootstrapModule(final AbstractConfiguration configuration) {
    final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder()
        .withConfigurationManager(configuration)
        .build();
    return new BootstrapModule() {
      @Override
      public void configure(BootstrapBinder binder) {
        // Governator fills @Configuration fields from the same configuration the caller passed to
        // createSystem.
        binder.bindConfigurationProvider().toInstance(provider);
        // The event bus and dependency manager that run @WhenReady methods.
        binder.install(new WhenReadyModule());
      }
    };
  }

  protected LifecycleInjectorBuilder getLifecyleInjectorBuilder(AbstractConfiguration configuration, List<Module> modules,
                                                                ClassLoader classLoader, ClasspathScanner scanner) {
    LifecycleInjectorBuilder builder = LifecycleInjector.builder()
        .withBootstrapModule(getBootstrapModule(configuration))
        .withModules(modules);
    Set<Class<? extends Annotation>> annotations = getGovernatorAnnotationsToScan();
    // An empty annotation set switches auto-binding off entirely instead of scanning for nothing.
    if (annotations.isEmpty()) {
      builder = builder.ignoringAllAutoBindClasses();
    } else {
      builder = builder.usingClasspathScanner(
          new com.netflix.governator.lifecycle.ClasspathScanner(getBasePackages(configuration), annotations, classLoader));
    }
    return builder;
  }

  @Override
  public FusionSystem createSystem(AbstractConfiguration configuration, List<Module> additionalModules) {
    // The thread's context class loader is used for scanning, and this class's own loader is the
    // fallback when the thread has none.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = DefaultFusionFactory.class.getClassLoader();
    }
    // Copied, so subclasses may add modules even when the caller's list is fixed-size.
    List<Module> modules = new ArrayList<>(additionalModules);
    List<String> basePackages = getBasePackages(configuration);
    LOG.info("Creating the injector with {} modules, scanning {}", modules.size(), basePackages);
    LifecycleInjector lifecycleInjector =
        getLifecyleInjectorBuilder(configuration, modules, classLoader, createClasspathScanner(basePackages, classLoader)).build();
    Injector injector;
    try {
      injector = lifecycleInjector.createInjector();
    } catch (RuntimeException e) {
      // What was built before the failure lets go of what it holds (its services in the registry,
      // its ZooKeeper session): the lifecycle runs @PreDestroy methods only once started.
      try {
        // The lifecycle runs @PreDestroy only after it has been started, so it is started just to
        // be closed. A failure while doing so is attached to the original exception as suppressed,
        // and the original exception is the one rethrown.
        lifecycleInjector.getLifecycleManager().start();
        lifecycleInjector.getLifecycleManager().close();
      } catch (Exception closing) {
        e.addSuppressed(closing);
      }
      throw e;
    }
    // The lifecycle manager is returned unstarted. Callers such as ApolloGuiceContextListener and
    // BaseMain call start on it themselves.
    return new FusionSystem(injector, lifecycleInjector.getLifecycleManager());
  }
}
