/*
 * Carries one enable/disable flag for bundle retention as a platform configuration model, built
 * through a constructor bound to the property name enable.
 */
package com.jalrenor.retention.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@Getter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"enable"})}))
@EqualsAndHashCode(callSuper = false)
public class BundleRetentionTogglingModel extends BaseModel implements ConfigurationModel {
    private boolean enable;
}
