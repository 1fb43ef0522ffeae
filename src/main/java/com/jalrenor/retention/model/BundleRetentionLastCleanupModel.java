/*
 * Stores when the last retention cleanup ran, as a single long, and exchanges it as a platform
 * configuration model.
 */
package com.jalrenor.retention.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@Getter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"lastRunTime"})}))
@EqualsAndHashCode(callSuper = false)
public class BundleRetentionLastCleanupModel extends BaseModel implements ConfigurationModel {
    private long lastRunTime;
}
