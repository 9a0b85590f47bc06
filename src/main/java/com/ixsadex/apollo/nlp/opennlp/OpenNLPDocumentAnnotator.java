/*
 * Splits raw text into sentences and turns the output of whichever OpenNLP components were
 * supplied into character-offset annotations on an AnnotatedText. The constructor builds a
 * component only for each non-null model. annotate then works one sentence at a time: it
 * tokenizes, tags parts of speech, finds named entities and chunks. It maps every token-indexed
 * result back to document offsets through the sentence's token spans. Missing components simply
 * yield no annotations of their kind.
 */
package com.ixsadex.apollo.nlp.opennlp;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;
import com.ixsadex.apollo.common.models.nlp.DocumentAnnotator;
import com.ixsadex.apollo.common.pipeline.Annotation;

import java.util.Arrays;
import java.util.Map;

import opennlp.tools.chunker.Chunker;
import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetector;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

public class OpenNLPDocumentAnnotator implements DocumentAnnotator {

    private SentenceDetector sentenceDetector;
    private Tokenizer tokenizer;
    private POSTagger tagger;
    /**
     * Keyed by entity name, which becomes the NAMED_ENTITY label; as a HashMap it runs the finders
     * per sentence in no guaranteed order.
     */
    private Map<String, NameFinderME> nameFindersByEntityName = Maps.newHashMap();
    private Chunker chunker;

    public OpenNLPDocumentAnnotator(SentenceModel sentenceModel, TokenizerModel tokenizerModel, POSModel posModel,
                                    Map<String, TokenNameFinderModel> tokenNameFinderModelsByEntityName, ChunkerModel chunkerModel) {
        // The sentence detector is built without a null check, unlike the other components; a null
        // model for those leaves the field null so annotate skips that stage.
        this.sentenceDetector = new SentenceDetectorME(sentenceModel);
        if (tokenizerModel != null) {
            this.tokenizer = new TokenizerME(tokenizerModel);
        }
        if (posModel != null) {
            this.tagger = new POSTaggerME(posModel);
        }
        if (tokenNameFinderModelsByEntityName != null) {
            tokenNameFinderModelsByEntityName.forEach((entityName, model) -> this.nameFindersByEntityName.put(entityName, new NameFinderME(model)));
        }
        if (chunkerModel != null) {
            this.chunker = new ChunkerME(chunkerModel);
        }
    }

    @Override
    public AnnotatedText annotate(String rawText) {
        AnnotatedText annotatedText = new AnnotatedText(rawText);

        // Sentence spans are character offsets into the whole text, with the end exclusive.
        Span[] sentenceSpans = sentenceDetector.sentPosDetect(annotatedText.getText());

        for (Span sentenceSpan : sentenceSpans) {
            String sentenceText = rawText.substring(sentenceSpan.getStart(), sentenceSpan.getEnd());
            // Token spans are relative to the sentence text, so each is shifted by the sentence
            // start; a token at 0..3 in a sentence starting at 10 becomes 10..13. Without a
            // tokenizer the array is empty and the sentence gets no token-based annotations.
            Span[] tokenSpans = tokenizer != null ? tokenizer.tokenizePos(sentenceText) : new Span[0];
            for (Span tokenSpan : tokenSpans) {
                annotatedText.addAnnotation(Annotation.newAnnotation()
                        .withType("TOKEN")
                        .withCharOffsets(sentenceSpan.getStart() + tokenSpan.getStart(), sentenceSpan.getStart() + tokenSpan.getEnd())
                        .create());
            }
            annotatedText.addAnnotation(Annotation.newAnnotation()
                    .withType("SENTENCE")
                    .withCharOffsets(sentenceSpan.getStart(), sentenceSpan.getEnd())
                    .create());

            // tokens stays index-aligned with tokenSpans, so any token index produced below can be
            // looked up in tokenSpans to recover character offsets.
            String[] tokens = Arrays.stream(tokenSpans).map(tokenSpan -> tokenSpan.getCoveredText(sentenceText).toString()).toArray(String[]::new);
            // With no tagger posTags is empty, so the loop below adds nothing.
            String[] posTags = tagger != null ? tagger.tag(tokens) : new String[0];

            for (int i = 0; i < posTags.length; i++) {
                annotatedText.addAnnotation(Annotation.newAnnotation()
                        .withType("PART_OF_SPEECH")
                        .withLabel(posTags[i])
                        .withCharOffsets(sentenceSpan.getStart() + tokenSpans[i].getStart(), sentenceSpan.getStart() + tokenSpans[i].getEnd())
                        .create());
            }

            nameFindersByEntityName.forEach((entityName, nameFinder) -> {
                // Name finder spans are token indices with an exclusive end, hence getEnd()-1; a
                // span 2..4 runs from the start of token 2 to the end of token 3.
                Span[] namedEntities = nameFinder.find(tokens);
                for (Span namedEntity : namedEntities) {
                    annotatedText.addAnnotation(Annotation.newAnnotation()
                            .withType("NAMED_ENTITY")
                            .withLabel(entityName)
                            .withCharOffsets(sentenceSpan.getStart() + tokenSpans[namedEntity.getStart()].getStart(), sentenceSpan.getStart() + tokenSpans[namedEntity.getEnd()-1].getEnd())
                            .create());
                }
            });

            // The chunker needs tags aligned with the tokens, so it runs only when a tagger
            // produced them; each chunk's type becomes its label and its token span maps to
            // offsets as for named entities.
            if (chunker != null && tagger != null) {
                Span[] chunks = chunker.chunkAsSpans(tokens, posTags);
                for (Span chunk : chunks) {
                    annotatedText.addAnnotation(Annotation.newAnnotation()
                            .withType("NOUN_CHUNK")
                            .withLabel(chunk.getType())
                            .withCharOffsets(sentenceSpan.getStart() + tokenSpans[chunk.getStart()].getStart(), sentenceSpan.getStart() + tokenSpans[chunk.getEnd()-1].getEnd())
                            .create());
                }
            }
        }

        return annotatedText;
    }
}
