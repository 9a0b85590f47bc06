package ixsadex.fusion.index.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for functions that process a document in a pipeline. The input is converted to a PipelineDocument
 * and the pipeline may return 0 or many documents for a single input document.
 */
@SuppressWarnings("serial")
public abstract class AbstractPipelineFunction<T> implements FlatMapFunction<T,T> {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractPipelineFunction.class);

    protected static final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * There are three input shapes. A PipelineDocument goes in and comes out as is. An
     * Aggregatable is converted to a document and back. Anything else becomes a map, then a
     * document, and each result is turned back into a map or an object of the input's class.
     */
    @Override
    public Iterator<T> call(T t) throws Exception {
        PipelineDocument doc = null;
        if (t instanceof PipelineDocument) {
            doc = (PipelineDocument) t;

            Iterable<PipelineDocument> res = call(doc);
            // transform is lazy, so each result is cast only as the iterator reaches it.
            return Iterables.transform(res, new Function<PipelineDocument, T>() {
                @Nullable
                @Override
                public T apply(PipelineDocument input) {
                    return (T) input;
                }
            }).iterator();
        } else if (t instanceof Aggregatable) {
            doc = AggregatableUtils.toPipelineDocument((Aggregatable)t);

            Iterable<PipelineDocument> res = call(doc);
            return Iterables.transform(res, new Function<PipelineDocument, T>() {
                @Nullable
                @Override
                public T apply(@Nullable PipelineDocument input) {
                    // Results are turned back into map aggregatables, so the output has the same
                    // shape as the input.
                    return (T) AggregatableUtils.toMapAggregatable(input);
                }
            }).iterator();
        }


        Map<?,?> val;

        // A Map is used directly. Other objects are turned into a map of their properties by
        // Jackson.
        if (t instanceof Map) {
          val = (Map)t;
        } else {
          val = mapper.convertValue(t, Map.class);
        }

        doc = PipelineDocumentUtils.fromMap(val);
        Iterable<PipelineDocument> res = call(doc);
        return Iterables.transform(res, new Function<PipelineDocument, T>() {
            @Nullable
            @Override
            public T apply(PipelineDocument input) {
                // Results are turned back into a map, or an object of the input's class.
                Map<String, Object> map = PipelineDocumentUtils.toMap(input);
                return (T) (t instanceof Map ? map : mapper.convertValue(map, t.getClass()));
            }
        }).iterator();
    }

    protected abstract Iterable<PipelineDocument> call(PipelineDocument doc) throws Exception;
}
