/*
 * Shell command that reads a znode, and by default its subtree, into a ZNodeDump and serialises it
 * to JSON with the application's ObjectMapper. The JSON is written to the file named by -f, or,
 * when no file is given, returned as the command's result.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(scope = "zk", name = "export",
        detailedDescription =
                "Examples:\n" +
                        " zk:export -path {zk_path} -filename {file_to_write_json}" +
                        " -ip {inclusion_path1} . . {inclusion_pathn} (Optional)" +
                        " -ep {exclusion_path1} . . {exclusion_pathn} (Optional)" +
                        " -nr (Optional) -e {encode_type} (Optional) -eph (Optional)\n" +
                        "zk:export -path /lucid -filename znode_lucid_dump.json"
)
public class ExportZKCommand extends BaseZKCommand {

    private static final Logger LOG = LoggerFactory.getLogger(ExportZKCommand.class);

    @Option(name = "-p", aliases = "--path",
            description = "ZNode path",
            required = true)
    String path;

    @Option(name = "-f", aliases = "--filename",
            description = "File to save data")
    String filename;

    @Option(name = "-eph", aliases = "--ephemeral",
            description = "Include ephemeral nodes while exporting znodes")
    Boolean ephemeral;

    @Override
    protected Object doExecute() throws Exception {
        ZKImportExport zookeeperComponent = new ZKImportExport();
        ObjectMapper objectMapper = application.getObjectMapper();

        boolean recursive = isRecursive();
        // Ephemeral nodes are left out unless -eph is given.
        Boolean ephemeral = this.ephemeral == null ? false : this.ephemeral;
        CuratorFramework curator = getCurator();

        // The encoding option is passed through unchecked. getNodeInfo treats a missing value as
        // base64 and rejects anything outside ALLOWED_VALUES.
        ZNodeDump zNodeDump = zookeeperComponent.getNodeInfo(curator, path, recursive, excludePaths, includePaths, encoding, ephemeral);
        String zNodeDumpAsString = objectMapper.writeValueAsString(zNodeDump);
        if (filename != null ) {
            File file = new File(filename);
            // An existing file is never replaced. Instead the command fails with an error, after
            // the tree has already been read.
            if (file.exists()) {
                LOG.error("The file with name '"+filename+"' already exists.");
                throw new IllegalStateException("The file with name '"+filename+"' already exists.");
            }
            // The file is written as UTF-8, and returning null afterwards means only the log line
            // reports the result.
            FileUtils.writeStringToFile( file, zNodeDumpAsString, "UTF-8");
            LOG.info("Data written to file '"+file.getAbsolutePath()+"'");
            return null;
        }
        // Reached only when no -f was given.
        return zNodeDumpAsString;
    }

}
