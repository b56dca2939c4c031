/*
 * Lets the user rename the connected device, replace its icon by camera or gallery plus a crop
 * step, save both, and open the feature screens. onCreate runs initView, which routes every
 * clickable view to onClick and shows or hides rows by package name and interface number, then
 * initData, which prepares the photo and crop files and fills name and icon from the shared
 * adapter at utils.blePosition. Picking an icon chains activity results: a camera or gallery
 * result launches a crop into cropFile, and the crop result is placed in the icon view, where
 * saveData later reads it. Permission grants come back through onPermissionsGranted, which uses
 * isSaving to resume either saving or picking, and onUpdate reveals the alarm, LED and aroma rows
 * as updates arrive.
 */
package com.lordetor.rmcontrol.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.dialog.CameraPhotoDialog;
import com.lordetor.rmcontrol.tools.PhotoUtils;
import com.lordetor.rmcontrol.tools.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private LinearLayout ll_alarm_clock, ll_led_lamp, ll_aroma, llParent;
    private ImageView iv_device_icon, iv_alarm_clock, iv_led_lamp, iv_aroma;
    private EditText et_device_name;
    private Button btn_back, btn_save, btn_;

    /**
     * Request codes for the three activity results; onActivityResult tells the gallery, camera and
     * crop steps apart only by these values, so they must stay distinct.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;
    /**
     * The camera writes its full-size picture to photoFile; the crop step writes its 480 by 480
     * output to cropFile, which is then read back as the new icon.
     */
    private File photoFile;
    private File cropFile;

    private Uri imageUri;//原图路径
    private Uri cropImageUri;//裁剪图路径
    private boolean isSaving;//the pending request for PER_STORAGE came from Save

    private final static String TAG = "colin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
    }

    public void initView() {
        ll_alarm_clock = findViewById(R.id.ll_alarm_clock);
        ll_led_lamp = findViewById(R.id.ll_led_lamp);
        ll_aroma = findViewById(R.id.ll_aroma);
        ll_alarm_clock.setVisibility(View.GONE);
        ll_led_lamp.setVisibility(View.GONE);
        ll_aroma.setVisibility(View.GONE);
        findViewById(R.id.ll_setting).setOnClickListener(this);
        et_device_name = findViewById(R.id.et_device_name);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_restore_default).setOnClickListener(this);
        iv_device_icon = findViewById(R.id.iv_device_icon);
        iv_device_icon.setOnClickListener(this);
        iv_alarm_clock = findViewById(R.id.iv_alarm_clock);
        iv_led_lamp = findViewById(R.id.iv_led_lamp);
        iv_aroma = findViewById(R.id.iv_aroma);
        findViewById(R.id.iv_device_icon).setOnClickListener(this);
        findViewById(R.id.iv_alarm_clock).setOnClickListener(this);
        findViewById(R.id.iv_led_lamp).setOnClickListener(this);
        findViewById(R.id.iv_aroma).setOnClickListener(this);
        findViewById(R.id.iv_troubleshooting).setOnClickListener(this);
        findViewById(R.id.ll_device_icon).setOnClickListener(this);
        findViewById(R.id.ll_alarm_clock).setOnClickListener(this);
        findViewById(R.id.ll_led_lamp).setOnClickListener(this);
        findViewById(R.id.ll_aroma).setOnClickListener(this);
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_troubleshooting).setOnClickListener(this);
        // Runs before the checks below, which read utils.mOriginalInterfaceNo, utils.bleAvName and
        // utils.localInterfaceNo.
        utils.readDataFromControlBox();
        if (Utils.getPackageName().equals("com.lordetor.aeroflex")) {
            findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_icon).setVisibility(View.GONE);
        }
        if (Utils.getPackageName().equals("com.hettich.hettich")) {
            findViewById(R.id.ll_about).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_about).setVisibility(View.GONE);
        }

        // For this package the troubleshooting row shows only when the first four characters,
        // upper-cased, of mOriginalInterfaceNo (or bleAvName when that is null) are O1RM; for
        // example " o1rm-x " trims to "o1rm-x" and gives "O1RM". The chosen string needs at least
        // four characters after trimming for substring(0, 4).
        if (Utils.getPackageName().equals("com.lordetor.maxprime")) {
            String name = "";
            if (utils.mOriginalInterfaceNo != null) {
                name = utils.mOriginalInterfaceNo.trim().substring(0, 4).toUpperCase();
            } else {
                name = utils.bleAvName.trim().substring(0, 4).toUpperCase();
            }
            if (name.equals("O1RM")) {
                findViewById(R.id.ll_troubleshooting).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_troubleshooting).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.ll_troubleshooting).setVisibility(View.GONE);
        }

        llParent = findViewById(R.id.llParent);
        // The interface check ignores case on the interface side; the longlife check below runs
        // afterwards, so for that package its background replaces whichever one was set here.
        if (utils.localInterfaceNo.toLowerCase().equals("y6rm")) {
            llParent.setBackgroundResource(R.drawable.mengbaihe_bg);
        } else {
            llParent.setBackgroundResource(R.drawable.bg);
        }

        if (Utils.getPackageName().equals("com.lordetor.longlife")) {
            llParent.setBackgroundResource(R.drawable.longlife_bg);
        }


    }

    public void initData() {
        String photoPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "photo.jpg";
        photoFile = new File(photoPath);
        cropFile = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
        imageUri = Uri.fromFile(photoFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, Utils.getPackageName() + ".fileprovider", photoFile);
        }

        // With no adapter the name and icon keep whatever the layout shows.
        if (mBaseReclerViewAdapter != null) {
            et_device_name.setText(mBaseReclerViewAdapter.getDisplayName(utils.blePosition));
            iv_device_icon.setImageBitmap(mBaseReclerViewAdapter.getDevieIcon(utils.blePosition));
        }
        // Keeps the keyboard hidden on entry even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:/*返回首页*/
                // Below Lollipop the back button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    utils.backWithoutDisconnect(this);
                }
                break;
            // Restoring only refills the name field and icon view from the adapter's defaults;
            // nothing is stored until Save is pressed.
            case R.id.btn_restore_default:/*恢复默认*/
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    et_device_name.setText(mBaseReclerViewAdapter.restoreDisplayName(utils.blePosition));
                }
            }
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iv_device_icon.setImageBitmap(mBaseReclerViewAdapter.restoreIcon(utils.blePosition));
                }
            }
            break;
            case R.id.btn_save:/*保存数据*/
                // PER_STORAGE is needed to save; if it is not yet granted, onPermissionsGranted
                // saves once it arrives.
                isSaving = true;
                if (checkPermission(PER_STORAGE)) {
                    saveData();
                }
                break;
            case R.id.iv_device_icon:
            case R.id.ll_device_icon:/*设备图标*/
                // Icon picking needs PER_CAMERA and PER_STORAGE; onPermissionsGranted continues the
                // flow once they arrive.
                isSaving = false;
                if (checkPermission(PER_CAMERA) && checkPermission(PER_STORAGE)) {
                    takeIcon();
                }
                break;
            case R.id.iv_alarm_clock:
            case R.id.ll_alarm_clock:/*闹钟*/
                startActivity(new Intent(this, AlarmClockActivity.class));
                break;
            case R.id.iv_led_lamp:
            case R.id.ll_led_lamp:/*LED灯*/
                startActivity(new Intent(this, LedLampActivity.class));
                break;
            case R.id.iv_aroma:
            case R.id.ll_aroma:/*香薰*/
                startActivity(new Intent(this, AromaActivity.class));
                break;
            case R.id.ll_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.iv_troubleshooting:
            case R.id.ll_troubleshooting:
                startActivity(new Intent(this, TroubleshootingActivity.class));
                break;
        }
    }

    /**
     * 保存数据
     */
    private void saveData() {
        // The name is checked before the icon, so an empty name is reported even when the icon is
        // also missing.
        String displayName = et_device_name.getText().toString().trim();
        if (displayName.equals("")) {
            showMessage(getString(R.string.m_error_device_name_empty));
            return;
        }
        // The icon view's drawable must be a BitmapDrawable for this cast; a null bitmap inside it
        // stops with the icon error.
        Bitmap iconBitmap = ((BitmapDrawable) iv_device_icon.getDrawable()).getBitmap();
        if (iconBitmap == null) {
            showMessage(getString(R.string.m_error_device_icon));
            return;
        }
        // The icon is stored, then the name under key "NAME" in "DEVICE", and then the adapter row
        // at blePosition is updated so the list shows the new values.
        Utils.saveIcon(iconBitmap);
        HashMap<String, String> params = new HashMap<>();
        params.put("NAME", displayName);
        Utils.saveStringToLoate("DEVICE", params);
        ((ListViewAdapter) mBaseReclerViewAdapter).setDisplayName(utils.blePosition, displayName);
        ((ListViewAdapter) mBaseReclerViewAdapter).setDeviceIcon(utils.blePosition, iconBitmap);
        Utils.showDialog(this, getString(R.string.m_save_success));
    }

    private void takeIcon() {
        // The dialog answers "camera" or "album"; the camera writes to imageUri under
        // CODE_CAMERA_REQUEST, the album picker returns under CODE_GALLERY_REQUEST, and any other
        // answer does nothing.
        CameraPhotoDialog cameraPhotoDialog = new CameraPhotoDialog(this) {
            @Override
            protected void confirm(String type) {
                if (type.equals("camera")) {

                    if (Utils.hasSdcard()) {
                        PhotoUtils.takePicture(SettingActivity.this, imageUri, CODE_CAMERA_REQUEST);
                    } else {
                        Utils.showDialog(SettingActivity.this, getString(R.string.m_no_sd_card));
                    }
                } else if (type.equals("album")) {/*打开相册*/
                    PhotoUtils.openPic(SettingActivity.this, CODE_GALLERY_REQUEST);
                }

            }
        };
        cameraPhotoDialog.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        super.onPermissionsGranted(requestCode, list);
        // Grant of PER_CAMERA still needs PER_STORAGE before picking; a grant of PER_STORAGE saves
        // when Save asked for it, else goes straight on with the icon, taking PER_CAMERA as granted.
        if (requestCode == PER_CAMERA) {
            if (checkPermission(PER_STORAGE)) {
                takeIcon();
            }
        } else if (requestCode == PER_STORAGE && isSaving) {
            saveData();
        } else if (requestCode == PER_STORAGE) {
            takeIcon();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bm = null;
        // Any other result code, such as a cancelled camera, picker or crop, is ignored and the
        // icon stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    if (Utils.hasSdcard()) {
                        cropImageUri = Uri.fromFile(cropFile);
                        // The picked content Uri is turned into a file path, and on N and later
                        // wrapped again as a FileProvider Uri so the crop app may read it; the
                        // crop asks for a 1:1 aspect at 480 by 480 pixels into cropFile.
                        Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newUri = FileProvider.getUriForFile(this,
                                    Utils.getPackageName() + ".fileprovider", new File(newUri.getPath()));
                        }
                        PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1,
                                480, 480, CODE_RESULT_REQUEST);
                    } else {
                        Utils.showDialog(this, getString(R.string.m_no_sd_card));
                    }

                    break;
                case CODE_CAMERA_REQUEST:/*摄像*/
                    // imageUri is already a FileProvider Uri on N and later, as set in initData,
                    // so the crop reads the camera picture directly.
                    cropImageUri = Uri.fromFile(cropFile);
                    PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1,
                            480, 480, CODE_RESULT_REQUEST);
                    break;
                case CODE_RESULT_REQUEST:
                    // The cropped bitmap is only shown here; it is persisted only when saveData
                    // later reads it from the icon view, and a null bitmap leaves the icon
                    // unchanged.
                    bm = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                    if (bm != null) {
                        showImages(bm);
                    }
                    break;
            }
        }
    }

    /**
     * 在UI界面显示头像
     *
     * @param bm
     */
    private void showImages(Bitmap bm) {
        iv_device_icon.setImageBitmap(bm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onUpdate(String data) {
        super.onUpdate(data);
        // View visibility must change on the UI thread, so the update is posted there with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one row is revealed per update, in the order alarm, LED, aroma; further
                // updates reveal the rest. For one package an "urrm" interface keeps the alarm row
                // hidden, and its updates go on to the LED and aroma rows.
                if (ll_alarm_clock.getVisibility() == View.GONE && isAlarmClock
                        && !(Utils.getPackageName().equals("com.lordetor.avocadoecobase")
                        && utils.localInterfaceNo.equalsIgnoreCase("urrm"))) {
                    ll_alarm_clock.setVisibility(View.VISIBLE);
                } else if (ll_led_lamp.getVisibility() == View.GONE && isLedLamp) {
                    ll_led_lamp.setVisibility(View.VISIBLE);
                } else if (ll_aroma.getVisibility() == View.GONE && isAroma) {
                    ll_aroma.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
