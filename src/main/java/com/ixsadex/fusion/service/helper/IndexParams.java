/*
 * Holds five indexing flags as final fields set only through the nested Builder. Every flag starts
 * false; each with method sets one flag and returns the same builder for chaining, and build
 * copies the current values into a new instance, so changing the builder afterward leaves built
 * objects unchanged.
 */
package com.ixsadex.fusion.service.helper;

public class IndexParams {

    public final boolean echo;
    public final boolean simulate;
    public final boolean stats;
    public final boolean bufferDocsForSolr;
    public final boolean skipParsing;

    /**
     * The constructor is private, so builder() followed by build() is the only way to obtain an
     * instance.
     */
    private IndexParams(Builder builder) {
        this.echo = builder.echo;
        this.simulate = builder.simulate;
        this.stats = builder.stats;
        this.bufferDocsForSolr = builder.bufferDocsForSolr;
        this.skipParsing = builder.skipParsing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean echo = false;
        private boolean simulate = false;
        private boolean stats = false;
        private boolean bufferDocsForSolr = false;
        private boolean skipParsing = false;

        public Builder withEcho(boolean echo) {
            this.echo = echo;
            return this;
        }
        public Builder withSimulate(boolean simulate) {
            this.simulate = simulate;
            return this;
        }
        public Builder withStats(boolean stats) {
            this.stats = stats;
            return this;
        }
        public Builder withBufferDocsForSolr(boolean bufferDocsForSolr) {
            this.bufferDocsForSolr = bufferDocsForSolr;
            return this;
        }
        public Builder withSkipParsing(boolean skipParsing) {
            this.skipParsing = skipParsing;
            return this;
        }

        public IndexParams build() {
            return new IndexParams(this);
        }
    }
}
