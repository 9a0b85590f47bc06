/*
 * Shell command that applies a JSON dump from zk:export to existing ZooKeeper data through
 * ZKImportExport.updateZKData. Nodes missing below the dump's root are created, and nodes already
 * present keep their data unless -o is given.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.support.completers.FileCompleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(scope = "zk", name = "update",
        detailedDescription =
                "Examples:\n" +
                        " zk:update -filename {file_to_read_json}" +
                        " -ip {inclusion_path1} . . {inclusion_pathn} (Optional)" +
                        " -ep {exclusion_path1} . . {exclusion_pathn} (Optional)" +
                        " -nr (Optional) -o (Optional)\n" +
                        "zk:update -filename znode_lucid_dump.json"
)

public class UpdateZKCommand extends BaseZKCommand {
    private static final Logger log = LoggerFactory.getLogger(UpdateZKCommand.class);


    @Option(name = "-o", aliases = "--overwrite",
            description = "Overwrite data for existing Znodes")
    boolean overwrite = false;

    @Completion(FileCompleter.class)
    @Option(name = "-f", aliases = "--filename",
            description = "File to read data from",
            required = true)
    String filename;

    @Override
    protected Object doExecute() throws Exception {
        boolean recursive = isRecursive();
        ObjectMapper objectMapper = application.getObjectMapper();

        // As in zk:import, the file is checked and parsed before a connection is requested, so a
        // bad file fails without contacting ZooKeeper.
        File file = new File(filename);
        if (!file.exists()) {
            log.error("Could not locate file at path'"+file.getAbsolutePath()+"'");
            throw new IllegalArgumentException("Could not locate file at path '" + file.getAbsolutePath() + "'");
        }
        ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);
        ZKImportExport zookeeperComponent = new ZKImportExport();
        // getCurator is called only here, after parsing, and can still time out after 10 seconds.
        zookeeperComponent.updateZKData(getCurator(), recursive, excludePaths, includePaths, overwrite, zNodeDump);

        return "done";
    }



}
