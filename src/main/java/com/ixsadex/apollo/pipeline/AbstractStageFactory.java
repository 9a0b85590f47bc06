/*
 * Builds a registry of stage types from a set of stage classes and then creates stage instances by
 * type name. For each class it reads the type name from its AutoDiscover annotation, finds its
 * config class from generic type information and asks the subclass for a Guice assisted-factory
 * provider. createStage looks the type up and calls that factory with the given params.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.reflect.TypeToken;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStageFactory<M> implements StageFactory<M> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractStageFactory.class);

    protected final Map<String, StageImpl<M>> stages = new HashMap<>();

    public AbstractStageFactory(Set<Class<?>> classes) {
        // Each class must implement Stage and carry @AutoDiscover, since getAnnotation returns
        // null otherwise. If two classes declare the same type, the later one in iteration order
        // replaces the earlier in the map.
        for (Class<?> cl : classes) {
            Class<? extends Stage> clazz = (Class<? extends Stage>) cl;
            String type = getType(clazz);
            Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider = buildGuiceAssistedFactoryProvider(clazz);
            stages.put(type, new StageImpl<M>(type, clazz, getConfigClass(clazz), guiceAssistedFactoryProvider));
        }
    }

    private String getType(Class<? extends Stage> clazz) {
        AutoDiscover autoDiscover = clazz.getAnnotation(AutoDiscover.class);
        return autoDiscover.type();
    }

    private Class<? extends StageConfig> getConfigClass(Class<? extends Stage> clazz) {
        // Guava determines configClass via reflection
        TypeToken<?> token = TypeToken.of(clazz);
        // Resolves Configurable's first type parameter as it is bound somewhere in the class's
        // supertypes; getRawType then drops any generic arguments of the result.
        TypeToken<?> resolved = token.resolveType(Configurable.class.getTypeParameters()[0]);
        return cast(resolved.getRawType());
    }

    static <T> Class<? extends T> cast(Class<?> type) {
        // An unchecked cast that lets the raw Class from TypeToken be returned with the bounded
        // type.
        return (Class<? extends T>) type;
    }

    protected abstract Provider<StageAssistFactory<M, Stage<M, StageConfig>>> buildGuiceAssistedFactoryProvider(Class<? extends Stage> clazz);

    @Override
    public Stage<M, StageConfig> createStage(String type, StageAssistFactoryParams params) {
        // The type must be one of getStageTypes, because an unknown type gives a null entry. The
        // factory is fetched from the provider on each call.
        Provider<StageAssistFactory<M, Stage<M, StageConfig>>> factoryProvider = stages.get(type).guiceAssistedFactoryProvider;
        return factoryProvider.get().create(params);
    }

    @Override
    public Set<String> getStageTypes() {
        // Returns the map's live key view, not a copy.
        return stages.keySet();
    }

    @Override
    public Class<? extends StageConfig> getConfigClass(String type) {
        return stages.get(type).configClass;
    }

    public static class StageImpl<M> {
        public final String type;
        public final Class<? extends Stage> clazz;
        public final Class<? extends StageConfig> configClass;
        public final Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider;

        public StageImpl(
                String type,
                Class<? extends Stage> clazz,
                Class<? extends StageConfig> configClass,
                Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider) {
            this.type = type;
            this.clazz = clazz;
            this.configClass = configClass;
            this.guiceAssistedFactoryProvider = guiceAssistedFactoryProvider;
        }
    }
}
