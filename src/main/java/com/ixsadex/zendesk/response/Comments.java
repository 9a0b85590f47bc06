/*
 * One page of a ticket's comments, taken from the "comments" array of a Zendesk response.
 */
package com.ixsadex.zendesk.response;

import com.ixsadex.zendesk.Util;
import com.ixsadex.zendesk.entity.Comment;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of a ticket's comments.
 */
public class Comments extends Base {
    @JsonProperty("comments")
    private List<Comment> comments;

    /**
     * Never null.
     */
    public List<Comment> getComments() {
        // A response without a comments property yields an empty list rather than null, so callers
        // can loop over it directly.
        return Util.emptyIfNull(comments);
    }
}
