/*
 * Binds the experiment store to a provider for the "/experiments" path. It also scans the
 * classpath for classes annotated with @JsonTypeName and binds a map from metric type name to
 * concrete ExperimentMetric class. The scanner is built from the configuration that
 * getConfiguration returns, so a subclass can change what gets scanned by overriding it.
 * ExperimentManager is bound as an eager singleton, so Guice creates it when the injector is built
 * rather than on first injection.
 */
package com.ixsadex.apollo.experiment;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetric;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice wiring module for experiments
 *
 */
@AutoBindSingleton
public class ExperimentGuiceModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(ExperimentGuiceModule.class);

    @Override
    public void configure() {
        // Experiment store
        bind(new TypeLiteral<ItemReadWriteStore<Experiment>>() {
        })
                .toProvider(new ItemReadWriteStoreProvider<>(Experiment.class, "/experiments"));

        // The thread's context class loader is used so that the scan sees the classes visible to
        // the code running this module.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        ClasspathScanner scanner = ClasspathScannerFactory.getClasspathScanner(getConfiguration(), classLoader);

        // Find the classes annotated with @JsonTypeName
        Set<Class<?>> foundClasses =
                scanner.getClassesWithAnnotation(Collections.singletonList(JsonTypeName.class));

        // Keep the concrete metric implementations, keyed by their type name
        Map<String,Class<? extends ExperimentMetric>> metricClasses = new HashMap<>();
        for (Class<?> clazz : foundClasses) {
            // Annotated classes that are not metrics are skipped, and so are abstract metrics, so
            // the map holds only ExperimentMetric classes that can be instantiated.
            if (ExperimentMetric.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                // The key comes from ExperimentMetric.getType. If two classes yield the same type,
                // the one iterated later replaces the earlier one. The raw cast is needed because
                // isAssignableFrom does not narrow the generic type.
                metricClasses.put(ExperimentMetric.getType(clazz), (Class) clazz);
            }
        }

        // The single map instance is shared by every injection point that asks for this exact
        // generic type.
        bind(new TypeLiteral<Map<String,Class<? extends ExperimentMetric>>>() {}).toInstance(metricClasses);
        log.debug("Bound map to " + metricClasses);

        bind(ExperimentManager.class).asEagerSingleton();
    }

    /**
     * Overridable hook that supplies the configuration for the classpath scanner; by default it is
     * the global Archaius configuration.
     */
    protected Configuration getConfiguration() {
        return ConfigurationManager.getConfigInstance();
    }
}
