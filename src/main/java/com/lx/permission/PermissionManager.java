/*
 * A singleton that asks for Android runtime permissions through PermissionActivity and sends the
 * outcome back to the caller. requestPermission checks the context and arguments, stores the
 * Activity and the permission list in shared fields, then hands a callback to PermissionActivity.
 * The default internal callback reports a grant to the IPermissionCallback with the stored id. On
 * denial it shows a dialog that either asks again or opens the app's settings page.
 * setIPermissionCallback must be called before any request, because checkArguments throws without
 * it, and each new request overwrites the context and permissions stored by the previous one.
 */
package com.lx.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import com.lordetor.rmcontrol.tools.LogUtil;

public class PermissionManager {
    /**
     * Created eagerly, so every caller of getInstance shares the same fields below.
     */
    private static final PermissionManager mPermissionManager = new PermissionManager();
    /**
     * Set only by checkArguments, so it holds the Activity of the most recent request; the dialogs
     * and message strings read it later.
     */
    private Context mContext;
    private final int MSG_RATIONAL = 1;
    private final int MSG_REJECT = 2;
    private IPermissionCallback mIPermissionCallback;
    /**
     * Passed back to granted so that one IPermissionCallback can tell requests apart; stays 0
     * unless setIPermissionCallback sets it.
     */
    private int mCallbackId = 0;
    /**
     * Remembered by checkArguments when it wraps a SuccessCallback, and reused when a later
     * request passes a null callback.
     */
    private SuccessCallback mSuccessCallback;
    private FailedCallBack mFailedCallBack;
    /**
     * Kept so that both requestAgain overloads without a permissions argument can repeat the last
     * requestPermission.
     */
    private String[] mPermissions;
    //封装权限回调到统一的权限回调中
    private PermissionCallback mPermissionCallback = new PermissionCallback() {
        //成功的回调
        @Override
        public void onPermissionGranted() {
            if (mIPermissionCallback != null) {
                mIPermissionCallback.granted(mCallbackId);
            }
        }

        //失败，解释权限的回调
        @Override
        public void shouldShowRational(final String[] permissions, boolean again) {
            // The cast relies on checkArguments accepting only an Activity. The positive button
            // asks again with this same internal callback, so repeated refusals can show this
            // dialog again; the again flag is not used here.
            showDialog((Activity) mContext, getPermissionMsg(permissions, MSG_RATIONAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestAgain(mContext, mPermissionCallback);
                }
            });
        }

