/*
 * Base for the app's activities. On create, it registers itself as a DataObserver with the shared
 * Utils instance; on destroy it removes itself on Lollipop and later. Every context is wrapped
 * through LangUtils so the chosen language applies. Incoming data strings reach onUpdate, which
 * turns known replies into boolean flags for subclasses to read. Permission groups are chosen by
 * small int codes mapped to permission arrays and requested through EasyPermissions, whose results
 * come back through onRequestPermissionsResult. Bluetooth prompts, scanning and loading dialogs go
 * to Utils, and taps outside a focused text field close the keyboard.
 */
package com.lordetor.rmcontrol.base;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.interfaces.DataObserver;
import com.lordetor.rmcontrol.tools.LangUtils;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, DataObserver {
    protected final static String TAG="colin";
    /**
     * Request code for the enable-Bluetooth prompt started by checkBluetoothStatus. Its result
     * arrives in onActivityResult, which only passes it to super.
     */
    protected static final int REQUEST_CODE_BLUETOOTH_ON =1;
    protected static final int REQUEST_CODE_CALL_PHONE=2;
    /**
     * Permission group codes for checkPermission. Each code is also passed as the EasyPermissions
     * request code, so it comes back in onPermissionsGranted and onPermissionsDenied.
     */
    protected static final int PER_LOCATION=1;
    protected static final int PER_STORAGE=2;
    protected static final int PER_CAMERA=3;
    protected static final int PER_CALL_PHONE=4;
    protected static final int PER_READ_PHONE_STATE=5;
    protected static final int PER_BLE_SCAN=6;
    private static String[] PER_ALL={ Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    private static String[] PER_STORAGE_STR={ Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static String[] PER_CAMERA_STR={Manifest.permission.CAMERA};
    private static String[] PER_CALL_PHONE_STR={Manifest.permission.CALL_PHONE};
    private static String[] PER_READ_PHONE_STATE_STR={Manifest.permission.READ_PHONE_STATE};
    private static String[] PER_BLE_SCAN_STR={Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    protected Utils utils;
    private boolean isInit=false;

    /**
     * Being static, one adapter reference is shared by every instance of every subclass.
     */
    protected static BaseReclerViewAdapter mBaseReclerViewAdapter;
    private boolean scanning=false;
    private String[] PER_LOCATION_STR={Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * These flags are set by onUpdate when matching replies arrive. Nothing in this class resets
     * isAlarmClock, isLedLamp or isAroma once they are set, and isSuccess and isFailure are never
     * touched here.
     */
    protected boolean isAlarmClock=false; //表示当前闹钟开关
    protected boolean isLedLamp=false; //表示收到照明灯状态
    protected boolean isLedLampOn=false; //表示 照明灯点亮
    protected boolean isLedLampOff=false; //表示照明灯关闭
    protected boolean isAroma=false; //表示当前香薰开关
    protected boolean isSuccess=false;
    protected boolean isFailure=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window to keep the focused field visible, instead of resizing the
        // layout, when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (utils == null) {
            utils = Utils.getUtils(this);
        }
        // The contains check means the activity is registered only once, even if onCreate runs
        // with an observer list that already holds it.
        if (!utils.getDataObserverList().contains(this)) {
            utils.addDataObserver(this);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate and wraps the base context with the language from
        // LangUtils.getLang, so resources loaded afterwards use that language.
        super.attachBaseContext(LangUtils.attachBaseContext(newBase,LangUtils.getLang(newBase)));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void checkBluetoothStatus(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            // Prompts only when the device has an adapter and it is off. With no adapter, or one
            // already on, nothing happens.
            if (utils.bleAdapter != null && !utils.bleAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_ON);
            }
        }
    }

    /**
     * 切换应用语言并重建界面
     * @param lang 选择语言
     */
    protected void onChangeAppLanguage(String lang){
        // Applies the language to both this activity and the application context. recreate() then
        // rebuilds the activity, which passes through attachBaseContext again.
        LangUtils.setLang(this, lang);
        LangUtils.changeLanguage(this,lang);
        LangUtils.changeLanguage(AppJava.getContext(),lang);
        recreate();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        if (utils != null&&android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Unregisters from Utils, pairing the addDataObserver call in onCreate.
            utils.deleteDataObserver(this);
        }
        super.onDestroy();
    }
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN. The event is still passed to super, so the tap reaches its
        // target as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 触点落在当前输入框之外时返回 true
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Example: an EditText at left 100 and top 200, sized 300 by 50, gives right 400 and
        // bottom 250. A touch at (150, 220) is inside and returns false; a touch at (50, 220)
        // returns true and hides the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The strict comparisons count a touch exactly on the field's edge, such as x = 100,
            // as outside.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean checkPermission(int permission){
        String[] m_per=null;
        switch(permission){
            case PER_LOCATION:
                m_per=PER_LOCATION_STR;
                break;
            case PER_STORAGE:
                m_per=PER_STORAGE_STR;
                break;
            case PER_CAMERA:
                m_per=PER_CAMERA_STR;
                break;
            case PER_CALL_PHONE:
                m_per=PER_CALL_PHONE_STR;
                break;
            case PER_READ_PHONE_STATE:
                m_per=PER_READ_PHONE_STATE_STR;
                break;
            case PER_BLE_SCAN:
                m_per=PER_BLE_SCAN_STR;
                break;
            default:
                break;
        }
        // An unknown code leaves m_per null and returns false without making any request.
        if(m_per!=null){
            if(!EasyPermissions.hasPermissions(this, m_per)){
                requestPermission(this,getString(R.string.m_request_permission),permission,m_per);
            }
            // requestPermissions only starts the request, so this check still sees the old state.
            // The first call for a missing group returns false while the prompt shows, and a grant
            // is reported later through onPermissionsGranted.
            return EasyPermissions.hasPermissions(this, m_per);
        }else{
            return false;
        }
    }
    public void requestPermission(Activity activity, String rationale, int requestCode,String[] permissions){
        EasyPermissions.requestPermissions(activity, rationale, requestCode, permissions);
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Some permissions have been denied
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // After the user refuses further prompts for a permission, requesting it again shows
            // nothing, so the app settings screen is offered instead.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    public void showLoading(String resMsg) {
        utils.showLoading(this, resMsg);
    }
    public void getServices(int position){
        utils.getServices(this, position);
    }


    @Override
    public void onUpdate(String data) {
        // Each reply sets its flag to true; a lamp on reply clears the off flag and the other way
        // round, so the two always tell the lamp's latest state.
        if(data.equals(RX_ALARM_CLOCK)){
            isAlarmClock=true;
        }else if(data.equals(RX_LED_LAMP_ON)){
            isLedLamp=true;
            isLedLampOn=true;
            isLedLampOff=false;
        }else if(data.equals(RX_LED_LAMP_OFF)){
            isLedLamp=true;
            isLedLampOff=true;
            isLedLampOn=false;
        }else if(data.equals(RX_AROMA)){
            isAroma=true;
        }

    }
    public void showMessage(String msg){
        Utils.showDialog(this,msg);
    }
    public void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }
    public void scanLeDevice(final boolean enable){
        // Always scans in Utils.MODE_DATA with 0 as the last argument; enable is passed through
        // unchanged.
        utils.scanLeDevice(enable, Utils.MODE_DATA,0);
    }
    public void stopScan(){
        utils.stopScan();
    }
    public boolean isScanning(){
        return utils.isScanning();
    }
    /**
     * These are whole-string, case-sensitive matches against the data given to onUpdate. Any other
     * string, including one in different letter case, leaves every flag unchanged.
     */
    private static final String RX_ALARM_CLOCK="6e09010078";
    private static final String RX_LED_LAMP_ON="6e0e00037f";
    private static final String RX_LED_LAMP_OFF="6e0e00017d";
    private static final String RX_AROMA="6e1a000189";
    @Override
    public void onClick(View v) {

    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        int orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Only gaining focus is reported, so setLoadFinished is never called with false from
            // here.
            utils.setLoadFinished(hasFocus);
        }
    }
}
