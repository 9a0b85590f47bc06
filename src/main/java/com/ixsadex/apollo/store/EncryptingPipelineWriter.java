/*
 * Serializes an index or query pipeline definition with each stage configuration encrypted, and
 * mirrors DecryptingPipelineReader. Stages pass one by one through an EncryptingJacksonItemWriter
 * for StageConfig. A new definition is built through the item's factory from those stages plus the
 * unchanged id and properties, and that definition is what gets serialized, so the item passed in
 * keeps its original stages.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EncryptingPipelineWriter<T extends PipelineDefinition<T>> implements ItemWriter<T> {
    private final ObjectMapper mapper;
    private final EncryptingJacksonItemWriter<StageConfig> stageWriter;
    private final Class<T> clazz;

    public EncryptingPipelineWriter(ObjectMapper mapper, StringEncryptor encryptor, Class<T> clazz) {
        this.mapper = mapper;
        this.stageWriter = new EncryptingJacksonItemWriter<>(mapper, StageConfig.class, encryptor);
        this.clazz = clazz;
    }

    public static ItemWriter<IndexPipelineDefinition> newEncryptingIndexPipelineWriter(ObjectMapper mapper, StringEncryptor encryptor) {
        return new EncryptingPipelineWriter<>(mapper, encryptor, IndexPipelineDefinition.class);
    }

    public static ItemWriter<QueryPipelineDefinition> newEncryptingQueryPipelineWriter(ObjectMapper mapper, StringEncryptor encryptor) {
        return new EncryptingPipelineWriter<>(mapper, encryptor, QueryPipelineDefinition.class);
    }

    @Override
    public byte[] write(T item) throws IOException {
        // Encrypted stages keep the input order, so stages A, B are written as A', B'.
        List<StageConfig> encryptedStages = new ArrayList<>();
        for (StageConfig stageConfig : item.getStageConfigurations()) {
            encryptedStages.add(stageWriter.encryptProperties(stageConfig));
        }
        // Only stages are encrypted; the id, properties and additional properties are written as
        // given.
        T encryptedPipeline = item.getFactory().newPipelineDefinition(item.getId(), encryptedStages, item.getProperties(), item.getAdditionalProperties());
        return mapper.writeValueAsBytes(encryptedPipeline);
    }
}
