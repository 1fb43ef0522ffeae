/*
 * Serves the admin-only bundle retention operations: a paged retention report, a paged audit log,
 * deletion of listed bundle versions with an optional dry run, and marking versions as kept or not
 * kept. Each handler passes the RETENTION feature toggle first, then checks the stored enable flag
 * and answers 405 when it is off, before any service call. Query parameters fall back to the
 * defaults declared below, and paging and ordering values go to the services without checks here.
 * For the report and the audit, an IllegalArgumentException thrown by the service is turned into a
 * 400.
 */
package com.jalrenor.retention.resource;

import com.jalrenor.retention.model.RetentionBundleAuditPageModel;
import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleKeepModel;
import com.jalrenor.retention.model.RetentionBundleModifyKeepResultModel;
import com.jalrenor.retention.model.RetentionBundlePageRequestModel;
import com.jalrenor.retention.model.RetentionBundlePageResponseModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;
import com.jalrenor.retention.service.BundleRetentionAuditService;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.service.BundleRetentionService;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureToggle;
import com.jalrenor.retention.utils.ValidationUtils;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Controller;

import static com.jalrenor.retention.model.RetentionBundleModifyKeepResultModel.KeepModificationStatus.FAILURE;
import static com.jalrenor.retention.model.RetentionBundleModifyKeepResultModel.KeepModificationStatus.PARTIAL_SUCCESS;
import static java.net.HttpURLConnection.HTTP_BAD_METHOD;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;

@Controller
@Path("{base: ui|v1}/bundle/retention")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed("admin")
@Slf4j
public class BundleRetentionResource {
    public static final String DEFAULT_OFFSET = "0";
    public static final String DEFAULT_LIMIT = "100";
    private static final String DEFAULT_AUDIT_ORDER_BY = "created";
    private static final String DEFAULT_AUDIT_DIRECTION = "desc";

    public static final String DEFAULT_REPORT_ORDER_BY = "distribution_time";
    public static final String DEFAULT_REPORT_DIRECTION = "asc";
    public static final String DEFAULT_REPORT_PATTERN = "*";
    /**
     * Sent as the response body, not as the reason phrase, when delete receives an empty list.
     */
    public static final String EMPTY_REQUEST_BODY_ERROR_MESSAGE = "No target bundles sent as part of the request's body";
    private final BundleRetentionConfigService bundleRetentionConfigService;
    private final BundleRetentionService bundleRetentionService;
    private final BundleRetentionAuditService auditService;

    @Inject
    public BundleRetentionResource(
            @NonNull final BundleRetentionConfigService bundleRetentionConfigService,
            @NonNull final BundleRetentionService bundleRetentionService,
            @NonNull final BundleRetentionAuditService auditService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.bundleRetentionService = bundleRetentionService;
        this.auditService = auditService;
    }

