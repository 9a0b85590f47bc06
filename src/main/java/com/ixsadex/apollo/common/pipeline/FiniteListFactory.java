package com.ixsadex.apollo.common.pipeline;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds finite (max size) lists.  A max size of -1 or less gives unbounded lists.
 */
public class FiniteListFactory {

    /**
     * Sentinel for unbounded lists. Any maxSize of -1 or less selects a plain ArrayList.
     */
    static final int ALL_ECHO_MAX_COUNT_VALUE = new Integer("-1");

    private final int maxSize;

    /**
     * Creates a factory for lists of max size 100.
     */
    public FiniteListFactory() {
        this(new Integer("100"));
    }

    /**
     * Creates a factory for lists of the passed in max size.
     *
     * @param maxSize the maximum list size
     */
    public FiniteListFactory(int maxSize) {
        this.maxSize = maxSize;
    }

    public List<IndexPipelineClientResource.ContextAndDoc> newInstanceContextDocListType() {
        List<IndexPipelineClientResource.ContextAndDoc> list = null;
        // Only maxSize ≤ -1 is unbounded. A maxSize of 0 still builds a FiniteArrayList of size 0,
        // while -5 gives an ArrayList.
        if (ALL_ECHO_MAX_COUNT_VALUE >= maxSize) {
            list = new ArrayList<IndexPipelineClientResource.ContextAndDoc>();
        } else {
            list = new FiniteArrayList<IndexPipelineClientResource.ContextAndDoc>(maxSize);
        }
        return list;
    }

    public List<PipelineDocument> newInstancePipelineDocumentListType() {
        List<PipelineDocument> list = null;
        // Same bound rule as for context-and-document lists.
        if (ALL_ECHO_MAX_COUNT_VALUE >= maxSize) {
            list = new ArrayList<PipelineDocument>();
        } else {
            list = new FiniteArrayList<PipelineDocument>(maxSize);
        }
        return list;
    }

    int getMaxSize() {
        return maxSize;
    }
}
