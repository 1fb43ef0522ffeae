/*
 * Registers the toggle advice as a Spring bean, so annotated methods on proxied beans pass through
 * BundleFeatureToggleAdvice. The null class-annotation argument means matching looks only at the
 * method-level BundleFeatureToggle annotation.
 */
package com.jalrenor.retention.toggle;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;

import lombok.NonNull;

import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BundleFeatureToggleAdvisor extends DefaultPointcutAdvisor {
    @Autowired
    public BundleFeatureToggleAdvisor(@NonNull TargetBundleRetentionBridgeToArtifactory bridge) {
        super(new AnnotationMatchingPointcut(null, BundleFeatureToggle.class), new BundleFeatureToggleAdvice(bridge));
    }
}
