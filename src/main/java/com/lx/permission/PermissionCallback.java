package com.lx.permission;

/**
 * Result of one request made through PermissionActivity.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    // Denied, but the system still lets the app explain and ask again; again tells a repeated request.
    void shouldShowRational(String[] permissions, boolean again);

    // Denied for good: only the settings page can grant them now.
    void onPermissonReject(String[] permissions);
}
