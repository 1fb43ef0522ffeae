/*
 * Flat view of one bundle version. The second constructor copies name, version and keep flag from
 * TargetBundleModelV1 and converts its creation and distribution dates to epoch milliseconds with
 * getMillis.
 */
package com.jalrenor.retention.model;

import com.jalrenor.retention.model.internal.TargetBundleModelV1;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class RetentionBundleModel extends BaseModel  {
    @NonNull private String bundleName;
    @NonNull private String bundleVersion;
    private long creationTime;
    private long distributionTime;
    private boolean keep;

    public RetentionBundleModel(@NonNull TargetBundleModelV1 daoModel){
        bundleName = daoModel.name();
        bundleVersion = daoModel.version();
        creationTime = daoModel.dateCreated().getMillis();
        distributionTime = daoModel.dateDistributed().getMillis();
        keep = daoModel.keep();
    }
}
