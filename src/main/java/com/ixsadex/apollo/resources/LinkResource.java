/*
 * Exposes link queries and edits over JAX-RS under /links, delegating storage and traversal to the
 * injected LinkManager. Read and delete endpoints start from newLinkStreamBuilder(), apply query
 * flags, then filter or reshape the resulting stream or directed graph. An
 * IllegalArgumentException from type filtering, a missing body and an all-null delete are all
 * reported as HTTP 400 RESTErrors.
 */
package com.ixsadex.apollo.resources;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.LinkErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.DirectedLinkGraph;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkStreamBuilder;
import com.ixsadex.apollo.links.LinkUtilities;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("links")
@Path("/links")
public class LinkResource extends AbstractResource implements LinkClientResource {

  /**
   * Every endpoint except putLink begins with newLinkStreamBuilder() on this manager.
   */
  private final LinkManager linkManager;

  @Inject
  public LinkResource(LinkManager linkManager, ServiceInstanceFactory serviceInstanceFactory) throws Exception {
    super(serviceInstanceFactory);
    this.linkManager = linkManager;
  }

  /**
   * With exclusive set, links touching any resource also reachable from outside the result are
   * dropped, along with whatever that resource leads to inside it.
   */
  @GET
  @Path("directed")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Link> getDirectedLinks(
    @QueryParam("resource") String resource,
    @QueryParam("exclusive") @DefaultValue("false") Boolean exclusive,
    @QueryParam("bypassCache") @DefaultValue("false") Boolean bypassCache,
    @QueryParam("skipSharedGroup") @DefaultValue("false") Boolean skipSharedGroup) throws RESTError
  {
    final FusionResource targetResource = FusionResource.fromString(resource);
    final Set<FusionResource> targetSet = Collections.singleton(targetResource);
    final DirectedLinkGraph graph = linkManager.newLinkStreamBuilder()
        .setBypassCache(bypassCache)
        .setSkipSharedGroup(skipSharedGroup)
        .buildDirectedGraph();
    final Collection<Link> allLinks = graph.getLinksOf(targetResource, true).collect(Collectors.toList());
    if (!exclusive) {
      return allLinks;
    }

    // Only link objects are collected, so this is the set reached from the target; the target
    // appears only if some link points back to it.
    final Set<FusionResource> allLinkedResources = allLinks.stream().map(Link::getObject).collect(Collectors.toSet());

    final Set<FusionResource> sharedResources = new HashSet<>();
    for (final FusionResource fusionResource : allLinkedResources) {
      if (fusionResource.equals(targetResource)) {
        continue;
      }
      final Set<FusionResource> parents = graph.getIncomingLinksOf(fusionResource)
          .map(Link::getSubject)
          .collect(Collectors.toSet());
      // A resource is shared when a parent is neither the target nor itself reached from the
      // target. Example: links T→A, A→B and X→A with target T give A the parents {T, X}; removing
      // T and {A, B} leaves {X}, so A is shared, while B, whose only parent is A, is not.
      if (!Sets.difference(Sets.difference(parents, targetSet), allLinkedResources).isEmpty()) {
        sharedResources.add(fusionResource);
      }
    }

    // Whatever a shared resource leads to inside the reached set is excluded as well; in the
    // example A and B are excluded, so T→A and A→B are both dropped.
    final Set<FusionResource> excludeResources = new HashSet<>(sharedResources);
    for (final FusionResource fusionResource : sharedResources) {
      excludeResources.addAll(Sets.intersection(graph.getLinksOf(fusionResource, true)
          .map(Link::getObject)
          .collect(Collectors.toSet()), allLinkedResources));
    }

    return allLinks.stream()
        .filter(link -> !excludeResources.contains(link.getSubject()) && !excludeResources.contains(link.getObject()))
        .collect(Collectors.toList());
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Link> listLinks(
          @QueryParam("subject") @DefaultValue("*") String subject,
          @QueryParam("object") @DefaultValue("*") String object,
          @QueryParam("linkType") @DefaultValue("*") String linkType,
          @QueryParam("transitive") @DefaultValue("false") Boolean transitive,
          @QueryParam("bypassCache") @DefaultValue("false") Boolean bypassCache) throws RESTError
  {
    // The "*" defaults let an absent parameter match everything.
    Stream<Link> linkStream = linkManager.newLinkStreamBuilder()
            .setSubjectValue(subject)
            .setObjectValue(object)
            .setReturnTransitive(transitive)
            .setBypassCache(bypassCache)
            .build();
    try {
      // The reverse flag comes from LinkStreamBuilder.willReverse(subject, object), so when that
      // returns true the requested type is matched against its reverse; an
      // IllegalArgumentException from building the predicate or consuming the stream becomes a
      // 400.
      return linkStream.filter(LinkUtilities.typePredicate(linkType, LinkStreamBuilder.willReverse(subject, object))).collect(Collectors.toList());
    } catch (IllegalArgumentException iae){
      throw new RESTError(Response.Status.BAD_REQUEST, LinkErrors.LinkDataTypeNotSupported, iae);
    }
  }

  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public Link putLink(Link link) throws RESTError {
    // The same Link object passed to addLink is echoed back.
    if (link == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, LinkErrors.General, "Missing link body in request");
    }
    linkManager.addLink(link);

    return link;
  }

  @DELETE
  public void deleteLink(
          @QueryParam("subject") String subject,
          @QueryParam("object") String object,
          @QueryParam("linkType") String linkType) throws RESTError
  {
    // With no defaults, omitting all three parameters is refused; "*" for each is the accepted way
    // to match everything, while a null linkType alone still acts as a wildcard in typePredicate.
    if (isSubjectObjectLinkTypeNull(subject, object, linkType)) {
      throw new RESTError(Response.Status.BAD_REQUEST, LinkErrors.DefaultQueryIllegal, "you can try to delete all by specifying wild card for every parameter but not by ommision of parameters");
    }
    // The lookup is non-transitive and sets bypassCache to true; each matching link is handed to
    // deleteLink as the stream is consumed.
    final Stream<Link> linkStream = linkManager.newLinkStreamBuilder().setSubjectValue(subject).setObjectValue(object)
            .setReturnTransitive(false).setBypassCache(true).build();
    try {
      linkStream.filter(LinkUtilities.typePredicate(linkType, LinkStreamBuilder.willReverse(subject, object))).forEach(linkManager::deleteLink);
    } catch (IllegalArgumentException iae){
      throw new RESTError(Response.Status.BAD_REQUEST, LinkErrors.LinkDataTypeNotSupported, iae);
    }
  }

  @GET
  @Path("/contexts")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,Set<FusionResource>> findContexts(
    @QueryParam("contexts") Set<FusionResource> contexts,
    @QueryParam("resources") Set<FusionResource> resources,
    @QueryParam("bypassCache") @DefaultValue("false") Boolean bypassCache) throws RESTError
  {
    // Keys are replaced by getSimpleName(); two keys with the same simple name make
    // Collectors.toMap throw IllegalStateException.
    return linkManager.newLinkStreamBuilder()
        .setBypassCache(bypassCache)
        .buildDirectedGraph()
        .findContexts(contexts, resources)
        .entrySet().stream()
          .collect(Collectors.toMap(entry -> entry.getKey().getSimpleName(), Map.Entry::getValue));
  }
  /**
   * Any single non-null parameter makes this false.
   */
  private boolean isSubjectObjectLinkTypeNull(String subject, String object, String linkType) {
      return null == subject && null == object && null == linkType;
  }

}
