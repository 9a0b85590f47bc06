/*
 * Skip is an emitted message naming an item by id, together with a set of condition strings and
 * optional fields. It can be made two ways: Builder returns the Skip from build(), while Emitter
 * hands it to a consumer on emit(). Both share BaseBuilder, whose self-typed parameter lets
 * withConditions and withFields return the concrete builder for chaining.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Skip implements EmittedItem, Fields
{
    private final String id;
    private final Set<String> conditions;
    private final Map<String, Object> fields;

    /**
     * Private, so only the builders create instances; values are stored without copying.
     */
    private Skip(String id, Set<String> conditions, Map<String, Object> fields)
    {
        this.id = id;
        this.conditions = conditions;
        this.fields = fields;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public Map<String, Object> getFields()
    {
        return fields;
    }

    public Set<String> getConditions()
    {
        return conditions;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Skip{");
        sb.append("conditions=").append(conditions);
        // Fields stay null when never set and are counted as size 0 here.
        sb.append(", fields.size=").append(fields == null ? 0 : fields.size());
        sb.append(", id='").append(id).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * BUILDER is the subclass type itself, as in Builder extends BaseBuilder<Builder>, so the cast
     * in each with-method returns that subclass.
     */
    private static class BaseBuilder<BUILDER>
    {
        protected final String id;
        protected Set<String> conditions;
        protected Map<String, Object> fields;

        protected BaseBuilder(String id)
        {
            this.id = id;
        }

        public BUILDER withConditions(final Set<String> values)
        {
            this.conditions = values;
            return (BUILDER) this;
        }

        public BUILDER withFields(Map<String, Object> fields)
        {
            this.fields = fields;
            return (BUILDER) this;
        }

        /**
         * Private, so the base class exposes no build; Builder republishes it, and Emitter uses it
         * inside emit.
         */
        private Skip build()
        {
            return new Skip(id, conditions, fields);
        }
    }

    public static class Builder extends BaseBuilder<Builder>
    {
        private Builder(String id)
        {
            super(id);
        }

        public Skip build()
        {
            return super.build();
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }

    public static class Emitter extends BaseBuilder<Emitter>
    {
        private final Consumer<EmittedItem> emittedItemConsumer;

        private Emitter(String id, Consumer<EmittedItem> emittedItemConsumer)
        {
            super(id);
            this.emittedItemConsumer = emittedItemConsumer;
        }

        public void emit()
        {
            // Builds a fresh Skip from the current values on each call, so calling emit twice
            // sends two separate Skip objects to the consumer.
            emittedItemConsumer.accept(super.build());
        }
    }

    public static Emitter emitter(String id, Consumer<EmittedItem> emittedItemConsumer)
    {
        return new Emitter(id, emittedItemConsumer);
    }
}
