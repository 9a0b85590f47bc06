package com.ixsadex.zendesk;

import java.util.Collections;
import java.util.List;

public final class Util {
    private Util() {
    }

    /**
     * The list itself, or an empty immutable list for null.
     */
    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }
}
