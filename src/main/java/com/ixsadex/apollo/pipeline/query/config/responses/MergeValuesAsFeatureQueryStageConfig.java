/*
 * Holds the settings of a response stage whose schema describes joining response documents against
 * a map kept on the query pipeline context and adding the joined value as a feature. Jackson
 * builds it through the annotated constructor and writes it back through the getters, and both use
 * the shared name constants as keys. The class only stores three strings and the id and does no
 * validation or lookup.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
		type = MergeValuesAsFeatureQueryStageConfig.TYPE,
		title = "Add LTR Features from Context",
		description = "Add LTR features to response documents by performing database style join " +
				"between document and Map on query pipeline context",
		category = "Responses",
		categoryPriority = 4)
@JsonTypeName(MergeValuesAsFeatureQueryStageConfig.TYPE)
public class MergeValuesAsFeatureQueryStageConfig extends StageConfig {
	private static final long serialVersionUID = 1L;

	/**
	 * One constant feeds both the schema type and the Jackson type name, so changing it renames
	 * the stage in both places at once.
	 */
	public static final String TYPE = "response-doc-weights-to-ltr-feature";
	/**
	 * Each name constant keys the schema property, the constructor parameter and the getter, so
	 * one edit keeps all three in step.
	 */
	public static final String CONTEXT_KEY = "contextKey";
	public static final String JOIN_FIELD = "joinField";
	public static final String FEATURE_NAME = "featureName";

	@Annotations.SchemaProperty(
			title = "Context Key",
			name = CONTEXT_KEY,
			description = "Context Key containing Map of key-value pairs",
			required = true)
	private final String contextKey;

	@Annotations.SchemaProperty(
			title = "Feature name",
			name = FEATURE_NAME,
			description = "Name of resulting feature to add on [features] pseudo-field",
			required = true)
	private final String featureName;

	@Annotations.SchemaProperty(
			title = "Join field",
			name = JOIN_FIELD,
			description = "Document field name to join on",
			required = true)
	private final String joinField;

	/**
	 * Absent properties arrive as null. The required = true on each field is schema metadata, and
	 * nothing here rejects a missing value.
	 */
	@JsonCreator
	public MergeValuesAsFeatureQueryStageConfig(
			@JsonProperty("id") String id,
			@JsonProperty(CONTEXT_KEY) String contextKey,
			@JsonProperty(FEATURE_NAME) String featureName,
			@JsonProperty(JOIN_FIELD) String joinField)
	{
		super(id);
		this.contextKey = contextKey;
		this.featureName = featureName;
		this.joinField = joinField;
	}

	@JsonProperty(CONTEXT_KEY)
	public String getContextKey() { return contextKey; }

	@JsonProperty(FEATURE_NAME)
	public String getFeatureName() { return featureName; }

	@JsonProperty(JOIN_FIELD)
	public String getJoinField() { return joinField; }
}
