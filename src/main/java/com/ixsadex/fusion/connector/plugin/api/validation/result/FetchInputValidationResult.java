/*
 * Validation result whose errors are plain strings. Its Builder names itself as the self type, so
 * chained withErrors calls return this Builder and build() yields this subtype.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.result;

public class FetchInputValidationResult extends AbstractValidationResult<String> {
  public FetchInputValidationResult(final Builder builder) {
    super(builder);
  }

  public static Builder builder() {
    return Builder.builder();
  }

  public static class Builder extends AbstractValidationResult.Builder<Builder,String> {
    public Builder() {
    }

    public static Builder builder() {
      return new Builder();
    }

    @Override
    public FetchInputValidationResult build() {
      return new FetchInputValidationResult(this);
    }
  }
}
