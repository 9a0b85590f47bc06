package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One match of the text tagger: a span of the query text and the query rewrite document
 * (synonym, spell, tail, phrase...) that matched it. Static helpers parse tagger replies and
 * rewrite query text with tags.
 */
public class Tag {
  public static final String TYPE_FIELD = "type";
  public static final String SURFACE_FORM_FIELD = "surface_form";

  private final int startOffset;
  private final int endOffset;
  private final String matchText;
  private final JsonNode tag;

  public Tag(int startOffset, int endOffset, String matchText, JsonNode tag) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.matchText = matchText;
    this.tag = tag;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public String getMatchText() {
    return matchText;
  }

  /** The matched rewrite document. */
  public JsonNode getTag() {
    return tag;
  }

  // ---- reading a tagger reply ----

  /**
   * Tags of a tagger reply: "tags" lists spans with "startOffset", "endOffset", optional
   * "matchText" and the "ids" of matched documents (as objects, or as Solr's flat name/value
   * arrays), and "response.docs" holds the documents. A span that matched several documents
   * gives one tag per document.
   */
  public static List<Tag> parseTags(ObjectMapper mapper, JsonNode reply) {
    Map<String, JsonNode> docsById = new HashMap<>();
    for (JsonNode doc : reply.path("response").path("docs")) {
      if (doc.hasNonNull("id")) {
        docsById.put(doc.get("id").asText(), doc);
      }
    }
    List<Tag> tags = new ArrayList<>();
    for (JsonNode span : reply.path("tags")) {
      JsonNode entry = span.isArray() ? flatToObject(mapper, span) : span;
      int start = entry.path("startOffset").asInt(-1);
      int end = entry.path("endOffset").asInt(-1);
      if (start < 0 || end < start) {
        continue;
      }
      String matchText = entry.hasNonNull("matchText") ? entry.get("matchText").asText() : null;
      for (JsonNode id : entry.path("ids")) {
        JsonNode doc = docsById.get(id.asText());
        if (doc != null) {
          tags.add(new Tag(start, end, matchText, doc));
        }
      }
    }
    tags.sort(Comparator.comparingInt(Tag::getStartOffset).thenComparingInt(t -> -t.getEndOffset()));
    return tags;
  }

  private static JsonNode flatToObject(ObjectMapper mapper, JsonNode flat) {
    com.fasterxml.jackson.databind.node.ObjectNode obj = mapper.createObjectNode();
    for (int i = 0; i + 1 < flat.size(); i += 2) {
      obj.set(flat.get(i).asText(), flat.get(i + 1));
    }
    return obj;
  }

  // ---- reading rewrite documents ----

