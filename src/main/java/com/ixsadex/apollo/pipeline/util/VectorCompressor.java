/*
 * Packs a double array into a Base64 string and back. The length is written as a 4-byte int and
 * each value as a 4-byte float; the bytes are then Snappy-compressed and Base64-encoded.
 * decompressVector undoes these steps in reverse order.
 */
package com.ixsadex.apollo.pipeline.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.xerial.snappy.Snappy;

/**
 * Helper functions for compressing a double[] into a base 64 string and back.
 */
public class VectorCompressor {

    public static String compressVector(double[] vector) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(vector.length);
            for (double v : vector) {
                // Narrowed to float, so values come back at float precision; [1.0, 2.5] takes 4 +
                // 2 × 4 = 12 bytes before compression.
                dos.writeFloat((float) v);
            }
            dos.close();
            return Base64.getEncoder().encodeToString(Snappy.compress(baos.toByteArray()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static double[] decompressVector(String base64EncodedVector) {
        try {
            // Input that is not valid Base64 throws IllegalArgumentException from the decoder;
            // Snappy errors or too few bytes surface as IOException and are rethrown unchecked.
            final byte[] decoded = Base64.getDecoder().decode(base64EncodedVector);
            final ByteArrayInputStream bis = new ByteArrayInputStream(Snappy.uncompress(decoded));
            final DataInputStream dis = new DataInputStream(bis);
            final int vectorDim = dis.readInt();
            double[] vector = new double[vectorDim];
            for (int i = 0; i < vector.length; i++) {
                vector[i] = dis.readFloat();
            }
            return vector;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
