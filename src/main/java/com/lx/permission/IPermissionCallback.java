package com.lx.permission;

/**
 * Told when the permissions asked for through PermissionManager are granted.
 */
public interface IPermissionCallback {
    void granted(int callbackId);
}
