/*
 * Pipeline event named "links" that carries Link values, with null passed as the last argument.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.models.Link;

public class LinksEvent extends PipelineEvent<Link> {
  public LinksEvent(Stage source, Context ctx) {
    super(source, ctx, "links", null);
  }
}
