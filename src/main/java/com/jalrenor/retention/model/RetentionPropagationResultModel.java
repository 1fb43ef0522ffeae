package com.jalrenor.retention.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A node's answer to a propagated operation, sent back as JSON.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class RetentionPropagationResultModel extends BaseModel {
    private boolean success;
    @NonNull
    private String message;
}
