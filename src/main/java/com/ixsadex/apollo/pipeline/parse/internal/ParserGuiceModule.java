/*
 * Guice module for parsing. It binds the parser config store as a singleton and ParserFactory to
 * DefaultParserFactory. It then scans the classpath for Parser implementations that carry
 * ParserDiscoveryAnnotation and adds each one to a map binding keyed by the annotation's type.
 * That map is the one injected into DefaultParserFactory. It also supplies the Tika process pool
 * through its provider.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.impl.tika.TikaProcessPoolProvider;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

import org.apache.tika.client.TikaProcessPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class ParserGuiceModule extends AbstractModule {
    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    @Override
    protected void configure() {
        //configs
        bind(new TypeLiteral<ItemReadWriteStore<ParserConfig>>() {}).to(ParsingConfigStore.class).in(Singleton.class);
        bind(ParserFactory.class).to(DefaultParserFactory.class);

        // The scanner is built from the application configuration and the thread's context class
        // loader, so only parser classes visible to that loader are found.
        ClasspathScanner scanner = ClasspathScannerFactory.getClasspathScanner(
                ConfigurationManager.getConfigInstance(), Thread.currentThread().getContextClassLoader());
        Set<Class<? extends Parser>> foundClasses = scanner.getImplementingClassesWithAnnotation(
                Parser.class, Collections.singletonList(ParserDiscoveryAnnotation.class));
        LOG.info("Found {} parser implementations", foundClasses.size());
        // Guice's MapBinder rejects two classes that declare the same type key when the injector
        // is created, because duplicates are not permitted here.
        MapBinder<String, Parser> parserMapBinder = MapBinder.newMapBinder(binder(), String.class, Parser.class);
        for (Class<? extends Parser> clazz : foundClasses) {
            ParserDiscoveryAnnotation discoveryAnnotation = clazz.getAnnotation(ParserDiscoveryAnnotation.class);
            LOG.info("...binding parser of type '" + discoveryAnnotation.type() + "' to class " + clazz.getName());
            // Binding to the class lets Guice construct the parser and inject its dependencies
            // when the factory asks the map's provider for it.
            parserMapBinder.addBinding(discoveryAnnotation.type()).to(clazz);
        }

        bind(TikaProcessPool.class).toProvider(TikaProcessPoolProvider.class);
    }

}
