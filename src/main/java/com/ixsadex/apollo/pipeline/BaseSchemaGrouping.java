/*
 * Declares four labelled groups of property names as annotations on a class that cannot be
 * instantiated, so the class exists only to carry them. Each group lists names as plain strings,
 * with no compile-time link to any configuration field. A configuration receives only the names it
 * actually has.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;

/**
 * The property groups shared by job configurations that use {@code @UseSchemaGrouping}: each
 * configuration gets the groups' properties that it has and has not grouped itself.
 */
@SchemaPropertyGroups({
    // Property names here must match configuration property names exactly. If a property is
    // renamed and this string is not, the property drops out of its group.
    @SchemaPropertyGroup(label = "Input/Output Parameters", properties = {
        "trainingCollection", "outputCollection", "outputItemSimCollection", "outputUserRecsCollection",
        "modelCollection", "itemMetadataCollection", "dataFormat", "overwriteOutput", "sourceFields"}),
    @SchemaPropertyGroup(label = "Field Parameters", properties = {
        "fieldToVectorize", "userIdField", "itemIdField", "weightField", "itemMetadataJoinField", "itemMetadataFields"}),
    @SchemaPropertyGroup(label = "Model Tuning Parameters", properties = {
        "numSims", "maxIters", "initialRank", "initialLambda", "initialAlpha", "initialBlocks", "implicitRatings",
        "gridSearchWidth", "modelId", "saveModel", "alwaysTrain", "popularItemMin", "deleteOldRecs"}),
    @SchemaPropertyGroup(label = "Training Data Settings", properties = {
        "trainingDataFilterQuery", "trainingDataSamplingFraction", "trainingSampleFraction", "randomSeed",
        "trainingDataFrameConfigOptions"})
})
public final class BaseSchemaGrouping {
  // Private so that no instances are made; only the annotations on the class are used.
  private BaseSchemaGrouping() {
  }
}
