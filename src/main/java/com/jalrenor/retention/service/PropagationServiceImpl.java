package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;
import com.jalrenor.retention.model.RetentionPropagationOperation;
import com.jalrenor.retention.utils.PropagationUtils;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PropagationServiceImpl implements PropagationService {


    private final TargetBundleRetentionBridgeToArtifactory bridge;

    @Autowired
    public PropagationServiceImpl(@NonNull final TargetBundleRetentionBridgeToArtifactory bridge) {
        this.bridge = bridge;
    }

    /**
     * Tries to send the operation to all of the neighbours.
     *
     * @param model The model which indicates the operation, and includes all of the needed info regarding it.
     * @param <M>   The model type.
     */
    @Override
    public <M extends BaseRetentionPropagationOperationModel> void propagateOperation(@NonNull M model) {
        RetentionPropagationOperation operation = model.getOperation();
        // The model goes to the bridge as JSON. The returned map holds one result per node, keyed
        // by node.
        Map<String, String> resultMap = bridge.propagateToNeighbours(PropagationUtils.toJson(model));

        // The count is the number of map entries. Per-node failures are only logged, never thrown.
        log.info("Target bundle retention operation %s propagated to %d nodes.".formatted(operation.name(), resultMap.size()));
        resultMap.forEach((key, value) ->
                log.info("Target bundle retention operation results. Node: [%s] Result: [%s]".formatted(key, value)));
    }
}
