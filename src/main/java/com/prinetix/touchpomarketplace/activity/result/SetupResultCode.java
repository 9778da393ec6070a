/*
 * Result codes for setup screens, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
 */
package com.prinetix.touchpomarketplace.activity.result;

public class SetupResultCode {
    public static final int RESULT_RETRY_APP_PREPARED = 2;
    public static final int RESULT_ERROR_TOS_NOT_AGREED = 3;
    public static final int RESULT_ERROR_PERMISSIONS_NOT_GIVEN = 4;
    public static final int RESULT_METADATA = 5;
}
