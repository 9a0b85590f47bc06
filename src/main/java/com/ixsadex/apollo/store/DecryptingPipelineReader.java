/*
 * Reads an index or query pipeline definition from bytes and decrypts each of its stage
 * configurations. The whole pipeline is parsed once. Each stage goes through a shared
 * DecryptingJacksonItemReader for StageConfig, and the pipeline's own factory builds a new
 * definition from the decrypted stages. The id, properties and additional properties are carried
 * over as parsed, without decryption.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.security.crypto.StringDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DecryptingPipelineReader<T extends PipelineDefinition<T>> implements ItemReader<T> {
    private final ObjectMapper mapper;
    /**
     * Built on the same mapper as the pipeline; only its decryptProperties is used, never its
     * read.
     */
    private final DecryptingJacksonItemReader<StageConfig> stageReader;
    private final Class<T> clazz;

    public DecryptingPipelineReader(ObjectMapper mapper, StringDecryptor decryptor, Class<T> clazz) {
        this.mapper = mapper;
        this.stageReader = new DecryptingJacksonItemReader<>(mapper, StageConfig.class, decryptor);
        this.clazz = clazz;
    }

    public static ItemReader<IndexPipelineDefinition> newDecryptingIndexPipelineReader(ObjectMapper mapper, StringDecryptor decryptor) {
        return new DecryptingPipelineReader<>(mapper, decryptor, IndexPipelineDefinition.class);
    }

    public static ItemReader<QueryPipelineDefinition> newDecryptingQueryPipelineReader(ObjectMapper mapper, StringDecryptor decryptor) {
        return new DecryptingPipelineReader<>(mapper, decryptor, QueryPipelineDefinition.class);
    }

    @Override
    public T read(byte[] bytes) throws IOException {
        T obj = mapper.readValue(bytes, clazz);
        // Stage order is kept, so parsed stages A, B become decrypted A', B' in the same
        // positions.
        List<StageConfig> decryptedStages = new ArrayList<>();
        for (StageConfig stage : obj.getStageConfigurations()) {
            decryptedStages.add(stageReader.decryptProperties(stage));
        }
        // Only the stage configurations have been decrypted; the top-level properties go into the
        // new definition unchanged.
        return obj.getFactory().newPipelineDefinition(obj.getId(), decryptedStages, obj.getProperties(), obj.getAdditionalProperties());
    }
}
