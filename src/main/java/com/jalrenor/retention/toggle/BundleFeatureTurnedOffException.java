/*
 * Signals a call to a switched-off feature; as a JAX-RS NotFoundException it maps to HTTP 404.
 */
package com.jalrenor.retention.toggle;

import javax.ws.rs.NotFoundException;

import lombok.NonNull;

public class BundleFeatureTurnedOffException extends NotFoundException {
    public BundleFeatureTurnedOffException(@NonNull String message) {
        super(message);
    }
}
