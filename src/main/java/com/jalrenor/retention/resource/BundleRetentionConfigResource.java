/*
 * Exposes admin-only JSON endpoints for reading and changing the bundle retention settings, and
 * for reading and setting the on/off flag that the other retention endpoints check. Every handler
 * is gated by the RETENTION feature toggle, which throws when the feature is off, and then
 * delegates to the config service. Config updates arrive as raw text and are parsed here with a
 * strict mapper, so malformed or mistyped JSON becomes a 400 instead of reaching the service.
 */
package com.jalrenor.retention.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureToggle;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.springframework.stereotype.Controller;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;

@Controller
@Path("{base: ui|v1}/bundle/retention/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed("admin")
public class BundleRetentionConfigResource {
    private final BundleRetentionConfigService bundleRetentionConfigService;
    /**
     * Built locally and used only by updateConfig, so its strict settings affect config bodies and
     * no other request.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public BundleRetentionConfigResource(@NonNull final BundleRetentionConfigService bundleRetentionConfigService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        // Strict parsing: scalar values are not coerced between types
        objectMapper = JsonMapper
                .builder()
                .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
                .build();
    }

    @GET
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response getConfig() {
        return Response.ok()
                .entity(bundleRetentionConfigService.getConfig())
                .build();
    }

    @POST
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response updateConfig(@NonNull final String modelJson) {
        try {
            final BundleRetentionConfigModel model = objectMapper.readValue(modelJson, BundleRetentionConfigModel.class);
            bundleRetentionConfigService.updateConfig(model);
        } catch (JsonProcessingException | TargetBundleRetentionException e) {
            // Parse errors and service rejections both yield 400 with the exception message as the
            // reason phrase and no body; any other exception propagates.
            return Response.status(HTTP_BAD_REQUEST, e.getMessage()).build();
        }
        return Response.status(HTTP_OK).build();
    }

    @GET
    @Path("/enable")
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response getFeatureIsEnabled() {
        return Response.ok()
                .entity(bundleRetentionConfigService.getBundleRetentionEnable())
                .build();
    }

    @POST
    @Path("/enable")
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response setFeatureEnable(@NonNull final BundleRetentionTogglingModel model) {
        bundleRetentionConfigService.setBundleRetentionEnable(model.isEnable());
        return Response.ok()
                .build();
    }
}
