/*
 * Holds a text and its annotations, with two indexes per annotation type that addAnnotation keeps
 * in step. The first is a TreeSet ordered by Annotation's own ordering. The second is a RangeMap
 * from character ranges to annotations, used by the offset queries. Queries take a half-open range
 * [start, end). They return either the annotations that lie wholly inside it or every annotation
 * that overlaps it. detach uses the enclosed query to copy a span into a new AnnotatedText with
 * rebased offsets.
 */
package com.ixsadex.apollo.common.models.nlp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeMap;
import com.ixsadex.apollo.common.pipeline.Annotation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A class for representing fully-annotated (textual) documents
 */
public class AnnotatedText {

    private String text;
    /**
     * An annotation that compares equal to one already in its type's set is not added again.
     */
    private Map<String, TreeSet<Annotation>> annotations = Maps.newHashMap();
    /**
     * TreeRangeMap.put overwrites any overlap. If [0,5) is added and then [3,8), the map holds
     * [0,3) for the first and [3,8) for the second, so one annotation can sit in several pieces.
     */
    private final Map<String, RangeMap<Integer, Annotation>> charOffsetsToAnnotations = Maps.newHashMap();

    public AnnotatedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Both maps get an entry for a type on its first use, so they always share the same keys.
     */
    public void addAnnotation(Annotation annotation) {
        if (!annotations.containsKey(annotation.getType())) {
            annotations.put(annotation.getType(), Sets.newTreeSet());
            charOffsetsToAnnotations.put(annotation.getType(), TreeRangeMap.create());
        }
        annotations.get(annotation.getType()).add(annotation);
        charOffsetsToAnnotations.get(annotation.getType()).put(annotation.getCharRange(), annotation);
    }

    public List<Annotation> getTokens() {
        return Lists.newArrayList(annotations.get("TOKEN").iterator());
    }

    public List<Annotation> getCoveredTokens(Annotation annotation) {
        // The start and end offsets are cast to int.
        return getTokensBetweenCharOffsets((int) annotation.getStart(), (int) annotation.getEnd());
    }

    public Map<String, List<Annotation>> getCoveredAnnotations(Annotation annotation) {
        return getAnnotationsBetweenCharOffsets((int) annotation.getStart(), (int) annotation.getEnd(), true);
    }

    public Map<String, List<Annotation>> getConnectedAnnotations(Annotation annotation) {
        return getAnnotationsBetweenCharOffsets((int) annotation.getStart(), (int) annotation.getEnd(), false);
    }

    public List<Annotation> getTokensBetweenCharOffsets(int startCharOffset, int endCharOffset) {
        return getAnnotationsBetweenCharOffsetsByType(startCharOffset, endCharOffset, "TOKEN", true);
    }

    public Map<String, List<Annotation>> getAnnotationsBetweenCharOffsets(int startTokenOffset, int endTokenOffset, boolean enclosed) {
        Map<String, List<Annotation>> ret = Maps.newHashMap();

        // Types with no matches are left out, so a query with no hits gives an empty map.
        for (String type : charOffsetsToAnnotations.keySet()) {
            List<Annotation> annotations = getAnnotationsBetweenCharOffsetsByType(startTokenOffset, endTokenOffset, type, enclosed);
            if (!annotations.isEmpty()) {
                ret.put(type, annotations);
            }
        }
        return ret;
    }

    public List<Annotation> getAnnotationsBetweenCharOffsetsByType(int startTokenOffset, int endTokenOffset, String type, boolean enclosed) {
        // The end is exclusive, as with String.substring: 2 and 6 cover characters 2 to 5. Equal
        // offsets give an empty range and no results. An end below the start makes Range throw
        // IllegalArgumentException.
        Range<Integer> searchRange = Range.closedOpen(startTokenOffset, endTokenOffset);

        RangeMap<Integer, Annotation> annotationsRangeMap = charOffsetsToAnnotations.get(type);
        if (annotationsRangeMap == null) {
            return Collections.emptyList();
        }

        // subRangeMap returns the stored pieces clipped to the search range, and distinct merges
        // pieces of the same annotation. The filter tests the annotation's full range. With search
        // [5,10), an annotation at [3,7) is kept only when enclosed is false.
        return annotationsRangeMap.subRangeMap(searchRange).asMapOfRanges().entrySet().stream()
                .filter(entry -> !enclosed || searchRange.encloses(entry.getValue().getCharRange()))
                .map(entry -> entry.getValue())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * An unknown type gives an empty list. Each call returns a new copy.
     */
    public List<Annotation> getAnnotationsByType(String type) {
        TreeSet<Annotation> annotations = this.annotations.get(type);
        if (annotations == null) {
            annotations = Sets.newTreeSet();
        }
        return Lists.newArrayList(annotations.iterator());
    }

    public String getCoveredText(Annotation annotation) {
        // An annotation outside the text makes substring throw StringIndexOutOfBoundsException.
        return text.substring((int) annotation.getStart(), (int) annotation.getEnd());
    }

    public AnnotatedText detach(Annotation inputAnnotation) {
        AnnotatedText detached = new AnnotatedText(getCoveredText(inputAnnotation));

        // Only enclosed annotations are copied. A stored annotation with the same range as the
        // input is also enclosed, so it is copied too.
        Map<String, List<Annotation>> coveredAnnotations = getCoveredAnnotations(inputAnnotation);
        for (String type : coveredAnnotations.keySet()) {
            for (Annotation coveredAnnotation : coveredAnnotations.get(type)) {
                // Only type, shifted offsets and label are copied. For input [10,20), a covered
                // [12,15) becomes [2,5).
                detached.addAnnotation(Annotation.newAnnotation()
                        .withType(type)
                        .withCharOffsets(coveredAnnotation.getStart() - inputAnnotation.getStart(), coveredAnnotation.getEnd() - inputAnnotation.getStart())
                        .withLabel(coveredAnnotation.getLabel())
                        .create());
            }
        }

        return detached;
    }

    public List<Annotation> getAnnotationsAsList() {
        List<Annotation> flattened = Lists.newArrayList();
        // Types come in HashMap order, and each type's annotations follow in set order.
        annotations.values().forEach(annotations -> flattened.addAll(annotations));
        return flattened;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The range maps are built from the same annotations, so only text and the sets are
        // compared here.
        result = prime * result + ((annotations == null) ? 0 : annotations.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AnnotatedText other = (AnnotatedText) obj;
        if (annotations == null) {
            if (other.annotations != null)
                return false;
        } else if (!annotations.equals(other.annotations))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }

}
