/*
 * Request body for paging retention bundles: which report type to run and whether kept bundles are
 * included.
 */
package com.jalrenor.retention.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"includeKeep", "type"})}))
public class RetentionBundlePageRequestModel extends BaseModel
{
    // Lombok rejects a missing include_keep with a NullPointerException at construction, which the
    // boxed Boolean makes detectable.
    @JsonProperty("include_keep")
    @NonNull
    private Boolean includeKeep;

    @JsonProperty("type")
    @NonNull
    private RetentionReportType type;
}
