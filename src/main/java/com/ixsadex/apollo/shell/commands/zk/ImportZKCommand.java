/*
 * Shell command that reads a JSON dump written by zk:export and recreates its znodes through
 * ZKImportExport.uploadZKData. It applies the include/exclude paths and recursion flags given at
 * import time, not the ones recorded in the dump.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.apache.curator.framework.CuratorFramework;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.support.completers.FileCompleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(scope = "zk", name = "import",
        detailedDescription =
                "Examples:\n" +
                        " zk:import -filename {file_to_read_json}" +
                        " -ip {inclusion_path1} . . -ip {inclusion_pathn} (Optional)" +
                        " -ep {exclusion_path1} . . -ep {exclusion_pathn} (Optional)" +
                        " -nr (Optional)\n" +
                        "zk:import -filename znode_lucid_dump.json"
)

public class ImportZKCommand extends BaseZKCommand {
    private static final Logger log = LoggerFactory.getLogger(ImportZKCommand.class);

    @Completion(FileCompleter.class)
    @Option(name = "-f", aliases = "--filename",
            description = "File to read data from",
            required = true)
    String filename;

    @Override
    protected Object doExecute() throws Exception {
        ZKImportExport zookeeperComponent = new ZKImportExport();
        ObjectMapper objectMapper = application.getObjectMapper();

        // Recursion defaults to true, so the whole stored tree is created unless -nr is given.
        boolean recursive = isRecursive();
        File file = new File(filename);
        // A missing file fails the command before any ZooKeeper connection is requested.
        if (!file.exists()) {
            log.error("Could not locate file at path '"+file.getAbsolutePath()+"'");
            throw new IllegalArgumentException("Could not locate file at path '"+file.getAbsolutePath()+"'");
        }
        // The JSON must follow ZNodeDump's layout: a "request" object and a "response" root node.
        ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);

        CuratorFramework curator = getCurator();
        // Nodes are created, not updated, so a dump whose nodes already exist in ZooKeeper makes
        // the create fail. zk:update is the command that works with existing nodes.
        zookeeperComponent.uploadZKData(curator, recursive, excludePaths, includePaths, zNodeDump);
        return "done";
    }

}
