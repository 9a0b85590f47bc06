/*
 * Picks one node per string key by weighted rendezvous hashing. Each node's id plus the key is
 * hashed with a seeded 32-bit Murmur3, the hash becomes a fraction in [0, 1), and the node with
 * the largest weighted score wins. The same key therefore maps to the same node while the node set
 * stays the same.
 */
package com.ixsadex.apollo.experiment;

import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a straight forward weighted rendezvous hash.
 */
public class WeightedRendezvousHash {
  private static final Logger log = LoggerFactory.getLogger(WeightedRendezvousHash.class);

  private static final HashFunction hashFunction = Hashing.murmur3_32(42);

  static final double DOUBLE_NORM = 1.0d / ((double) (1L << 53));
  static final float FLOAT_NORM = 1.0f / ((float) (1 << 24));

  public WeightedRendezvousHash() {
  }

  /**
   * Returns null for an empty iterator. On equal scores the earlier node is kept because the
   * comparison is strict.
   */
  public Node getNode(final Iterator<Node> nodes, final String key) {
    double highestScore = -1;
    Node highestScoreNode = null;

    while (nodes.hasNext()) {
      final Node node = nodes.next();
      final double score = scoreForNode(node, key);
      if (score > highestScore) {
        highestScore = score;
        highestScoreNode = node;
      }
    }

    return highestScoreNode;
  }

  private double scoreForNode(final Node node, final String key) {
    int hash = hashFunction.hashString(node.getId() + key, Charsets.UTF_8).asInt();

    double hashFloat = intToFloat(hash);
    // A fraction of 0.5 gives -ln 0.5 ≈ 0.693 and a score of about 1.443, so weight 2 scores about
    // 2.885. A fraction of 0 makes the log infinite and the score 0.
    double score = 1.0d / -Math.log(hashFloat);
    return node.getWeight() * score;
  }

  // Maps the upper 53 bits of the value to a double in [0, 1).
  static double longToDouble(long x) {
    return (x >>> 11) * DOUBLE_NORM;
  }

  // Maps the upper 24 bits of the value to a float in [0, 1).
  static float intToFloat(int z) {
    return (z >>> 8) * FLOAT_NORM;
  }

  public interface Node {
    public String getId();

    public double getWeight();
  }
}