        //失败，拒绝权限的回调
        @Override
        public void onPermissonReject(final String[] permissions) {
            // Unlike the rational dialog, the buttons get explicit cancel and go-to-settings
            // labels, and the positive one leaves the app for its settings page.
            showDialog((Activity) mContext, getPermissionMsg(permissions, MSG_REJECT),
                    mContext.getString(R.string.dialog_cancel),
                    mContext.getString(R.string.dialog_go_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startSettingsActivity(mContext);
                        }
                    });
        }
    };

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return mPermissionManager;
    }

    /**
     * @param iPermissionCallback
     * @param permissionCallbackId 区分哪个权限回调
     */
    public void setIPermissionCallback(IPermissionCallback iPermissionCallback, int permissionCallbackId) {
        this.mIPermissionCallback = iPermissionCallback;
        this.mCallbackId = permissionCallbackId;
    }

    /**
     * Builds a header, then one numbered line per permission; a permission not matched below gets
     * only its number, e.g. {CAMERA, "x"} gives "1." plus the camera text, then "2." on its own
     * line.
     */
    private String getPermissionMsg(String[] permissions, int msgType) {
        StringBuilder sb = new StringBuilder();
        sb.append(mContext.getString(R.string.dialog_need_permission) + "\n\n");
        for (int i = 0; i < permissions.length; i++) {
            //这里使用方法区分
            sb.append((i + 1) + ".");
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_read_external_permission));
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_read_write_external_permission));
            } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_camera_permission));
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_read_phone_status_permission));
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_access_fine_location_permission));
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_access_coarse_location_permission));
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                sb.append(mContext.getString(R.string.dialog_record_audio_permission));
            }
            sb.append("\n");
        }
        // Only MSG_REJECT appends the hint to go to settings; MSG_RATIONAL and unknown types leave
        // the list as it is.
        switch (msgType) {
            case MSG_RATIONAL:
                break;
            case MSG_REJECT:
                sb.append(mContext.getString(R.string.dialog_permission_is_prohibit_go_setting));
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * 判断是否已经请求过某些权限
     */
    public boolean hasRequestPermission(Context context, String[] permissions) {
        return PermissionActivity.hasRequestPermission(context, permissions);
    }

    public void requestPermission(Context context, String[] permissions) {
        mPermissions = permissions;
        // Must run before the request, because it stores the Activity in mContext that the
        // callbacks and dialogs use once PermissionActivity answers.
        PermissionCallback callback = checkArguments(context, permissions, mPermissionCallback);
        // PermissionActivity gets the application context, while the Activity itself stays in
        // mContext for showing dialogs.
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions, callback, false);
    }

    /**
     * 对传入的参数进行检查
     */
    private PermissionCallback checkArguments(Context context, String[] permissions, PermissionCallback permissionRequest) {
        // Each failed check throws IllegalArgumentException; the context is stored before the
        // callback and permission checks, so a later failure still leaves the new Activity in
        // mContext.
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        } else {
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("context must be activity");
            }
            this.mContext = context;
        }
        if (mIPermissionCallback == null) {
            throw new IllegalArgumentException("IPermissionCallback can not be null");
        }
        if (permissions == null) {
            throw new IllegalArgumentException("permissions can not be null");
        }
        // A null callback falls back to the SuccessCallback remembered from an earlier call; with
        // neither available, the next check throws.
        if (permissionRequest == null && mSuccessCallback != null) {
            permissionRequest = mSuccessCallback;
        }
        if (permissionRequest == null) {
            throw new IllegalArgumentException("PermissionCallback can not be null");
        }
        // The wrapper reads mSuccessCallback and mFailedCallBack only when PermissionActivity
        // calls it, so a failed callback set after the request still takes effect, and a missing
        // one is only logged.
        if (permissionRequest instanceof SuccessCallback) {
            mSuccessCallback = (SuccessCallback) permissionRequest;
            //把成功和失败的回调封装到当前的权限回调当中
            permissionRequest = new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if (mSuccessCallback != null) {
                        mSuccessCallback.onPermissionGranted();
                    }
                }

                @Override
                public void shouldShowRational(String[] permissionsRequest, boolean again) {
                    if (mFailedCallBack != null) {
                        mFailedCallBack.shouldShowRational(permissionsRequest, again);
                    } else {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }
                }

                @Override
                public void onPermissonReject(String[] permissionsRequest) {
                    if (mFailedCallBack != null) {
                        mFailedCallBack.onPermissonReject(permissionsRequest);
                    } else {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }
                }
            };
        }
        return permissionRequest;
    }

    /**
     * 再次请求权限
     */
    public void requestAgain(Context context) {
        // Passes a null callback, so this works only if an earlier request stored a
        // SuccessCallback; otherwise checkArguments throws, as it also does when requestPermission
        // never ran and mPermissions is still null.
        PermissionCallback callback = checkArguments(context, mPermissions, null);
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions, callback, true);
    }

    /**
     * 再次请求权限
     */
    private void requestAgain(Context context, PermissionCallback permissionCallback) {
        // Called from the rational dialog with the internal callback; true tells
        // PermissionActivity that this is a repeated request.
        PermissionCallback callback = checkArguments(context, mPermissions, permissionCallback);
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions, callback, true);
    }

    /**
     * 这个方法已经过时了
     */
    @Deprecated
    public void requestAgain(Context context, String[] permissions, PermissionCallback permissionCallback) {
        PermissionCallback callback = checkArguments(context, permissions, permissionCallback);
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions, callback, true);
    }

    /**
     * 设置权限申请失败的回调
     */
    public void setFailedCallBack(FailedCallBack failedCallBack) {
        this.mFailedCallBack = failedCallBack;
    }

    /**
     * Null labels make the full overload fall back to the default cancel and confirm strings.
     */
    private void showDialog(Activity activity, String msg, DialogInterface.OnClickListener onClickListener) {
        showDialog(activity, msg, null, null, onClickListener);
    }

    //弹出Dialog
    private void showDialog(Activity activity, String msg, String negativeText, String positiveText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog;
        // A null message is only logged; the dialog is still built and shown.
        if (msg == null) {
            LogUtil.e("message==null");
        }
        if (negativeText == null) {
            negativeText = activity.getResources().getString(R.string.dialog_cancel);
        }
        if (positiveText == null) {
            positiveText = activity.getResources().getString(R.string.dialog_comfirm);
        }
        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        alertDialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(positiveText, onClickListener)
                .show();
        //修改宽度
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        // The width is fixed at 350dp, converted with mContext's density, e.g. density 2.0 gives
        // 700 pixels.
        params.width = dip2px(mContext, 350);
        alertDialog.getWindow().setAttributes(params);
    }

    /**
     * 根据手机的分辨率从dp的单位转成为px(像素)
     */
    private int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values, e.g. 350 dp
        // at density 2.625 is 918.75, then 919.25, so 919.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从px(像素)的单位转成为dp
     */
    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The reverse conversion rounds the same way, e.g. 919 px at density 2.625 is about 350.1,
        // then 350.6, so 350.
        return (int) (pxValue / scale + 0.5f);
    }

    //跳转权限修改界面
    private void startSettingsActivity(Context context) {
        // The "package:" URI with this app's package name opens its app details screen, where the
        // user can change its permissions.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        // FLAG_ACTIVITY_NEW_TASK lets this start even from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
