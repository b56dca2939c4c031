package com.lx.permission;

/**
 * The failure half of a request whose success goes to a SuccessCallback.
 */
public interface FailedCallBack {
    void shouldShowRational(String[] permissions, boolean again);

    void onPermissonReject(String[] permissions);
}
