package com.lx.permission;

/**
 * A PermissionCallback that only hears of success; PermissionManager hands failures to FailedCallBack.
 */
public interface SuccessCallback extends PermissionCallback {
    @Override
    default void shouldShowRational(String[] permissions, boolean again) {
    }

    @Override
    default void onPermissonReject(String[] permissions) {
    }
}
