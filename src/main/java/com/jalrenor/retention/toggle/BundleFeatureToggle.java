/*
 * Marks a method whose calls are gated by a runtime feature flag; feature picks the flag, and
 * turnedOffBehaviour picks what the call yields while that flag is off.
 */
package com.jalrenor.retention.toggle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BundleFeatureToggle {
    BundleFeature feature();

    TurnedOffBehaviour turnedOffBehaviour();

    enum TurnedOffBehaviour {
        THROW_EXCEPTION, VOID, RETURN_NULL, RETURN_EMPTY_OPTIONAL
    }
}
