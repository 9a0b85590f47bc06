/*
 * Validates a parser config one stage at a time, then flattens each stage's errors into a single
 * list and returns it with the config in a ValidationResult. Each stage is checked against one
 * rule, which ties its media types to its inherit flag.
 */
package com.ixsadex.apollo.resources.validators;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ParserConfigValidator implements AbstractCrudEntityValidator<ParserConfig> {

    /**
     * Leading token that starts every error message built by this validator.
     */
    public static final String VALIDATION_TOKEN = "IntraSchemaError";

    @Override
    public ValidationResult validate(ParserConfig parserConfig) {
        // Stages are checked in list order, so errors keep the order of their stages, and a stage
        // with no errors adds nothing to the flattened list.
        List<ValidationError> errors = parserConfig.getParserStages().stream()
                .map(parserStageConfig -> validateStageConfig(parserStageConfig))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return new ValidationResult(parserConfig, errors);
    }

    private List<ValidationError> validateStageConfig(ParserStageConfig config) {
        List<ValidationError> errors = new ArrayList<>();
        // A stage must either inherit media types or list its own. With inheritMediaTypes false, a
        // null or empty mediaTypes gives one error: inheritMediaTypes=false with [] fails, while
        // inheritMediaTypes=true with [] passes.
        if (!config.isInheritMediaTypes() && CollectionUtils.isEmpty(config.getMediaTypes())) {
            ValidationError validationError = new ValidationError(
                    "mediaTypes",
                    null,
                    String.format("%s: The property %s may not be empty while property %s is false for parser stage config %s",
                            VALIDATION_TOKEN,
                            "mediaTypes",
                            "inheritMediaTypes",
                            config.toString())
            );
            errors.add(validationError);
        }
        // A valid stage yields an empty list.
        return errors;
    }
}
