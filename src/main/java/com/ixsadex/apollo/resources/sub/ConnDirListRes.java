/*
 * Converts a directory listing RPC response into DirectoryItemResults. It keeps the paging token
 * and the limit, and turns each entry into a DirectoryItem in order.
 */
package com.ixsadex.apollo.resources.sub;

import com.ixsadex.connectors.models.DirectoryItem;
import com.ixsadex.connectors.models.DirectoryItemResults;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;

import java.util.ArrayList;
import java.util.List;

public class ConnDirListRes {

    public DirectoryItemResults processDirectoryItems(ApiProtos.GetDirectoryItemsRes res) {
        CommonProtos.DirectoryItems dirItems = res.getResults();

        String nextPage = dirItems.getNextPage();
        int itemsLimit = dirItems.getLimit();
        List<DirectoryItem> items = new ArrayList<DirectoryItem>();
        for (CommonProtos.DirectoryItem item : dirItems.getDirItemList()) {
            String id = item.getId();
            String fileName = item.getName();
            CommonProtos.DirectoryItem.DirectoryType type = item.getDirType();
            // The type is matched by constant name. A proto type with no same-named ItemType makes
            // valueOf throw IllegalArgumentException, which fails the whole listing.
            DirectoryItem.ItemType fusionDirType = DirectoryItem.ItemType.valueOf(type.name());
            DirectoryItem directoryItem = DirectoryItem.directory(id, fileName, fusionDirType);
            items.add(directoryItem);
        }

        // nextPage and the limit are passed through unchanged.
        return DirectoryItemResults.directoryItemsResponse(nextPage, itemsLimit, items);
    }
}
