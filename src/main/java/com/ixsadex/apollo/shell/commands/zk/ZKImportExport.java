/*
 * Moves znode trees between ZooKeeper and ZNodeDump objects. getNodeInfo walks a tree depth-first
 * into ZNodes and encodes each node's bytes as a string. uploadZKData creates a dumped tree,
 * updateZKData merges one into existing data, and deleteZKData removes a node or a subtree. The
 * tree walks share one filter at every level: a path is skipped when it is in a non-empty exclude
 * list or absent from a non-empty include list, and skipping a node skips its subtree. The public
 * methods are synchronized, so calls on one instance run one at a time.
 */
package com.ixsadex.apollo.shell.commands.zk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKImportExport {
    private static final Logger LOG = LoggerFactory.getLogger(ZKImportExport.class);
    /**
     * base64 stores the bytes as base64 text, utf-8 stores them as text, and none drops all data
     * so that only the shape of the tree is exported.
     */
    public final static List<String> ALLOWED_VALUES = Arrays.asList("none", "utf-8", "base64");


    /**
     * Validates the encoding before reading anything and records the resolved options in the
     * dump's request part. It then reads the root's data. Children are attached only when
     * recursive is true; otherwise the root's children stay null. Unlike the upload and update
     * methods, a null recursive means false here.
     */
    public synchronized ZNodeDump getNodeInfo(CuratorFramework curator, String path, Boolean recursive,
                                              List<String> excludePaths, List<String> includePaths,
                                              String encodeValues, Boolean ephemeral) throws Exception {

        String zkHost = curator.getZookeeperClient().getCurrentConnectionString();
        // Because the encoding is checked here, the switches below never reach their default
        // branch from this method.
        if (encodeValues == null) {
            encodeValues = "base64";//default
        } else if (!ALLOWED_VALUES.contains(encodeValues)){
            throw new Exception("'"+encodeValues+"' is not an allowed value. Allowed values are "+ALLOWED_VALUES);
        }
        if (recursive == null) {
            recursive = false;
        }
        if (ephemeral == null) {
            ephemeral = false;
        }
        ZNodeDump.ZNodeDumpRequest.Params params = new ZNodeDump.ZNodeDumpRequest.Params(zkHost,
                path, encodeValues, includePaths, excludePaths, recursive, ephemeral);
        ZNodeDump.ZNodeDumpRequest request = new ZNodeDump.ZNodeDumpRequest(new Date(), params);

        // The root must exist. A missing root ends in the exception below instead of producing an
        // empty dump.
        Stat root = curator.checkExists().forPath(path);
        if (root != null) {
            byte[] data = curator.getData().forPath(path);
            String sData;
            if (data == null) {
                sData = null;
            } else {
                switch (encodeValues) {
                    case "base64":
                        sData = Base64.encodeBase64String(data);
                        break;
                    case "utf-8":
                        sData = new String(data, StandardCharsets.UTF_8);
                        break;
                    case "none":
                        // With "none", every node is dumped with null data, even one that holds
                        // bytes.
                        sData = null;
                        break;
                    default:
                        throw new Exception("Invalid value " + encodeValues + " for param 'values'."
                                + " Valid values are " + ALLOWED_VALUES);
                }
            }
            ZNode zNode = new ZNode(path, sData);
            if (recursive) {
                List<String> children = curator.getChildren().forPath(path);
                zNode = parseZNodeRecursively(curator, zNode, children, path, excludePaths, includePaths, encodeValues, ephemeral);
            }
            return new ZNodeDump(request, zNode);
        } else {
            throw new Exception("Invalid path " + path + " for zkHost " + zkHost);
        }
    }

    /**
     * Creates the dump's root along with any missing parents, then, when recursive, its stored
     * children. The include/exclude lists are never applied to the root itself. A null recursive
     * means true here.
     */
    public synchronized void uploadZKData(CuratorFramework curator, Boolean recursive,
                                      List<String> excludePaths, List<String> includePaths,
                                      ZNodeDump zNodeDump) throws Exception {

        if (recursive == null) {
            recursive = true;
        }
        // The decoding mode comes from the encoding recorded at export. Any value other than
        // base64 makes all data be read as UTF-8 text, while a null value keeps base64.
        boolean isBase64 = true;
        try {
            String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
            if (encodeType != null && !encodeType.equals("base64")) {
                isBase64 = false;
            }
        } catch (NullPointerException e) {
            LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object."
                    + " Assuming the data is base64 encoded");
            e.printStackTrace();
        }
        ZNode zNode = zNodeDump.getzNode();
        if (zNode.getPath() != null) {
            if (zNode.getData() != null) {
                byte[] data;
                // Even in base64 mode, a string with characters outside the base64 alphabet, such
                // as "a!b", is stored as its UTF-8 bytes instead of being decoded.
                if (isBase64 && Base64.isBase64(zNode.getData())) {
                    data = Base64.decodeBase64(zNode.getData());
                } else {
                    data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                }
                // ZooKeeper rejects creating a node that already exists, so importing over an
                // existing root fails here before any child is written.
                curator.create().creatingParentsIfNeeded().forPath(zNode.getPath(), data);
            } else {
                curator.create().creatingParentsIfNeeded().forPath(zNode.getPath());
            }
            if (recursive) {
                createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
            }
        } else {
            LOG.warn("znode path contains null value. Ignoring");
        }
    }

    /**
     * Merges a dump into existing data. The root is never created, only overwritten when overwrite
     * is true. Children that are missing are created, and children that are present are
     * overwritten only when overwrite is set.
     */
    public synchronized void updateZKData(CuratorFramework curator, Boolean recursive,
                                          List<String> excludePaths, List<String> includePaths,
                                          Boolean overwrite, ZNodeDump zNodeDump) throws Exception {
        if (recursive == null) {
            recursive = true;
        }
        if (overwrite == null) {
            overwrite = false;
        }
        ZNode zNode = zNodeDump.getzNode();
        boolean isBase64 = true;
        try {
            // The request is checked for null here, but a request without params still ends in the
            // catch below.
            if (zNodeDump.getZnodeExportRequest() != null) {
                String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
                if (encodeType != null && !encodeType.equals("base64")) {
                    isBase64 = false;
                }
            }
        } catch (NullPointerException e) {
            LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object."
                    + " Assuming the data is base64 encoded");
            e.printStackTrace();
        }
        if (zNode.getPath() != null) {
            if (zNode.getData() != null) {
                byte[] data;
                if (isBase64 && Base64.isBase64(zNode.getData())) {
                    data = Base64.decodeBase64(zNode.getData());
                } else {
                    data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                }
                if (overwrite) {
                    curator.setData().forPath(zNode.getPath(), data);
                }
            } else {
                if (overwrite) {
                    curator.setData().forPath(zNode.getPath());
                }
            }
            if (recursive) {
                createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths,
                        overwrite, isBase64);
            }
        } else {
            LOG.warn("znode path contains null value. Ignoring");
        }
    }

    /**
     * Deletes a leaf directly. A node with children is removed with its subtree only when
     * recursive is true; otherwise the call throws and nothing is deleted. For example, for "/a"
     * with child "/a/b", false throws and true removes both.
     */
    public synchronized void deleteZKData(CuratorFramework curator, String path, Boolean recursive)
            throws Exception {
        String zkHost = curator.getZookeeperClient().getCurrentConnectionString();
        if (recursive == null) {
            recursive = false;
        }
        // Checking existence first means a missing path fails with a message naming both the path
        // and the host.
        Stat stat = curator.checkExists().forPath(path);
        if (stat == null) {
            throw new Exception("Path '" + path + "' does not exist " + "in host '" + zkHost + "'");
        }
        List<String> children = curator.getChildren().forPath(path);
        if (children == null || children.isEmpty()) {
            LOG.info("Deleting znode at path '" + path + "' in zk host '" + zkHost + "'");
            curator.delete().forPath(path);
        } else if (recursive){
            curator.delete().deletingChildrenIfNeeded().forPath(path);
        } else {
            throw new Exception("Cannot delete path '" + path + "' as it contains child znodes "
                    + " for host '" + zkHost + "'");
        }
    }

    /**
     * Appends each kept child of parent to zNode's children and recurses into it depth-first,
     * modifying the passed node in place. The inner calls' return values are unused because each
     * child is linked to its parent before the call.
     */
    private ZNode parseZNodeRecursively(CuratorFramework curator, ZNode zNode, List<String> children, String parent,
                                        List<String> excludePaths, List<String> includePaths,
                                        String encodeValues, boolean ephemeral) throws Exception {
        if (children.isEmpty()) {
            return zNode;
        }
        for (String child : children) {
            String fullPath;
            // Parent "/" with child "x" gives "/x", and parent "/a" gives "/a/x", so no double
            // slash appears under the root.
            if (parent.equals("/")) {
                fullPath = "/" + child;
            } else {
                fullPath = parent + "/" + child;
            }
            // Paths must match exactly. With include ["/a"] under "/", "/a" is kept, but its child
            // "/a/b" is skipped because it is not listed, so a deep path is reached only if every
            // ancestor is listed too.
            if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(fullPath))
                    || (includePaths != null && !includePaths.isEmpty() && !includePaths.contains(fullPath))){
                continue;
            }
            // A child listed a moment earlier may have been deleted since, and is then skipped.
            Stat stat = curator.checkExists().forPath(fullPath);
            if (stat == null) {
                LOG.debug("Skipping child path '" + fullPath + "' as the stat is null");
                continue;
            }
            // A non-zero ephemeral owner marks a session-bound node. Unless ephemeral is true,
            // such a node is left out together with its subtree.
            if (!ephemeral && stat.getEphemeralOwner() != 0) {
                LOG.debug("Skipping ephemeral node '" + fullPath + "'");
                continue;
            }
            byte[] data = curator.getData().forPath(fullPath);
            String sData;
            if (data == null) {
                sData = null;
            } else {
                switch (encodeValues) {
                    case "base64":
                        sData = Base64.encodeBase64String(data);
                        break;
                    case "utf-8":
                        sData = new String(data, StandardCharsets.UTF_8);
                        break;
                    case "none":
                        sData = null;
                        break;
                    default:
                        throw new Exception("Invalid value " + encodeValues + " for param 'values'."
                                + " Valid values are " + ALLOWED_VALUES);
                }
            }
            ZNode childZNode = new ZNode(fullPath, sData);
            List<String> kids = curator.getChildren().forPath(fullPath);
            // The list is created on the first kept child, so a node with no kept children keeps
            // null.
            if (zNode.children != null) {
                    zNode.children.add(childZNode);
            } else {
                zNode.children = new ArrayList<ZNode>();
                zNode.children.add(childZNode);
            }
            parseZNodeRecursively(curator, childZNode, kids, fullPath, excludePaths, includePaths, encodeValues,
                    ephemeral);
        }
        return zNode;
    }


    /**
     * Creates each stored node before its descendants, without creating parents, so it relies on
     * each parent having been made one step earlier. A node that already exists makes the call
     * fail.
     */
    private void createZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes,
                                         List<String> excludePaths, List<String> includePaths,
                                         boolean isBase64) throws Exception {
        if (zNodes != null) {
            for (ZNode zNode : zNodes) {
                if (zNode.getPath() != null) {
                    // Uses the same exact-path filter as export, and skipping a node also skips
                    // its stored children.
                    if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(zNode.getPath()))
                            || (includePaths != null && !includePaths.isEmpty() && !includePaths.contains(zNode.getPath()))) {
                        continue;
                    }
                    if (zNode.getData() != null) {
                        byte[] data;
                        if (isBase64 && Base64.isBase64(zNode.getData())) {
                            data = Base64.decodeBase64(zNode.getData());
                        } else {
                            data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                        }
                        curator.create().forPath(zNode.getPath(), data);
                    } else {
                        curator.create().forPath(zNode.getPath());
                    }
                    createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
                } else {
                    LOG.warn("znode path contains null value. Ignoring");
                }
            }
        }
    }

    /**
     * Like createZNodesRecursively, except that an existing node is left alone unless overwrite is
     * true, in which case its data is replaced. Missing nodes are always created, and the walk
     * continues into the children either way.
     */
    private void createOverwriteZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes, List<String> excludePaths,
                                                  List<String> includePaths, boolean overwrite, boolean isBase64)
            throws Exception {
        if (zNodes != null) {
            for (ZNode zNode : zNodes) {
                if (zNode.getPath() != null) {
                    String path = zNode.getPath();
                    Stat stat = curator.checkExists().forPath(path);
                    if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(zNode.getPath()))
                            || (includePaths != null && !includePaths.isEmpty() && !includePaths.contains(zNode.getPath()))) {
                        continue;
                    }
                    if (zNode.getData() != null) {
                        String sData = zNode.getData();
                        byte[] data;
                        if (isBase64 && Base64.isBase64(sData)) {
                            data = Base64.decodeBase64(sData);
                        } else {
                            data = sData.getBytes(StandardCharsets.UTF_8);
                        }
                        if (stat != null) {
                            if (overwrite) {
                                curator.setData().forPath(path, data);
                            }
                        } else {
                            curator.create().forPath(path, data);
                        }
                    } else {
                        if (stat != null) {
                            if (overwrite) {
                                curator.setData().forPath(path);
                            }
                        } else {
                            curator.create().forPath(path);
                        }
                    }
                    createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths,
                            overwrite, isBase64);
                } else {
                    LOG.warn("znode path contains null value. Ignoring");
                }
            }
        }
    }

}
