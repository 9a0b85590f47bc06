/*
 * Builds the validation rules for FSFile items from the connector config and an injected
 * depth-limit validator. Each rule is a lambda over one item attribute: existence,
 * file-or-directory type, depth, a path regex, size, or name extension. The validators method
 * picks the rule list for each item, giving directories only the common checks and files all of
 * them. How the results combine is left to the inherited AbstractFetchInputValidator.
 */
package com.ixsadex.fusion.connector.validation;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.RegexPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.SizeLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.support.fs.FSFile;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

public class FSFetchInputValidator extends Validator.AbstractFetchInputValidator<FSFile> {
    private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> commonValidators;
    private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> itemValidators;

    @Inject
    public FSFetchInputValidator(final ConnectorConfig config,
                                 final FSDepthLimitValidator depthLimitValidator) {
        // The properties are cast to both SizeLimitConfig and NamePatternConfig, so they must
        // implement both, as FSProperties does, or construction throws ClassCastException.
        SizeLimitConfig.Properties sizeLimitConfig = ((SizeLimitConfig) config.properties()).sizeLimitProperties();
        NamePatternConfig.Properties namePatternConfig = ((NamePatternConfig) config.properties()).namePatternConfig();

        SizeLimitValidator delegateSizeLimitValidator = new SizeLimitValidator(sizeLimitConfig);
        ExtensionPatternValidator delegateExtValidator = new ExtensionPatternValidator(namePatternConfig);
        RegexPatternValidator delegateRegexValidator = new RegexPatternValidator(namePatternConfig);

        // Each adapter hands its delegate one attribute: the length for the size check, the bare
        // name for the extension check, and the full path for the regex check.
        Validator<FSFile, FetchInputValidationResult> sizeLimitValidator = input ->
            delegateSizeLimitValidator.validate(input.getLength());

        Validator<FSFile, FetchInputValidationResult> extPatternValidator = input ->
            delegateExtValidator.validate(input.getName());

        Validator<FSFile, FetchInputValidationResult> regexPatternValidator = input ->
            delegateRegexValidator.validate(input.getPath());

        Validator<FSFile, FetchInputValidationResult> existValidator = input -> {
            if (!input.exists()) {
                // The NOT_EXIST constant is what FileSystemFetcher looks for to emit a delete
                // instead of a skip.
                return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.NOT_EXIST).build();
            } else {
                return FetchInputValidationResult.builder().build();
            }
        };

        Validator<FSFile, FetchInputValidationResult> typeValidator = input -> {
            // An item that exists but reports neither directory nor file gets NOT_FILE_OR_DIR and
            // is skipped.
            if (!input.isDirectory() && !input.isFile()) {
                return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.NOT_FILE_OR_DIR).build();
            } else {
                return FetchInputValidationResult.builder().build();
            }
        };

        // Suppliers build a fresh stream on each call, because a stream can be consumed only once
        // and validation runs per item.
        this.commonValidators = () -> Stream.of(existValidator,
            typeValidator,
            depthLimitValidator,
            regexPatternValidator);
        this.itemValidators = () -> Stream.concat(commonValidators.get(),
            Stream.of(sizeLimitValidator, extPatternValidator));
    }

    @Override
    public Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> validators(FSFile input) {
        // Directories skip the size and extension checks, so a folder is never rejected by its
        // length or its name and its children can still be reached.
        return () -> input.isDirectory() ? commonValidators.get() : itemValidators.get();
    }
}
