/*
 * Intercepts calls to methods annotated with BundleFeatureToggle, looks up the flag check for the
 * annotated feature, and either runs the method or cuts it short. The check is built again from
 * the bridge on every call, so a changed setting applies to the next invocation. While the flag is
 * off, the method body is skipped and the annotation's turned-off behaviour supplies the outcome.
 */
package com.jalrenor.retention.toggle;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.toggle.checkfunction.FeatureToggleCheckFactory;
import com.jalrenor.retention.toggle.checkfunction.FunctionToggleCheck;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

@Slf4j
public class BundleFeatureToggleAdvice implements MethodInterceptor {

    private final TargetBundleRetentionBridgeToArtifactory bridge;

    public BundleFeatureToggleAdvice(@NonNull TargetBundleRetentionBridgeToArtifactory bridge) {
        this.bridge = bridge;
    }

    @Override
    @Nullable
    public Object invoke(@NonNull MethodInvocation invocation) throws Throwable {
        // Extract the FeatureToggle annotation
        BundleFeatureToggle annotation = invocation.getMethod().getAnnotation(BundleFeatureToggle.class);

        // This should never happen since pointcut already filters methods with FeatureToggle annotation
        if (annotation == null)
            throw new IllegalStateException("This method should only be invoked on methods with FeatureToggle annotation");

        BundleFeature feature = annotation.feature();
        BundleFeatureToggle.TurnedOffBehaviour turnedOffBehaviour = annotation.turnedOffBehaviour();

        // A fresh check object per call; no result is cached between invocations.
        FunctionToggleCheck checkFunction = FeatureToggleCheckFactory.getCheckFunction(feature, bridge);

        boolean isEnabled = checkFunction.isEnabled();
        if (!isEnabled) {
            String message = feature.name() + " feature is turned off";
            log.debug(message);

            // The target method is never executed on this path.
            return triggerTurnedOffBehavior(turnedOffBehaviour, message);
        }

        try {
            return invocation.proceed();
        } catch (Throwable t) {
            // Logged at debug and rethrown unchanged, so callers still see the method's own
            // exception.
            log.debug("Unhandled exception: {}", t.getMessage(), t);
            throw t;
        }
    }

    @Nullable
    private Object triggerTurnedOffBehavior(@NonNull BundleFeatureToggle.TurnedOffBehaviour turnedOffBehaviour, @NonNull String message) {
        return switch (turnedOffBehaviour) {
            case THROW_EXCEPTION -> {
                // Thrown inside the switch expression, so this case yields no value; as a
                // NotFoundException it reaches JAX-RS callers as a 404.
                throw new BundleFeatureTurnedOffException(message);
            }
            // Returns the void.class object as a non-null marker; it fits methods whose return
            // value the caller does not use.
            case VOID -> void.class;
            case RETURN_NULL -> null;
            // Fits methods returning Optional, so callers get an empty result instead of null.
            case RETURN_EMPTY_OPTIONAL -> Optional.empty();
        };
    }
}
