/*
 * Static shortcuts that start a builder for each message type, pre-setting the id and the commonly
 * passed values so callers only chain what is left. Candidate shortcuts copy their maps into Guava
 * ImmutableMaps. The content, document, skip, delete and checkpoint shortcuts pass maps and sets
 * straight to the target builder. The fetchInput shortcuts turn a Candidate into a FetchInput
 * builder, optionally linked to the FetchInput that produced it.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Static methods for constructing message builders
 */
@Deprecated
public interface MessageHelper
{
    static Error.Builder error(String id, String error)
    {
        return Error.builder(id).withError(error);
    }

//
// CANDIDATE
//

    static Candidate.Builder candidate(String id)
    {
        // Every candidate overload ends up here, so transient starts as false unless a later call
        // changes it.
        return Candidate.builder(id).withTransient(false);
    }

    static Candidate.Builder candidate(String id, Map<String, Object> fields)
    {
        // Copying into an ImmutableMap throws NullPointerException for a null map, a null key or a
        // null value, and leaves the candidate unaffected by later changes to the caller's map.
        return candidate(id).withFields(ImmutableMap.<String, Object>builder().putAll(fields).build()).withTransient(false);
    }

    static Candidate.Builder candidate(String id, Map<String, Object> fields, Map<String, Object> metadata)
    {
        return candidate(id, fields).withMetadata(ImmutableMap.<String, Object>builder().putAll(metadata).build()).withTransient(false);
    }

    static Candidate.Builder candidate(String id, Map<String, Object> fields, Map<String, Object> metadata, boolean isTransient)
    {
        // Goes through candidate(id, fields), which sets transient to false, then overrides it
        // with the given flag; calling withTransient last is what makes the argument win.
        return candidate(id, fields).withMetadata(ImmutableMap.<String, Object>builder().putAll(metadata).build()).withTransient(isTransient);
    }

//
// CONTENT
//

    static Content.Builder content(String id, Supplier<InputStream> iss)
    {
        return Content.builder(id, iss);
    }

    static Content.Builder content(String id, Supplier<InputStream> iss, Map<String, Object> fields)
    {
        return content(id, iss).withFields(fields);
    }

    static Content.Builder content(String id, Supplier<InputStream> iss, Map<String, Object> fields, Map<String, Object> metadata)
    {
        return content(id, iss, fields).withMetadata(metadata);
    }

//
// Skip/Delete
//

    static Skip.Builder skip(String id, Set<String> conditions)
    {
        return Skip.builder(id).withConditions(conditions);
    }

    static Delete.Builder delete(String id, Set<String> conditions)
    {
        return Delete.builder(id).withConditions(conditions);
    }

    static Document.Builder document(String id, Map<String, Object> fields)
    {
        return Document.builder(id).withFields(fields);
    }

    static Document.Builder document(String id, Map<String, Object> fields, Map<String, Object> metadata)
    {
        return document(id, fields).withMetadata(metadata);
    }


//
// CHECKPOINT
//

    static Checkpoint.Builder checkpoint(String id, Map<String, Object> metadata)
    {
        return Checkpoint.builder(id).withMetadata(metadata);
    }

//
// FETCH
//

    static FetchInput.Builder fetchInput(Candidate candidate)
    {
        // Carries over only the id, phases, metadata and fields; parent id, canonical id, affinity
        // key and the transient and leaf flags stay at the builder defaults of null or false.
        return FetchInput.builder(candidate.getId())
            .withSourcePhase(candidate.getSourcePhase())
            .withTargetPhase(candidate.getTargetPhase())
            .withMetadata(candidate.getMetadata())
            .withFields(candidate.getFields());
    }

    static FetchInput.Builder fetchInput(FetchInput fetchInput, Candidate candidate)
    {
        // The new input's parentId is the id of the fetch input being processed; for example, a
        // candidate "b" found while fetching "a" yields a FetchInput with id "b" and parentId "a".
        return fetchInput(candidate).withParentId(fetchInput.getId());
    }
}
