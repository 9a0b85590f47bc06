package com.ixsadex.util.hash;

import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Iterator;

/**
 * Weighted rendezvous (highest random weight) hashing: a key goes to the node with the highest
 * score weight / -ln(u), where u in [0, 1) comes from hashing the node id with the key. Each node
 * may first map u through its own adjustScore, e.g. an inverse distribution function.
 */
public class WeightedRendezvousHash {

  /**
   * The fixed seed keeps assignments the same across restarts and JVMs.
   */
  private static final HashFunction hashFunction = Hashing.murmur3_32(42);

  static final float FLOAT_NORM = 1.0f / ((float) (1 << 24));

  public WeightedRendezvousHash() {
  }

  /**
   * The node with the highest score for the key, or null when there are no nodes.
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
    double u = node.adjustScore(intToFloat(hash));
    // u of 0 gives a score of 0; u near 1 gives a very large one.
    return node.getWeight() * (1.0d / -Math.log(u));
  }

  /**
   * Maps the upper 24 bits of the value to a float in [0, 1).
   */
  public static float intToFloat(int z) {
    return (z >>> 8) * FLOAT_NORM;
  }

  /**
   * A plain node with a fixed weight.
   */
  public static Node node(final String id, final double weight) {
    return new Node() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public double getWeight() {
        return weight;
      }

      @Override
      public String toString() {
        return "Node{id='" + id + "', weight=" + weight + "}";
      }
    };
  }

  public interface Node {
    String getId();

    double getWeight();

    /**
     * Maps the node's hash value u in [0, 1) before scoring; unchanged by default.
     */
    default double adjustScore(double prescore) {
      return prescore;
    }
  }
}
