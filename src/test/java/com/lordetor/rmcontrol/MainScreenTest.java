/*
 * Drives the app from its launcher start under Robolectric: each test opens the splash, skips or
 * confirms its guide, and reaches the main screen with the remotes TestBox advertised already
 * scanned. From there it acts through the overflow popup menu, the dialog fragments it opens and
 * the permission screen PermissionManager starts. setUp turns Bluetooth on and grants the runtime
 * permissions before every test, so a test that needs a refusal denies or answers it itself. The
 * helpers at the bottom act and then idle the main looper so posted work runs. dialogText reads
 * whichever dialog Robolectric saw last, and waitFor polls for results produced on real worker
 * threads.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.dialog.WifiScanDialog;
import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;
import com.lx.permission.PermissionActivity;
import com.lx.permission.PermissionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Splash, main screen, its menu and dialogs, each driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Refetched before each test; its shadow reports the latest popup window and the next started
     * activity, and its SharedPreferences hold what the app stores.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the adapter enabled and the permissions granted; tests that need a
        // refusal override this afterwards.
        TestBox.bluetoothOn();
    }

    // ---- features ----

    @Test
    public void splashGuideThenMainAndRemembered() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_splash).getVisibility());
        // One second of looper time lets the splash's delayed step run; with no guide flag stored
        // yet in a fresh test, that step shows the guide.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_guide).getVisibility());
        ViewGroup dots = splash.findViewById(R.id.ll_point);
        assertEquals(3, dots.getChildCount());
        androidx.viewpager.widget.ViewPager pager = splash.findViewById(R.id.vp_guide);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages, so its dot must be enabled, the first dot
        // disabled and the confirm button visible.
        pager.setCurrentItem(2);
        assertTrue(dots.getChildAt(2).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        View confirm = splash.findViewById(R.id.btn_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second splash in the same test sees the stored choice: the guide stays gone and the
        // main screen starts on its own after the delay.
        SplashActivity next = Robolectric.setupActivity(SplashActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, next.findViewById(R.id.rl_guide).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowIconNameSignalAndMeshTicks() {
        // A name saved under "<address>_NAME" in the DEVICE preferences replaces the advertised
        // name, so the first row must read "My bed" rather than YFRM-0001.
        app.getSharedPreferences("DEVICE", 0).edit().putString("00:11:22:33:44:55_NAME", "My bed").commit();
        // The trailing byte becomes manufacturer data;
        // groupNeedsAGroupDeviceFourCharactersAndATick shows that a remote without it cannot open
        // the mesh dialog on its own.
        TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58, (byte) 0x01);
        TestBox.advertise("00:11:22:33:44:66", "YFRM-0002", -70);
        MainActivity main = startMain().get();
        // A RecyclerView creates no child rows until it is measured and laid out.
        RecyclerView list = laidOut(main.findViewById(R.id.rv_list));
        assertEquals(2, list.getChildCount());
        // The tick is GONE in the main list and VISIBLE in the mesh list, so the same row layout
        // serves both.
        assertRow(list.getChildAt(0), "My bed", "-58 dBm", View.GONE);
        assertRow(list.getChildAt(1), "YFRM-0002", "-70 dBm", View.GONE);
        // a later scan's own object for the same remote finds its row
        BluetoothDevice again = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // This passes only if the adapter matches a remote by its address, because again is a new
        // instance and not the one the scan delivered.
        assertEquals("My bed", ((ListViewAdapter) list.getAdapter()).getBleDevice(again).getDevice_name());

        menu(main, R.id.tv_mesh);
        DialogFragment mesh = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mesh");
        RecyclerView meshList = laidOut(mesh.getView().findViewById(R.id.rv_list1));
        assertRow(meshList.getChildAt(0), "My bed", "-58 dBm", View.VISIBLE);
        // In the mesh list a row click ticks the row's checkbox; in the main list a click opens a
        // link instead, as the next test checks.
        meshList.getChildAt(0).performClick();
        assertTrue(((CheckBox) meshList.getChildAt(0).findViewById(R.id.item_check)).isChecked());
    }

    @Test
    public void menuVersionPhoneAndGroupCommands() throws Exception {
        // The manufacturer byte makes this remote eligible for the mesh dialog.
        BluetoothDevice bed = TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58, (byte) 0x01);
        MainActivity main = startMain().get();

        menu(main, R.id.tvVersion);
        // The expected text is the localized label, ": ", and the version name 1.0.
        assertEquals(main.getString(R.string.f_version) + ": 1.0", dialogText());

        menu(main, R.id.tvPhone);
        EditText number = dialogFragment(main, "updaterVersionShowDialog").getView().findViewById(R.id.et_phone_number);
        // The spaces are typed on purpose: reopening the dialog below must show the number
        // trimmed.
        number.setText(" 5550100 ");
        dialogFragment(main, "updaterVersionShowDialog").getView().findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.m_save_success), dialogText());
        // A successful save closes the phone dialog fragment as well as showing the message.
        assertNull(dialogFragment(main, "updaterVersionShowDialog"));
        menu(main, R.id.tvPhone);
        number = dialogFragment(main, "updaterVersionShowDialog").getView().findViewById(R.id.et_phone_number);
        assertEquals("5550100", number.getText().toString());
        // Dismissed by hand, so the mesh step below starts with no dialog fragment left over.
        dialogFragment(main, "updaterVersionShowDialog").dismiss();

        menu(main, R.id.tv_mesh);
        DialogFragment mesh = dialogFragment(main, "mesh");
        laidOut((RecyclerView) mesh.getView().findViewById(R.id.rv_list1)).getChildAt(0).performClick();
        ((EditText) mesh.getView().findViewById(R.id.et_group)).setText("Bed1");
        // Counts the links already open to the bed, because the group command opens its own link
        // on a worker thread and the wait below detects it by the count rising.
        int links = shadowOf(bed).getBluetoothGatts().size();
        mesh.getView().findViewById(R.id.btn_create_group).performClick();
        waitFor(() -> shadowOf(bed).getBluetoothGatts().size() > links);
        TestBox box = TestBox.accept(bed);
        // The final byte ba is the low byte of the sum of the others:
        // 0x6e+0x0c+0x04+0x42+0x65+0x64+0x31 = 442, and 442 & 0xFF = 186 = 0xba.
        assertEquals("6e0c04" + "42656431" + "ba", box.writes.get(0));
        // The success message is shown from the worker's result, so it is polled for rather than
        // asserted at once.
        waitFor(() -> main.getString(R.string.m_john_group).equals(dialogText()));

        mesh.getView().findViewById(R.id.btn_back).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = laidOut(main.findViewById(R.id.rv_list));
        // After leaving the mesh dialog, the main list hides the tick again.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_check).getVisibility());
        int before = shadowOf(bed).getBluetoothGatts().size();
        list.getChildAt(0).performClick();
        // The click must open exactly one new link.
        assertEquals(before + 1, shadowOf(bed).getBluetoothGatts().size());
    }

    @Test
    public void languageListTickedAndConfirmShowsChinese() {
        // The controller is kept because confirming a language rebuilds the screen, and the test
        // reads the rebuilt one back through controller.get().
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        menu(main, R.id.tv_lang);
        DialogFragment lang = dialogFragment(main, "LangDialog");
        ListView rows = laidOut(lang.getView().findViewById(R.id.listView));
        // Exactly two languages are offered, and English is ticked when none has been chosen.
        assertEquals(2, rows.getChildCount());
        RadioButton english = (RadioButton) rows.getChildAt(0);
        RadioButton chinese = (RadioButton) rows.getChildAt(1);
        assertEquals("English", english.getText().toString());
        assertTrue(english.isChecked());
        chinese.performClick();
        // The list is laid out again so the rows reflect the new tick before confirming.
        laidOut(rows);
        lang.getView().findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();

        MainActivity recreated = controller.get();
        // The rebuilt screen's menu label must now show the Chinese text.
        assertEquals("更多", ((TextView) recreated.findViewById(R.id.iv_more)).getText().toString());
        menu(recreated, R.id.tv_lang);
        ListView again = laidOut(dialogFragment(recreated, "LangDialog").getView().findViewById(R.id.listView));
        // Reopening the dialog must tick the second row, the stored choice.
        assertTrue(((RadioButton) again.getChildAt(1)).isChecked());
    }

    @Test
    public void wifiListsNetworksTogglesPasswordAndSends() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // Three results, one of them with an empty SSID; the popup below must list only two.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", -75), network("", -40), network("Guest", -45)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // Home is the connected network, so the dialog's SSID field is filled with it.
        shadowOf(wifi).setConnectionInfo(info);
        MainActivity main = startMain().get();

        menu(main, R.id.tv_wifi);
        // The Wi-Fi menu item first opens PermissionManager's screen; only a grant lets the dialog
        // appear.
        answer(PackageManager.PERMISSION_GRANTED);
        View dialog = dialogFragment(main, "WifiDialog").getView();
        assertEquals("Home", ((EditText) dialog.findViewById(R.id.etSsid)).getText().toString());
        dialog.findViewById(R.id.ivArrow).performClick();
        // The arrow opens a popup whose whole content is the network ListView.
        ListView networks = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, networks.getAdapter().getCount());
        View row = networks.getAdapter().getView(1, null, networks);
        assertEquals("Guest", ((TextView) row.findViewById(R.id.tvWifiSsid)).getText().toString());
        // Guest at -45 gets signal level 4; index 0 gets level 2, which matches Home's -75.
        assertEquals(R.drawable.ic_wifi_signal_4, shadowOf(((ImageView) row.findViewById(R.id.ivWifiSignal)).getDrawable()).getCreatedFromResId());
        row = networks.getAdapter().getView(0, null, networks);
        assertEquals(R.drawable.ic_wifi_signal_2, shadowOf(((ImageView) row.findViewById(R.id.ivWifiSignal)).getDrawable()).getCreatedFromResId());

        EditText pwd = dialog.findViewById(R.id.etPwd);
        // Each click on the eye toggles the field between plain text and password input.
        dialog.findViewById(R.id.ivEye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        dialog.findViewById(R.id.ivEye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        dialog.findViewById(R.id.btnConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("WifiScanDialog") instanceof WifiScanDialog);
        // Closing the Wi-Fi dialog must not stop the scan dialog from finishing and reporting.
        dialogFragment(main, "WifiDialog").dismiss(); // closed while the scan runs
        // The scan dialog works on a timer thread, so its "ok" toast is polled for; once done, its
        // fragment must be gone.
        waitFor(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WifiScanDialog"));
    }

    @Test
    public void rationaleAndRejectListThePermissions() {
        MainActivity main = startMain().get();
        // With a rationale due for fine location, the refusal below shows the explanation instead
        // of closing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        menu(main, R.id.tv_wifi);
        answer(PackageManager.PERMISSION_DENIED);
        // Expected layout: header, a blank line, then each refused permission numbered from 1 on
        // its own line.
        String list = main.getString(com.lx.permission.R.string.dialog_need_permission) + "\n\n1."
                + main.getString(com.lx.permission.R.string.dialog_access_fine_location_permission) + "\n";
        assertEquals(list, dialogText());
        // Because of the refusal, the Wi-Fi dialog never opens.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WifiDialog"));

        // OK on the rationale asks again; a second refusal is final
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The rationale flag is now false, so the second refusal counts as final and the
        // go-to-settings line is appended to the same list.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(list + main.getString(com.lx.permission.R.string.dialog_permission_is_prohibit_go_setting), dialogText());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = startMain().get();
        // The app ends the process on exit; a manager whose checkExit throws keeps the test JVM
        // alive and exposes the exit status.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so only exit changes and the finally block can put the
            // old manager back.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the exit call into an exception carrying its status.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            assertEquals(main.getString(R.string.m_press_again_to_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            // Real sleep, not looper time: waiting 2.1 s passes the two-second window, so the next
            // press counts as a first press again.
            Thread.sleep(2100);
            // Cleared so the next assertion must see a newly shown toast.
            ShadowToast.reset();
            back(main);
            assertEquals(main.getString(R.string.m_press_again_to_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            SecurityException exit = null;
            try {
                // The third press comes within two seconds of the second, so it must call exit
                // with status 0.
                back(main);
            } catch (SecurityException e) {
                exit = e;
            }
            assertEquals("exit 0", exit == null ? null : exit.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests run under the usual manager.
            System.setSecurityManager(old);
        }
        // The screen was also finishing by the time exit was called.
        assertTrue(main.isFinishing());
    }

    // ---- rules ----

    @Test
    public void guideIsRememberedOnlyBySkipOrConfirm() {
        SplashActivity touched = Robolectric.setupActivity(SplashActivity.class);
        // A touch on the splash moves on to the main screen without storing the guide flag.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotNull(shadowOf(touched).getNextStartedActivity());
        // GUIDE_KEY is read with a default of false, so an absent flag counts as not remembered.
        assertFalse(app.getSharedPreferences("GUIDE", 0).getBoolean("GUIDE_KEY", false));
        SplashActivity skipped = Robolectric.setupActivity(SplashActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, skipped.findViewById(R.id.rl_guide).getVisibility());
        // Skip stores the flag, as confirm does in splashGuideThenMainAndRemembered.
        skipped.findViewById(R.id.tv_skip).performClick();
        assertTrue(app.getSharedPreferences("GUIDE", 0).getBoolean("GUIDE_KEY", false));
    }

    @Test
    public void permissionListIsNumberedAndGrantedGivesTheRegisteredId() {
        MainActivity main = startMain().get();
        List<Integer> ids = new ArrayList<>();
        // Registers id 7; a full grant must report that id to the callback.
        PermissionManager.getInstance().setIPermissionCallback(ids::add, 7);
        PermissionManager.getInstance().requestPermission(main, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        // No rationale is set, so two refusals give both permissions numbered 1 and 2, followed by
        // the settings line.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertTrue(dialogText().endsWith("\n\n1." + main.getString(com.lx.permission.R.string.dialog_camera_permission)
                + "\n2." + main.getString(com.lx.permission.R.string.dialog_record_audio_permission) + "\n"
                + main.getString(com.lx.permission.R.string.dialog_permission_is_prohibit_go_setting)));
        PermissionManager.getInstance().requestPermission(main, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The refused request reported nothing, and the granted one reported 7 exactly once.
        assertEquals(Arrays.asList(7), ids);
    }

    @Test
    public void groupNeedsAGroupDeviceFourCharactersAndATick() {
        // No manufacturer data, so this remote alone cannot be grouped.
        TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58);
        MainActivity main = startMain().get();
        menu(main, R.id.tv_mesh);
        assertEquals(main.getString(R.string.m_can_not_group), dialogText());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("mesh"));

        BluetoothDevice bed = TestBox.advertise("00:11:22:33:44:66", "YFRM-0002", -60, (byte) 0x01);
        // Ten seconds of looper time run what the first scan posted, then a new scan is started
        // directly so the group-capable remote is found.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        main.scanLeDevice(true);
        ShadowLooper.idleMainLooper();
        menu(main, R.id.tv_mesh);
        View mesh = dialogFragment(main, "mesh").getView();
        ((EditText) mesh.findViewById(R.id.et_group)).setText(" Bed ");
        // " Bed " is rejected; the test title asks for four characters, and trimmed it has three.
        mesh.findViewById(R.id.btn_create_group).performClick();
        assertEquals(main.getString(R.string.m_error_group_name_error), dialogText());
        ((EditText) mesh.findViewById(R.id.et_group)).setText("Bed1");
        mesh.findViewById(R.id.btn_create_group).performClick();
        // A valid name with no ticked row asks for a device, and remove asks the same.
        assertEquals(main.getString(R.string.m_select_device), dialogText());
        mesh.findViewById(R.id.btn_remove_group).performClick();
        assertEquals(main.getString(R.string.m_select_device), dialogText());
        // None of the refused commands opened a link to the remote.
        assertEquals(0, shadowOf(bed).getBluetoothGatts().size());
    }

    @Test
    public void groupFailureClosesTheLoadingAndSaysSo() throws Exception {
        BluetoothDevice plain = TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58, (byte) 0x01);
        BluetoothDevice bed = TestBox.advertise("00:11:22:33:44:66", "YFRM-0002", -60, (byte) 0x01);
        MainActivity main = startMain().get();
        menu(main, R.id.tv_mesh);
        View mesh = dialogFragment(main, "mesh").getView();
        laidOut((RecyclerView) mesh.findViewById(R.id.rv_list1)).getChildAt(0).performClick();
        laidOut((RecyclerView) mesh.findViewById(R.id.rv_list1)).getChildAt(1).performClick();
        ((EditText) mesh.findViewById(R.id.et_group)).setText("Bed1");
        mesh.findViewById(R.id.btn_create_group).performClick();
        // The command works on a worker thread, so each link is waited for before it is answered.
        waitFor(() -> shadowOf(plain).getBluetoothGatts().size() > 0);
        // The first remote offers a different service, so it lacks the expected one; the second
        // answers normally, yet the group as a whole must report failure.
        TestBox.accept(plain, "0000180a-0000-1000-8000-00805f9b34fb", Constant.UUID_CHARACTERISTIC_READ_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1);
        waitFor(() -> shadowOf(bed).getBluetoothGatts().size() > 0);
        TestBox.accept(bed);
        waitFor(() -> main.getString(R.string.m_group_failure).equals(dialogText()));
        // The loading dialog must be cleared to null, not left up behind the failure message.
        assertNull(Utils.getUtils(main).loadingDialog);
    }

    @Test
    public void groupDialogStaysUpOnATouchOutside() {
        TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58, (byte) 0x01);
        MainActivity main = startMain().get();
        menu(main, R.id.tv_mesh);
        Dialog dialog = dialogFragment(main, "mesh").getDialog();
        // An outside touch is dispatched straight to the dialog; it must still be showing
        // afterwards.
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void everyLanguageSwitchShowsTheChosenLanguage() {
        ActivityController<MainActivity> controller = startMain();
        // Row (i + 1) % 2 picks rows 1, 0, 1, switching to Chinese, then English, then Chinese,
        // and the labels must follow each switch.
        String[] more = {"更多", "More", "更多"};
        for (int i = 0; i < more.length; i++) {
            menu(controller.get(), R.id.tv_lang);
            View lang = dialogFragment(controller.get(), "LangDialog").getView();
            laidOut((ListView) lang.findViewById(R.id.listView)).getChildAt((i + 1) % 2).performClick();
            lang.findViewById(R.id.btn_confirm).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(more[i], ((TextView) controller.get().findViewById(R.id.iv_more)).getText().toString());
        }
        // A fresh start through the splash keeps the last choice, so it is stored beyond the
        // activity.
        assertEquals("更多", ((TextView) startMain().get().findViewById(R.id.iv_more)).getText().toString());
    }

    @Test
    public void grantingTheBluetoothPermissionStartsTheScan() {
        // With scan and connect refused, the main screen must request them at startup, using
        // request code 6.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58);
        MainActivity main = startMain().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(asked);
        // The grant is recorded in the shadow first and then reported through the callback with
        // the same code 6; the scan that follows must fill one row.
        main.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, TestBox.rows(main).getChildCount());
    }

    // ---- the host's part ----

    /** Launcher start, splash skipped, main screen up and its first scan delivered. */
    private ActivityController<MainActivity> startMain() {
        // Skipping the guide also stores its flag, so later splashes in the same test go straight
        // to the main screen.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        splash.findViewById(R.id.tv_skip).performClick();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Lets the first scan result reach the list before the test looks at it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void menu(MainActivity main, int item) {
        main.findViewById(R.id.iv_more).performClick();
        // Each item lives in the popup that the click on iv_more just opened, so the latest popup
        // window is the one to search.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the permission screen PermissionManager opened. */
    private void answer(int... results) {
        // Fails at once if PermissionManager did not start its screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Results are matched to the requested permissions by position; request code 1 is assumed
        // to be what the screen used.
        screen.onRequestPermissionsResult(1, asked, results);
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialogFragment(MainActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one has no message view, so callers can compare
        // against null.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static <T extends View> T laidOut(T view) {
        // A fixed 1080×1920 exact size, so lists create rows for every item the tests read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static void assertRow(View row, String name, String rssi, int tickVisibility) {
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
        assertEquals(name, ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals(rssi, ((TextView) row.findViewById(R.id.item_rssi)).getText().toString());
        assertEquals(tickVisibility, row.findViewById(R.id.item_check).getVisibility());
    }

    private static android.net.wifi.ScanResult network(String ssid, int level) {
        // The no-argument constructor and the public fields are enough, since the dialog reads
        // only SSID and level.
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    private static void back(MainActivity main) {
        // The app handles back on key up, so the test sends an up event rather than calling
        // onBackPressed.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Worker threads (group commands, the Wi-Fi timer) run in real time; the main looper is idled meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so work
        // that worker threads post there can run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
