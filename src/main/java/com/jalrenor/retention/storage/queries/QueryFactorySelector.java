package com.jalrenor.retention.storage.queries;

import com.jalrenor.retention.storage.queries.derby.DerbyQueryFactory;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.storage.DbType;

/**
 * This class is responsible for selecting correct query factory based on database type.
 */
@UtilityClass
public class QueryFactorySelector {

    /**
     * Derby gets its own factory; every other database type falls back to BaseQueryFactory. Each
     * call returns a new instance.
     */
    @NonNull
    public static QueryFactory getQueryFactory(@NonNull DbType dbType) {
        if (DbType.DERBY.equals(dbType)) {
            return new DerbyQueryFactory();
        }
        return new BaseQueryFactory();
    }
}
