/*
 * Carries the operation of a propagated request; the @ConstructorProperties name lets Jackson
 * build it from JSON through the constructor, and a null operation throws NullPointerException.
 */
package com.jalrenor.retention.model;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"operation"})}))
public class BaseRetentionPropagationOperationModel extends BaseModel {

    @NonNull
    private final RetentionPropagationOperation operation;

}
