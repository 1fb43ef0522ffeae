/*
 * Argument checks for retention requests: finding bundle versions listed in both keep and unkeep,
 * checking a value case-insensitively against an allowed set, and rejecting negative numbers.
 * Failures throw IllegalArgumentException, except the keep check, which logs each clash and
 * returns a flag.
 */
package com.jalrenor.retention.utils;

import com.jalrenor.retention.model.RetentionBundleKeepModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;

import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class ValidationUtils {

    public boolean containsDuplications(@NonNull final RetentionBundleKeepModel model) {
        // Matching relies on RetentionBundleV1IdentifierModel equality; Set.copyOf rejects null
        // elements with a NullPointerException.
        Set<RetentionBundleV1IdentifierModel> keepSet = Set.copyOf(model.getKeep());

        List<RetentionBundleV1IdentifierModel> duplicated = model.getUnkeep()
                .stream()
                .filter(keepSet::contains)
                .toList();

        duplicated.forEach(bundleId -> {
            log.error("Keep forever cannot include save bundle version in both lists. name=\"{}\" version=\"{}\"", bundleId.getBundleName(),
                    bundleId.getBundleVersion());
        });

        return !duplicated.isEmpty();
    }

    public void validateArgumentValue(@NonNull String argName, @NonNull String argValue, @NonNull Set<String> allowedSet) {
        // Only the argument is lowercased, so allowedSet entries must be lowercase to match; for
        // example, "DESC" passes against {asc, desc}.
        if (!allowedSet.contains(argValue.toLowerCase())) {
            throw new IllegalArgumentException(getInvalidArgumentErrorMessage(argName, allowedSet));
        }
    }

    public void validateNonNegative(int value, @NonNull String errorMsg) {
        if (value < 0) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    @NonNull
    private String getInvalidArgumentErrorMessage(@NonNull String argName, @NonNull Set<String> validValues) {
        // Example: argName direction with {asc, desc} gives "Invalid direction value. Only
        // [asc|desc] are supported", with entries in set iteration order.
        return "Invalid " + argName + " value. Only [" + String.join("|", validValues) + "] are supported";
    }
}
