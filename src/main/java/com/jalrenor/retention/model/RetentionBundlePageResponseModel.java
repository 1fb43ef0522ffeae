package com.jalrenor.retention.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * One page of a retention report; total counts every matching bundle, not only this page.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class RetentionBundlePageResponseModel extends BaseModel {
    private int total;
    @NonNull
    private List<RetentionBundleModel> items;
}
