/*
 * Static helpers that turn an optional link-type string into a filter over Link streams, where
 * null or "*" means no filtering and any other value is resolved through LinkType.lookup.
 */
package com.ixsadex.apollo.links;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class LinkUtilities {

  /**
   * True only for null or the exact string "*"; an empty string or " * " is passed on to lookup
   * like any other type.
   */
  public static boolean isNullOrWildCard(String value) {
    return null == value || "*".contentEquals(value);    
  }
  
  public static Stream<Link> filterStream(Stream<Link> linkStream, String linkTypeString) {
    if (null == linkStream) {
      throw new IllegalArgumentException();
    }
    // Unlike filterStreamToCollection, a wildcard is rejected here, so callers must screen it out
    // first.
    if (isNullOrWildCard(linkTypeString)) {
      throw new IllegalArgumentException();
    }
    final LinkType linkType = LinkType.lookup(linkTypeString);    
    return linkStream.filter(d -> d.getLinkType() == linkType);
  }
  
  /**
   * The type is resolved once, when the predicate is built, not per link; with reverse set, each
   * link must carry linkType.reverse() instead.
   */
  public static Predicate<Link> typePredicate(final @Nullable String linkTypeString, final boolean reverse) {
    if (LinkUtilities.isNullOrWildCard(linkTypeString)) {
      return link -> true;
    } else {
      final LinkType linkType = LinkType.lookup(linkTypeString);
      return link -> link.getLinkType().equals(reverse ? linkType.reverse() : linkType); 
    }  
  }
  
  public static Collection<Link> filterStreamToCollection(Stream<Link> linkStream, String linkTypeString) {
    
    if (null == linkStream) {
      throw new IllegalArgumentException();
    }
    
    Collection<Link> links = null;
    // Handles the wildcard itself because filterStream would throw for it.
    if (isNullOrWildCard(linkTypeString)) {
      links = linkStream.collect(Collectors.toList());      
    } else {
      links = filterStream(linkStream, linkTypeString).collect(Collectors.toList());
    }
    
    return links;
  }  
}
