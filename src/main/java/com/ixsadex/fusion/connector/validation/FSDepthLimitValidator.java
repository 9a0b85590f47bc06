/*
 * Declares the FSFile-typed validator that FSFetchInputValidator injects and runs among the checks
 * shared by files and directories.
 */
package com.ixsadex.fusion.connector.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.support.fs.FSFile;

public interface FSDepthLimitValidator extends Validator<FSFile, FetchInputValidationResult> {
    @Override
    FetchInputValidationResult validate(final FSFile input);
}
