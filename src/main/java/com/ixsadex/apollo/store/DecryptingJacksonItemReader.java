/*
 * Parses stored bytes into the configured class with Jackson and then decrypts its properties.
 * read parses the bytes, and decryptProperties makes a Jackson copy of the object and runs a
 * SchemaProcessor with a decrypting visitor over that copy, which it returns.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;

import java.io.IOException;

public class DecryptingJacksonItemReader<T> implements ItemReader<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;
    private final StringDecryptor decryptor;

    public DecryptingJacksonItemReader(ObjectMapper mapper, Class<T> clazz, StringDecryptor decryptor) {
        this.mapper = mapper;
        this.clazz = clazz;
        this.decryptor = decryptor;
    }

    public static <T> ItemReader<T> newDecryptingJacksonReader(ObjectMapper mapper, Class<T> clazz, StringDecryptor decryptor) {
        return new DecryptingJacksonItemReader<>(mapper, clazz, decryptor);
    }

    @Override
    public T read(byte[] bytes) throws IOException {
        // Malformed bytes make readValue throw IOException, and no decryption is attempted.
        T obj = mapper.readValue(bytes, clazz);
        return decryptProperties(obj);
    }

    /**
     * Protected, so DecryptingPipelineReader in the same package can decrypt stage configurations
     * that it has already parsed, without going back through bytes.
     */
    protected T decryptProperties(T obj) throws IOException {
        // Decrypt a copy so the passed-in object stays untouched.
        T copy = mapper.convertValue(obj, clazz);
        SchemaProcessor proc = new SchemaProcessor(new CryptoSchemaVisitors.DecryptingVisitor(decryptor));
        proc.process(copy);
        return copy;
    }
}
