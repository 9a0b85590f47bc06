/*
 * Provides two SchemaProcessor visitors that rewrite string properties flagged as encrypted in
 * their schema: one encrypts the values and the other decrypts them. Both handle reflected object
 * properties and map entries. Each visitor computes a replacement through a private helper and
 * writes it back only when the helper returns non-null, so null values and properties whose type
 * is not an encrypted StringType are left untouched.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.util.Map;

import javax.annotation.Nullable;

public class CryptoSchemaVisitors {
    public static class EncryptingVisitor implements SchemaProcessor.Visitor {
        private final StringEncryptor encryptor;

        public EncryptingVisitor(StringEncryptor encryptor) {
            this.encryptor = encryptor;
        }

        @Override
        public void visitProperty(Object object, @Nullable Object value, AccessibleProperty property, AnyType type) {
            // maybeEncrypt returns null both for skipped types and for null input, so this check
            // keeps those properties unchanged.
            final Object result = maybeEncrypt(value, type);
            if (result != null) {
                ReflectionUtils.setValueForProperty(object, property, result);
            }
        }

        @Override
        public void visitMapProperty(Map<String, Object> map, String key, Object value, AnyType type) {
            final Object result = maybeEncrypt(value, type);
            if (result != null) {
                map.put(key, result);
            }
        }

        private Object maybeEncrypt(Object value, AnyType type) {
            if (type instanceof StringType && ((StringType) type).isEncrypted() && value != null) {
                try {
                    // The String cast sits inside the try, so a non-string value under an
                    // encrypted schema surfaces as the wrapped RuntimeException rather than a bare
                    // ClassCastException.
                    return encryptor.encrypt((String) value);
                } catch (Exception e) {
                    throw new RuntimeException("Problem encrypting property value", e);
                }
            }
            return null;
        }
    }

    public static class DecryptingVisitor implements SchemaProcessor.Visitor {
        private final StringDecryptor decryptor;

        public DecryptingVisitor(StringDecryptor decryptor) {
            this.decryptor = decryptor;
        }

        @Override
        public void visitProperty(Object object, @Nullable Object value, AccessibleProperty property, AnyType type) {
            // Passes the property name along so that a failed decryption names the property in its
            // error message.
            final Object result = maybeDecrypt(value, type, property.getName());
            if (result != null) {
                ReflectionUtils.setValueForProperty(object, property, result);
            }
        }

        @Override
        public void visitMapProperty(Map<String, Object> map, String key, Object value, AnyType type) {
            final Object result = maybeDecrypt(value, type, key);
            if (result != null) {
                map.put(key, result);
            }
        }

        private Object maybeDecrypt(Object value, AnyType type, String name) {
            if (type instanceof StringType && ((StringType) type).isEncrypted() && value != null) {
                try {
                    return decryptor.decrypt((String) value);
                } catch (Exception e) {
                    throw new RuntimeException("Problem decrypting property value for property name " + name, e);
                }
            }
            return null;
        }
    }
}
