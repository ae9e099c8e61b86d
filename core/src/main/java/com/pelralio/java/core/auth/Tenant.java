/*
 * Holds one process-wide tenant id, read from the pelralio.auth.key attribute when the class loads
 * and replaceable through setTenantId.
 */
package com.pelralio.java.core.auth;

import com.pelralio.java.core.DigyUtils;

public class Tenant {
    private static String TENANT_ID = DigyUtils.resolveAttribute("pelralio.auth.key");

    public static void setTenantId(String tenantId) {
        TENANT_ID = tenantId;
    }

    public static String getTenantId() {
        return TENANT_ID;
    }
}
