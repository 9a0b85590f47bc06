/*
 * Holds a fixed-capacity, rank-ordered list of ids, where slot i is rank i+1 and null slots are
 * gaps. It also keeps a count of filled slots and a lazily built set of the ids. addRanking and
 * addNextRanking fill slots and reset the cached set. clone copies by re-adding each id at its
 * rank. getOnlyRelevant and getFakeFullRankings work on a clone to filter or pad it, leaving the
 * original untouched.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// this is a class made to hold rankings accounting for gaps etc
public final class Rankings implements Serializable, Cloneable {
  private static final Logger LOG = LoggerFactory.getLogger(Rankings.class);

  /**
   * Public so metric code can index it directly; its length is the capacity k given at
   * construction.
   */
  public CharSequence[] rankings;
  /**
   * Number of non-null slots; each method that fills or clears a slot adjusts it.
   */
  private int count = 0;

  // cached set of all ranking ids
  private transient Set<CharSequence> rankingSet = null;

  public Rankings(int k) {
    // Capacity is limited to 1..100, which matches the size of the gains cache in RankingUtils.
    if (k < 1 || k > 100) {
      throw new IllegalArgumentException("k must be [1, 100] but is " + k);
    }
    rankings = new CharSequence[k];
  }

  public void addRanking(CharSequence id, int rank) {
    if (id == null) {
      return;
    }
    // -1 means take the next free slot.
    if (rank == -1) {
      // automatically pick the next position
      addNextRanking(id);
      return;
    }
    if (rank < 1 || rank > rankings.length) {
      LOG.debug("Ignoring out of range rank " + rank + " for id " + id);
      return;
    }
    rank--;
    // The first id placed at a rank wins. A different id at that rank is logged and dropped, and
    // the same id is a silent no-op.
    if (rankings[rank] != null) {
      if (!rankings[rank].equals(id)) {
        LOG.info("Rank " + (rank + 1) + " already taken by id " + rankings[rank] + ", ignoring id " + id);
      }
      return;
    }
    count++;
    rankings[rank] = id;
    rankingSet = null;
  }

  public void addNextRanking(CharSequence id) {
    if (id == null) {
      return;
    }
    boolean present = false;
    int pos = -1;
    // One pass finds the first empty slot and checks whether the id is already present anywhere.
    // An existing id or a full array leaves the rankings unchanged.
    for (int i = 0; i < rankings.length; i++) {
      if (rankings[i] == null) {
        if (pos == -1) {
          pos = i;
        }
      } else if (rankings[i].equals(id)) {
        present = true;
        break;
      }
    }
    if (!present) {
      if (pos != -1) {
        rankings[pos] = id;
        count++;
        rankingSet = null;
      }
    }
  }

  public void addAll(Rankings other) {
    for (int i = 0; i < other.rankings.length; i++) {
      CharSequence id = other.rankings[i];
      if (id == null) {
        continue;
      }
      // Keeps each id at its own rank, so gaps in other stay gaps here.
      addRanking(id, i + 1);
    }
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public int getCount() {
    return count;
  }

  public int size() {
    return rankings.length;
  }

  public CharSequence[] getRankings() {
    return rankings;
  }

  public synchronized Set<CharSequence> getRankingSet() {
    // Rebuilt on first use after a change. A ranking with no ids gets the immutable empty set.
    if (rankingSet == null) {
      for (CharSequence id : rankings) {
        if (id == null) {
          continue;
        }
        if (rankingSet == null) {
          rankingSet = new HashSet<>();
        }
        rankingSet.add(id);
      }
      if (rankingSet == null) {
        rankingSet = Collections.emptySet();
      }
    }
    return rankingSet;
  }

  @Override
  public Object clone() {
    Rankings res = new Rankings(rankings.length);
    res.addAll(this);
    return res;
  }

  // copy of `this` keeping only rankings within the top k that are present in `labels`
  public Rankings getOnlyRelevant(Rankings labels, int k) {
    // Works on a clone so the caller's predictions stay untouched; count is decremented for each
    // slot cleared.
    Rankings res = (Rankings) clone();
    Set<CharSequence> otherSet = labels.getRankingSet();
    int len = Math.min(k, res.rankings.length);
    for (int i = 0; i < res.rankings.length; i++) {
      // Slots past the cutoff are cleared regardless of the labels. For example, k=2 on capacity 4
      // keeps at most ranks 1 and 2.
      if (i + 1 > len) {
        if (res.rankings[i] != null) {
          res.rankings[i] = null;
          res.count--;
        }
        continue;
      }
      if (res.rankings[i] == null) {
        continue;
      }
      if (!otherSet.contains(res.rankings[i])) {
        res.rankings[i] = null;
        res.count--;
      }
    }
    return res;
  }

  public Rankings getFakeFullRankings(String fakeId, boolean sequential) {
    Rankings res = (Rankings) clone();
    // Fills every gap. With fakeId 'x' and sequential true, an empty third slot becomes 'x-3';
    // otherwise every gap gets 'x' itself.
    for (int i = 0; i < res.rankings.length; i++) {
      if (res.rankings[i] == null) {
        if (sequential) {
          res.rankings[i] = fakeId + "-" + (i + 1);
        } else {
          res.rankings[i] = fakeId;
        }
        res.count++;
      }
    }
    return res;
  }

  @Override
  public String toString() {
    return "Rankings{" +
            "rankings=" + Arrays.toString(rankings) +
            '}';
  }
}
