package com.ixsadex.connectors.anda.cmis.impl;

import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;

public class CMISHelper {

    /**
     * Link format is "|repoId|path1:::path2|objectId", e.g. "|r1|/a/x:::/b/x|42". None of the
     * parts may contain "|", since unfurlLink splits on it.
     */
    public final static String LINK_SEPARATOR = "|";
    public final static String PATH_SEPARATOR = ":::";
    //Must be regex safe
    private final static Pattern PATH_REGEX = Pattern.compile(PATH_SEPARATOR);

    public static String createLink(String repoId, CmisObject obj) {
        StringBuilder link = new StringBuilder();
        link.append(LINK_SEPARATOR).append(repoId).append(LINK_SEPARATOR);
        if (obj != null) {
            if (obj instanceof FileableCmisObject) {
                //add all the paths to this object, joined by PATH_SEPARATOR, since the same object
                //can be reachable through multiple paths
                FileableCmisObject fco = (FileableCmisObject) obj;
                List<String> paths = fco.getPaths();
                if (paths != null && !paths.isEmpty()) {
                    for (String path : paths) {
                        link.append(path).append(PATH_SEPARATOR);
                    }
                    // This removes the separator appended after the last path.
                    link.delete(link.length() - PATH_SEPARATOR.length(), link.length());
                }
            }
            //This is in case we want to go back to it via the ID
            String id = obj.getId();
            // The closing separator is always written for a non-null object. A null object gives
            // "|repoId|", which unfurlLink rejects because it has only two parts.
            link.append(LINK_SEPARATOR);
            if (id != null && !id.isEmpty()) {
                link.append(id);
            }
        }
        return link.toString();
    }

    public static LinkStructure unfurlLink(String id) throws CrawlItemException {
        LinkStructure result = new LinkStructure();
        //format is linkSeparator repoId linkSeperator paths paths(:::path)*  linkSeperator objectId
        String[] split = id.split("\\|");
        if (split.length == 4) {
            result.repoId = split[1];
            result.objectId = split[3];
            // Objects without paths leave paths unset.
            if (!split[2].isEmpty()) {
                String[] paths = PATH_REGEX.split(split[2]);
                if (paths != null) {
                    result.paths = Arrays.asList(paths);
                }
            }
        } else{
            throw new CrawlItemException("Unable to parse id", CrawlPhase.FETCH);
        }
        return result;
    }
}
