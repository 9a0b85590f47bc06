/*
 * JSON-mapped tree node for one znode, holding a full path, its data as an encoded string or null,
 * and its child nodes. The path and data are fixed, while the public children list is created and
 * filled by parseZNodeRecursively after the node is built.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ZNode {
    public final String path;
    public List<ZNode> children;
    public final String data;
    
    @JsonCreator
    public ZNode(
            @JsonProperty("path") String path,
            @JsonProperty("children") List<ZNode> children,
            @JsonProperty("data") String data) 
    {
        this.path = path;
        this.children = children;
        this.data = data;
    }
    
    /**
     * Leaves children null, not empty.
     */
    public ZNode (String path, String data) {
        this(path, null, data);
    }
    
    @JsonProperty("path")
    public String getPath() {
        return this.path;
    }

    @JsonProperty("children")
    public List<ZNode> getChildren() {
        return this.children;
    }

    @JsonProperty("data")
    public String getData() {
        return this.data;
    }

    @Override
    public String toString() {
        return "Path: '"+path+"'\n data: '"+data+"'\n children: '"+children+"'\n";
    }
}
