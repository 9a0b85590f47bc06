package com.ixsadex.apollo.links;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Extracts links between entities via processing the schema.
 *
 * This handles linking in properties, array properties and map properties.
 *
 * A string property whose schema has a reference indicates that its value points at another entity (resource);
 * the reference names the type of that resource, i.e: datasource, collection, etc. Extracted links are of type DependsOn.
 *
 * This class will walk the schema finding all referencing values, and if a value exists then it will extract that out
 * as part of the requested entity's link.
 *
 */
public class SchemaLinkExtractor implements LinkExtractor {

    /**
     * Attached to every extracted link. When no origin is given, the link gets null.
     */
    private final Optional<String> linkOrigin;

    public SchemaLinkExtractor() {
        this.linkOrigin = Optional.empty();
    }

    public SchemaLinkExtractor(String linkOrigin) {
        this.linkOrigin = Optional.of(linkOrigin);
    }

    @Override
    public List<Link> extract(Entity source) {
        // The entity's own id becomes the id of the source resource.
        return extract(source, source.getId());
    }

    @Override
    public List<Link> extract(Object source, String sourceId) {
        FusionResource thisResource = FusionResource.of(source, sourceId);
        return extract(thisResource, source);
    }

    @Override
    public List<Link> extract(FusionResource sourceResource, Object source) {
        List<Link> links = new ArrayList<>();
        // The visitor appends to links while process walks the schema. Links come out in visit
        // order, and duplicates are kept.
        SchemaProcessor linkFinder = new SchemaProcessor(new SchemaProcessor.Visitor() {
            @Override
            public void visitProperty(Object object, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
                // Only string properties whose schema carries a reference produce links. The value
                // is cast to String.
                if (anyType instanceof StringType && ((StringType) anyType).getReference() != null) {
                    extractLink((String) value, (StringType) anyType);
                }
            }

            @Override
            public void visitArray(Collection<Object> values, ArrayType arrayType) {
                AnyType anyType = arrayType.getItems();
                // Each array element is cast to String. Arrays whose item schema is not a
                // StringType add nothing.
                if (anyType instanceof StringType) {
                    for (Object value : values) {
                        if (((StringType) anyType).getReference() != null) {
                            extractLink((String) value, (StringType) anyType);
                        }
                    }
                }
            }

            @Override
            public void visitMapProperty(Map<String, Object> map, String key, @Nullable Object value, AnyType anyType) {
                if (anyType instanceof StringType && ((StringType) anyType).getReference() != null) {
                    extractLink((String) value, (StringType) anyType);
                }
            }

            void extractLink(@Nullable String value, StringType valueSchema) {
                // Values that StringUtils.isEmpty rejects add no link. The reference names the
                // target resource type, and value is its id.
                if (valueSchema.getReference() != null && !StringUtils.isEmpty(value)) {
                    FusionResourceType resourceType = FusionResourceType.of(valueSchema.getReference());
                    FusionResource resource = FusionResource.create(resourceType, value);
                    links.add(Link.create(sourceResource, resource, LinkType.DependsOn, linkOrigin.orElse(null)));
                }
            }
        });
        linkFinder.process(source);
        return links;
    }
}
