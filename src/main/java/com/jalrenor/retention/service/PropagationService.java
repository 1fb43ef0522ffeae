/*
 * Contract for sending a retention operation, of any subtype of the base operation model, to other
 * nodes.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;

import lombok.NonNull;

public interface PropagationService {
    <M extends BaseRetentionPropagationOperationModel> void propagateOperation(@NonNull M model);
}
