package com.ixsadex.apollo.resources.sub;

import com.ixsadex.fusion.service.client.connectors.PropertyMapConverter;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.propertymap.PropertyMapProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConnJobHistoryRes {

    public List<Map<String, Object>> processGetHistoryResponse(ConnApiProto.ApiGetHistoryRes response) {
        List<Map<String, Object>> historyList = new ArrayList();

        // Every history entry is converted to a map. An empty history list yields an empty result.
        for (PropertyMapProto.Map historicalData : response.getItemHistoryList()) {
            historyList.add(PropertyMapConverter.convert(historicalData));
        }

        return historyList;
    }
}
