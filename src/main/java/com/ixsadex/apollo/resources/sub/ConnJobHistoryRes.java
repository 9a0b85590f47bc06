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

        // Only the first history entry is read, so the result holds at most one map. An empty
        // history list throws IndexOutOfBoundsException.
        PropertyMapProto.Map historicalData = response.getItemHistoryList().get(0);
        historyList.add(PropertyMapConverter.convert(historicalData));

        return historyList;
    }
}