    /**
     * POST although it only reads: filters come in the body model, while paging, ordering and
     * pattern come from the query string.
     */
    @POST
    @Path("/report")
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response getRetentionReport(
            @QueryParam("offset") @DefaultValue(DEFAULT_OFFSET) final int offset,
            @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT) final int limit,
            @QueryParam("order_by") @DefaultValue(DEFAULT_REPORT_ORDER_BY) @NonNull final String orderBy,
            @QueryParam("direction") @DefaultValue(DEFAULT_REPORT_DIRECTION) @NonNull final String direction,
            @QueryParam("pattern") @DefaultValue(DEFAULT_REPORT_PATTERN) @NonNull final String pattern,
            @NonNull final RetentionBundlePageRequestModel requestModel) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HTTP_BAD_METHOD).build();
        }
        try {
            // The service takes the body model and pattern first, then offset, limit, orderBy and
            // direction, an order different from the query parameters above.
            final RetentionBundlePageResponseModel report = bundleRetentionService.getRetentionReport(requestModel, pattern, offset, limit, orderBy, direction);
            return Response.ok()
                    .entity(report)
                    .build();
        } catch (IllegalArgumentException e) {
            // Only this handler logs the rejected arguments; the audit handler returns the same
            // 400 silently.
            log.error("Illegal arguments", e);
            return Response.status(HTTP_BAD_REQUEST, e.getMessage()).build();
        }
    }

    @GET
    @Path("/audit")
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response getRetentionAudit(
        @QueryParam("offset") @DefaultValue(DEFAULT_OFFSET)  int offset,
        @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT)  int limit,
        @QueryParam("order_by") @DefaultValue(DEFAULT_AUDIT_ORDER_BY) @NonNull String orderBy,
        @QueryParam("direction") @DefaultValue(DEFAULT_AUDIT_DIRECTION)  @NonNull String direction
    ){
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HTTP_BAD_METHOD).build();
        }
        try {
            // Offset, limit, orderBy and direction go to the audit service as received; with no
            // query string, this means offset 0, limit 100, ordered by created descending.
            final RetentionBundleAuditPageModel audit =
                    auditService.getAuditPageModel(offset, limit, orderBy, direction);

            return Response.ok(audit).build();
        } catch (IllegalArgumentException e) {
            return Response.status(HTTP_BAD_REQUEST, e.getMessage()).build();
        }
    }

    @POST
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @Path("/delete")
    @NonNull
    public Response delete(
            @NonNull final List<RetentionBundleV1IdentifierModel> deleteList,
            @QueryParam("dryRun") @DefaultValue("false") boolean dryRun
    ) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HTTP_BAD_METHOD).build();
        }
        // An empty JSON array is rejected before the service is reached, so neither validate nor
        // deleteVersions ever sees an empty list.
        if (deleteList.isEmpty()) {
            return Response.status(HTTP_BAD_REQUEST)
                    .entity(EMPTY_REQUEST_BODY_ERROR_MESSAGE)
                    .build();
        }

        final RetentionBundleDeleteValidationModel validationModel;
        // dryRun=true only validates the list; otherwise deleteVersions runs. Both return the same
        // validation model type, so the response is built the same way in either case.
        if (dryRun) {
            validationModel = bundleRetentionService.validate(deleteList);
        } else {
            validationModel = bundleRetentionService.deleteVersions(deleteList);
        }
        // On success only the model's status is sent, with no body; on failure the model itself
        // becomes the body alongside its status.
        if(validationModel.validationSucceeded()) {
            log.info("Bundles validation before deletion succeeded.");
            return Response.status(validationModel.httpStatus()).build();
        } else {
            log.error("Bundles validation before deletion failed, skipping deletion.");
            return Response.status(validationModel.httpStatus()).entity(validationModel).build();
        }
    }

    @POST
    @Path("/keep")
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION
    )
    @NonNull
    public Response setKeep(@NonNull final RetentionBundleKeepModel model) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HTTP_BAD_METHOD).build();
        }
        // A version listed in both keep and unkeep causes the whole request to be rejected with
        // 400 before any change is made.
        if (ValidationUtils.containsDuplications(model)) {
            return Response.status(HTTP_BAD_REQUEST, "Same element(s) were found in both 'keep' and 'unkeep'.").build();
        }
        int status = HTTP_OK;
        String error = "";
        // Example: two keep entries and one unkeep entry give 3, so the service is called; both
        // lists empty give 0 and the service is skipped.
        final int totalVersions = model.getKeep().size() + model.getUnkeep().size();

        if (totalVersions > 0) {
            final RetentionBundleModifyKeepResultModel result = bundleRetentionService.modifyKeep(model);
            final RetentionBundleModifyKeepResultModel.KeepModificationStatus opStatus = result.getStatus();
            // PARTIAL_SUCCESS keeps 200 but carries the error message as the reason phrase;
            // FAILURE also takes its status from the result; any other status leaves 200 and the
            // empty error.
            if (opStatus == PARTIAL_SUCCESS) {
                error = result.getErrorMessage();
            } else if (opStatus == FAILURE) {
                error = result.getErrorMessage();
                status = result.httpStatus();
            }
            return Response.status(status, error)
                    .entity(result)
                    .build();
        }

        // With nothing to change, a ready-made successful result is returned with 200 without
        // calling the service.
        return Response.status(status)
                .entity(RetentionBundleModifyKeepResultModel.createSuccessful())
                .build();
    }
}
