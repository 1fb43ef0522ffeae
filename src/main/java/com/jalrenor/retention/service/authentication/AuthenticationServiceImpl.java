/*
 * Reads the current user's name from the thread-bound Spring Security context and returns null
 * when that context holds no authentication.
 */
package com.jalrenor.retention.service.authentication;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuthenticationServiceImpl implements AuthenticationService {
    @Override
    @Nullable
    public String getLoggedInUser() {
        var context = SecurityContextHolder.getContext();
        Authentication authentication = context.getAuthentication();
        // Without an authentication object there is no user to name, so null is returned rather
        // than calling getName.
        if (authentication == null) {
            return null;
        }

        return authentication.getName();
    }
}
