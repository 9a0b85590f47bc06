package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.shell.commands.zk.ZKImportExport;

import java.util.List;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;

/**
 * Exports a ZooKeeper subtree for the API: the walk is the shell's zk export
 * ({@link ZKImportExport}), and its dump is returned in the API model, which has the same JSON form.
 */
@Singleton
public class ZKImportExportComponent {

  private final ZKImportExport zkImportExport = new ZKImportExport();
  private final ObjectMapper mapper = new ObjectMapper();

  public ZNodeDump getNodeInfo(CuratorFramework curator, String path, Boolean recursive, List<String> excludePaths,
                               List<String> includePaths, String encodeValues, Boolean ephemeral) throws Exception {
    com.ixsadex.apollo.shell.commands.zk.ZNodeDump dump =
        zkImportExport.getNodeInfo(curator, path, recursive, excludePaths, includePaths, encodeValues, ephemeral);
    return mapper.convertValue(dump, ZNodeDump.class);
  }
}
