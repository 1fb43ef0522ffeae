/*
 * Exposes the name of the current user, or null when none.
 */
package com.jalrenor.retention.service.authentication;

import javax.annotation.Nullable;

public interface AuthenticationService {
    @Nullable
    String getLoggedInUser();
}
