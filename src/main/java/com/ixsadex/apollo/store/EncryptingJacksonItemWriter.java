/*
 * Serializes an object to bytes after encrypting its properties. write calls encryptProperties,
 * which clones the item through a Jackson round trip and runs a SchemaProcessor with an encrypting
 * visitor on the clone. The clone is then written as bytes, so the visitor never changes the
 * caller's object.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;

public class EncryptingJacksonItemWriter<T> implements ItemWriter<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;
    private final StringEncryptor encryptor;

    public EncryptingJacksonItemWriter(ObjectMapper mapper, Class<T> clazz, StringEncryptor encryptor) {
        this.mapper = mapper;
        this.clazz = clazz;
        this.encryptor = encryptor;
    }

    public static <T> ItemWriter<T> newEncryptingJacksonWriter(ObjectMapper mapper, Class<T> clazz, StringEncryptor encryptor) {
        return new EncryptingJacksonItemWriter<>(mapper, clazz, encryptor);
    }

    /**
     * A failure in the cloning pass or in the final serialization surfaces as IOException.
     */
    public byte[] write(T item) throws IOException {
        T encryptedItem = encryptProperties(item);
        return mapper.writeValueAsBytes(encryptedItem);
    }

    /**
     * Protected, so EncryptingPipelineWriter can encrypt stage configurations one by one and
     * serialize them as part of the whole pipeline.
     */
    protected T encryptProperties(T item) throws IOException {
        // Clone the item by going through a byte[] as intermediary value.
        T copy = mapper.readValue(mapper.writeValueAsBytes(item), clazz);
        SchemaProcessor proc = new SchemaProcessor(new CryptoSchemaVisitors.EncryptingVisitor(encryptor));
        proc.process(copy);
        return copy;
    }
}
