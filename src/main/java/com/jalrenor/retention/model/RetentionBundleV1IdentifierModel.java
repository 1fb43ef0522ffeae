/*
 * Name and version pair identifying one bundle; Lombok's constructor and setters reject null for
 * either, and equality compares both fields.
 */
package com.jalrenor.retention.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"bundleName", "bundleVersion"})}))
public class RetentionBundleV1IdentifierModel extends BaseModel
{
    @NonNull
    private String bundleName;

    @NonNull
    private String bundleVersion;
}
