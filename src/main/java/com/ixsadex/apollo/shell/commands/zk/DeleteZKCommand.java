/*
 * Shell command that deletes one znode through ZKImportExport.deleteZKData, by default together
 * with its whole subtree.
 */
package com.ixsadex.apollo.shell.commands.zk;

import org.apache.curator.framework.CuratorFramework;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(scope = "zk", name = "delete",
        detailedDescription =
                "Examples:\n" +
                        " zk:delete -path {zk_path} -r (Optional)\n" +
                        "zk:delete -path /lucid/test"
)
public class DeleteZKCommand extends BaseZKCommand {
    private static final Logger log = LoggerFactory.getLogger(DeleteZKCommand.class);


    @Option(name = "-p", aliases = "--path",
            description = "ZNode path",
            required = true)
    String path;

    @Override
    protected Object doExecute() throws Exception {
        // With neither -r nor -nr, isRecursive gives true, so a node with children is removed
        // along with them unless -nr is passed. deleteZKData's own non-recursive default for null
        // never applies here.
        boolean recursive = isRecursive();
        CuratorFramework curator = getCurator();
        ZKImportExport zookeeperComponent = new ZKImportExport();
        zookeeperComponent.deleteZKData(curator, path, recursive);
        return "deleted "+path;
    }


}
