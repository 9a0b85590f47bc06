package com.ixsadex.apollo.resources.sub;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;

import java.util.Map;

/**
 * When no filter is present, DENY_ALL is returned, so nothing is exposed by default.
 */
public class ConnSecurityFilterRes {
    public SecurityFilter processSecurityFilter(ApiProtos.GetSecurityFilterRes response) {

        CommonProtos.SecurityFilter secFilter = response.getSecurityFilter();
        if (secFilter == null) {
            return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
        }

        String filter = secFilter.getFilter();
        Map<String, String> nestedClausesMap = secFilter.getNestedClausesMap();
        return new SecurityFilter(filter, nestedClausesMap);
    }
}
