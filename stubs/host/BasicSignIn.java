/*
 * Stand-in for the host's sign-in, which is not rebuilt: HTTP Basic where the user name alone signs
 * in (no password store) and only the user "admin" holds the role admin.
 */
package host;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@Priority(Priorities.AUTHENTICATION)
public class BasicSignIn implements ContainerRequestFilter, ContainerResponseFilter {
    private static final String ADMIN = "admin";

    static {
        // The signed-in user also reaches the threads that a request starts, such as @Async work.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith("Basic ")) {
            return;
        }
        String user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
        Principal principal = () -> user;
        request.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role) {
                return ADMIN.equals(role) && ADMIN.equals(user);
            }

            @Override
            public boolean isSecure() {
                // Always false in this stub, unlike the JAX-RS SecurityContext contract, under
                // which isSecure reports whether the request came over a secure channel such as
                // HTTPS.
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return SecurityContext.BASIC_AUTH;
            }
        });
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