  /** A text field of a document; the first value of a multi-valued field; null when absent. */
  public static String text(JsonNode doc, String field) {
    JsonNode value = doc == null ? null : doc.get(field);
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isArray()) {
      return value.size() == 0 ? null : value.get(0).asText();
    }
    return value.asText();
  }

  private static List<String> texts(JsonNode doc, String field) {
    List<String> res = new ArrayList<>();
    JsonNode value = doc == null ? null : doc.get(field);
    if (value != null && value.isArray()) {
      value.forEach(v -> res.add(v.asText()));
    } else if (value != null && !value.isNull()) {
      res.add(value.asText());
    }
    return res;
  }

  /** The rewrite type of a tag's document, e.g. "synonym". */
  public static String getTagType(Tag tag) {
    return text(tag.getTag(), TYPE_FIELD);
  }

  // ---- rewriting ----

  /** A boost clause for a phrase: "surface form"~slop^boost, using the document's own slop and boost when set. */
  public static String phrase(String surfaceForm, JsonNode doc, Double defaultBoost, Integer defaultSlop) {
    String slop = text(doc, "slop");
    String boost = text(doc, "boost");
    if (slop == null && defaultSlop != null) {
      slop = defaultSlop.toString();
    }
    if (boost == null && defaultBoost != null) {
      boost = defaultBoost.toString();
    }
    return quote(surfaceForm) + (slop != null ? "~" + slop : "") + (boost != null ? "^" + boost : "");
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String term(String s) {
    return s.trim().contains(" ") ? quote(s.trim()) : s.trim();
  }

  /** Synonyms listed by a synonym document, in "mappings" (objects with "synonym", or JSON strings) or "output". */
  private static List<String> synonyms(JsonNode doc) {
    Set<String> res = new LinkedHashSet<>();
    for (JsonNode mapping : doc.path("mappings")) {
      JsonNode m = mapping;
      if (mapping.isTextual()) {
        try {
          m = new ObjectMapper().readTree(mapping.asText());
        } catch (Exception e) {
          res.add(mapping.asText());
          continue;
        }
      }
      if (m.hasNonNull("synonym")) {
        res.add(m.get("synonym").asText());
      }
    }
    res.addAll(texts(doc, "output"));
    return new ArrayList<>(res);
  }

  /** What one tag turns its span of text into. */
  private static String rewrite(Tag tag, String original, Double phraseBoost, Integer phraseSlop, Double synonymBoost) {
    String type = getTagType(tag);
    JsonNode doc = tag.getTag();
    if ("spell".equals(type) || "tail".equals(type)) {
      List<String> output = texts(doc, "output");
      return output.isEmpty() ? original : output.get(0);
    }
    if ("synonym".equals(type)) {
      List<String> syns = synonyms(doc);
      if (syns.isEmpty()) {
        return original;
      }
      StringBuilder sb = new StringBuilder("(").append(term(original));
      for (String syn : syns) {
        sb.append(" OR ").append(term(syn));
        if (synonymBoost != null) {
          sb.append('^').append(synonymBoost);
        }
      }
      return sb.append(')').toString();
    }
    if ("phrase".equals(type)) {
      return phrase(original, doc, phraseBoost, phraseSlop);
    }
    return original;
  }

  /** Tags kept when spans overlap: the earliest first, then the longest. */
  private static List<Tag> nonOverlapping(List<Tag> tags, int textLength) {
    List<Tag> sorted = new ArrayList<>(tags);
    sorted.sort(Comparator.comparingInt(Tag::getStartOffset).thenComparingInt(t -> -t.getEndOffset()));
    List<Tag> kept = new ArrayList<>();
    int end = 0;
    for (Tag tag : sorted) {
      if (tag.startOffset >= end && tag.endOffset <= textLength) {
        kept.add(tag);
        end = tag.endOffset;
      }
    }
    return kept;
  }

  /**
   * Rewrites the text: each tagged span is replaced by its rewrite (spell and tail by their
   * output, synonyms by an OR group, phrases by a phrase clause); text between spans is kept.
   */
  public static String applyTags(List<Tag> tags, String text, Double phraseBoost, Integer phraseSlop, Double synonymBoost) {
    return applyPhraseSynonymTags(tags, text, phraseBoost, phraseSlop, synonymBoost).taggedQuery;
  }

  /** Like applyTags, and also tells which tags were used (overlapping ones are skipped). */
  public static TagsAndQuery applyPhraseSynonymTags(List<Tag> tags, String text, Double phraseBoost, Integer phraseSlop,
                                                    Double synonymBoost) {
    List<Tag> used = nonOverlapping(tags, text.length());
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    for (Tag tag : used) {
      sb.append(text, pos, tag.startOffset);
      sb.append(rewrite(tag, text.substring(tag.startOffset, tag.endOffset), phraseBoost, phraseSlop, synonymBoost));
      pos = tag.endOffset;
    }
    sb.append(text.substring(pos));
    return new TagsAndQuery(sb.toString(), used);
  }

  public static class TagsAndQuery {
    public final String taggedQuery;
    public final List<Tag> tags;

    public TagsAndQuery(String taggedQuery, List<Tag> tags) {
      this.taggedQuery = taggedQuery;
      this.tags = tags;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Tag)) return false;
    Tag that = (Tag) o;
    return startOffset == that.startOffset && endOffset == that.endOffset && Objects.equals(tag, that.tag);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startOffset, endOffset, tag);
  }

  @Override
  public String toString() {
    return "Tag{" + startOffset + "-" + endOffset + " " + getTagType(this) + ":" + text(tag, SURFACE_FORM_FIELD) + "}";
  }
}
