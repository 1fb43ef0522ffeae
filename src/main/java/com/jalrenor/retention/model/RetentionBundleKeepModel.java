/*
 * Request body that names the bundles to mark as keep and the bundles to unmark. Jackson builds it
 * through the JsonCreator constructor from the keep and unkeep properties.
 */
package com.jalrenor.retention.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleKeepModel extends BaseModel {
    @NonNull
    private List<RetentionBundleV1IdentifierModel> keep;
    @NonNull
    private List<RetentionBundleV1IdentifierModel> unkeep;

    @JsonCreator
    public RetentionBundleKeepModel(
            @JsonProperty("keep") @Nullable List<@NonNull RetentionBundleV1IdentifierModel> keep,
            @JsonProperty("unkeep") @Nullable List<@NonNull RetentionBundleV1IdentifierModel> unkeep
    ) {
        // A missing or null list becomes a new empty ArrayList, so the @NonNull fields hold. For
        // example, {"keep":[x]} gives keep=[x] and unkeep=[].
        this.keep = Optional.ofNullable(keep).orElse(new ArrayList<>());
        this.unkeep = Optional.ofNullable(unkeep).orElse(new ArrayList<>());
    }
}
