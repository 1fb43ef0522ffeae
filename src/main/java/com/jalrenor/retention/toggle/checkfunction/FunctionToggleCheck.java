/*
 * One-method check that reports whether a feature is currently enabled.
 */
package com.jalrenor.retention.toggle.checkfunction;

@FunctionalInterface
public interface FunctionToggleCheck {

    boolean isEnabled();
}
