/*
 * Guice module that wires up parsing. It binds a no-op archiving component as a singleton, the
 * default parser factory, one ObjectMapper, a provider for the Tika process pool, and a
 * string-keyed map of Parser implementations. The parser map is filled during configure by
 * scanning the classpath, through the context class loader, for Parser classes carrying
 * ParserDiscoveryAnnotation. Each class found is bound under the type string of its annotation.
 * Subclasses can add their own bindings before calling super.configure.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.NoopArchivingComponentImpl;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.impl.tika.TikaProcessPoolProvider;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.netflix.config.ConfigurationManager;

import java.util.Collections;
import java.util.Set;

import javax.inject.Singleton;

import org.apache.tika.client.TikaProcessPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  PluginParsingModule extends AbstractModule {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void configure() {
        bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class).in(Singleton.class);

        bind(ParserFactory.class).to(DefaultParserFactory.class);

        // One instance is bound for the whole injector, so every class that injects an
        // ObjectMapper, such as the component provider and the config factory, shares its
        // settings.
        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());

        // The scan runs while the injector is being built, so the classes visible to the context
        // class loader at that moment decide which parsers exist.
        final ClasspathScanner scanner = ClasspathScannerFactory.getClasspathScanner(
                ConfigurationManager.getConfigInstance(), Thread.currentThread().getContextClassLoader());
        //Scan component implementations
        @SuppressWarnings("unchecked")
        Set<Class<? extends Parser>> foundClasses = scanner.getImplementingClassesWithAnnotation(
                Parser.class, Collections.singletonList(ParserDiscoveryAnnotation.class));

        logger.info("Found {} parser implementations", foundClasses.size());

        MapBinder<String, Parser> parserMapBinder = MapBinder.newMapBinder(binder(), String.class, Parser.class);
        for (Class<? extends Parser> clazz : foundClasses) {
            ParserDiscoveryAnnotation discoveryAnnotation = clazz.getAnnotation(ParserDiscoveryAnnotation.class);
            logger.info("...binding parser of type '" + discoveryAnnotation.type() + "' to class " + clazz.getName());
            // The map key is the annotation type: a class annotated with type "csv" becomes the
            // map entry "csv". Two classes with the same type make Guice reject the duplicate key
            // when the injector is created.
            parserMapBinder.addBinding(discoveryAnnotation.type()).to(clazz);
        }

        bind(TikaProcessPool.class).toProvider(TikaProcessPoolProvider.class);
    }

}
