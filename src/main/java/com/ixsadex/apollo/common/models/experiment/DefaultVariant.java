/*
 * Builds a variant from only a collection, query pipeline and params, giving the base class the
 * fixed name "default" and null for its first and last arguments.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;

import java.util.List;

public class DefaultVariant extends ExperimentVariant {

	@JsonCreator
	public DefaultVariant(@JsonProperty("collection") String collectionName,
						  @JsonProperty("queryPipeline") String pipeline,
						  @JsonProperty("params") List<ParamAndValue> params) {
		super(null, "default", collectionName, pipeline, params, null);
	}

}
