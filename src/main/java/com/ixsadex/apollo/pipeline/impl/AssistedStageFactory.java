/*
 * Builds pipeline stages by looking up the assist factory registered for a stage type name and
 * delegating creation to it. Subclasses supply the type-to-factory map once through the
 * constructor.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AssistedStageFactory<M> implements StageFactory<M> {

    /**
     * Holds its own copy of the constructor's map, so later changes to the caller's map are not
     * seen. ConcurrentHashMap rejects null keys and values.
     */
    private final Map<String, StageAssistFactory<M, ? extends Stage<M, ? extends StageConfig>>> factoryMap = new ConcurrentHashMap<>();

    protected AssistedStageFactory(Map<String, StageAssistFactory<M, ? extends Stage<M, ? extends StageConfig>>> factoryMap) {
        this.factoryMap.putAll(factoryMap);
    }

    @Override
    public Stage<M, ? extends StageConfig> createStage(String type, StageAssistFactoryParams params) {
        // If the type is not registered, get returns null and this call throws
        // NullPointerException.
        return factoryMap.get(type).create(params);
    }

    @Override
    public Set<String> getStageTypes() {
        return factoryMap.keySet();
    }
}
