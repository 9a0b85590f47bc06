package com.ixsadex.apollo.call;

import com.ixsadex.apollo.common.models.CallParams;

/**
 * Builds calls for the URI schemes it names (e.g. "solr", "service", "http").
 */
public interface CallBuilder {

  Call build(CallParams callParams) throws Exception;

  String[] getSchemes();
}
