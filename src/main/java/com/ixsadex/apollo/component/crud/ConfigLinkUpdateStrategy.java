/*
 * After a data source config is saved, rebuilds the outgoing links of its datasource resource.
 * These are a DependsOn link to its index pipeline, plus links to a parser, a collection or an
 * uploaded blob when the config names one. The whole list goes to LinkManager.replaceLinks in one
 * call, and the entity is returned unchanged.
 */
package com.ixsadex.apollo.component.crud;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.MapEntityAdaptor;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfigLinkUpdateStrategy implements UpdateFunction.PostUpdate<MapEntityAdaptor> {

    private final LinkManager linkManager;

    public ConfigLinkUpdateStrategy(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @Override
    public ItemReadStore.ItemAndVersion<MapEntityAdaptor> apply(ItemReadStore.ItemAndVersion<MapEntityAdaptor> entityAndVersion) throws ComponentError {
        // Only the id and the parser, pipeline, collection and type fields are read, and the casts
        // expect those values to be strings.
        String configId = entityAndVersion.get().getId();
        String parserId = (String)entityAndVersion.get().getParserId();
        String pipelineId = (String)entityAndVersion.get().getPipelineId();
        String collectionId = (String)entityAndVersion.get().getCollectionId();
        String configType = (String)entityAndVersion.get().getType();

        FusionResource dataSourceResource = FusionResource.datasource(configId);
        FusionResource indexPipelineResource = FusionResource.indexPipeline(pipelineId);

        // Links are collected here and handed to replaceLinks together once every condition below
        // has been checked.
        List<Link> linkList = new ArrayList<>();

        // dependsOn index pipeline
        Link dataSourceIndexPipelineLink = Link.create(dataSourceResource, indexPipelineResource, LinkType.DependsOn);
        // Unlike the parser and collection links, this link is added without checking pipelineId.
        linkList.add(dataSourceIndexPipelineLink);

        // dependsOn parser
        if (!Strings.isNullOrEmpty(parserId)) {
            FusionResource parserResource = FusionResource.parser(parserId);

            Link dataSourceParserLink = Link.create(dataSourceResource, parserResource, LinkType.DependsOn);
            linkList.add(dataSourceParserLink);
        }

        // relatesTo collection
        if(StringUtils.isNotEmpty(collectionId)) {
            FusionResource collectionResource = FusionResource.collection(collectionId);
            linkList.add(Link.create(dataSourceResource, collectionResource, LinkType.RelatesTo));
        }

        // dependsOn uploaded blob
        if (configType.equals("ixsadex.fileupload")) {
            String blobId = (String) entityAndVersion.get().getAdditionalProperties().get("fileId");
            FusionResource blobResource = FusionResource.blob(blobId);

            Link dataSourceBlobLink = Link.create(dataSourceResource, blobResource, LinkType.DependsOn);
            linkList.add(dataSourceBlobLink);
        }

        // put links
        linkManager.replaceLinks(dataSourceResource, linkList);

        return entityAndVersion;
    }
}
