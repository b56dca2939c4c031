/*
 * Drives the app's main, settings and remote screens and its mesh dialog under Robolectric while
 * TestBox plays the Bluetooth box, and checks what Utils holds and what the box receives. Most
 * tests scan through MainActivity, tap a row and let TestBox.accept finish the GATT link; the
 * connect helper bundles these steps. Frames the box receives are compared as lowercase hex
 * strings in box.writes, and the box answers through box.reply. Work done on app threads is
 * awaited with waitFor, which polls and idles the main looper until a condition holds or 5 s pass.
 */
package com.lordetor.rmcontrol.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.activity.SettingActivity;
import com.lordetor.rmcontrol.fragment.MeshDialogFragment;
import com.lordetor.rmcontrol.view.RichButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Scan, connect and talk to a remote, driven through the app's own screens while
 * {@link TestBox} plays the control box.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Two fixed remote addresses. A is the one the connect helper links; B is the second remote in
     * the listing, switching and mesh tests.
     */
    private static final String A = "00:11:22:33:44:55";
    private static final String B = "00:11:22:33:44:66";

    @Before
    public void setUp() {
        // Scanning is refused without an enabled adapter and a location provider, as the later
        // scan test shows, so both are turned on before each test.
        TestBox.bluetoothOn();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // FileProvider (SettingActivity) caches its roots statically; each test has new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // ------------------------------------------------------------------ features

    @Test
    public void scanListsEachKnownRemoteOnceStrongestFirstAndEndsByItself() {
        // A is advertised twice, yet the list must hold it once. At -40 it ranks above B at -60
        // and the third remote at -75. The fifth name is the strongest at -30, but its prefix is
        // dropped from the list.
        TestBox.advertise(A, "YFRM-0001", -45);
        TestBox.advertise(A, "YFRM-0001", -40);
        TestBox.advertise(B, "FWRM-0002", -60);
        TestBox.advertise("00:11:22:33:44:77", "QRRM-0003", -75);
        TestBox.advertise("00:11:22:33:44:88", "ABCD-0004", -30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets scan results posted to the main looper reach the list before the test reads it.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("YFRM-0001", "FWRM-0002", "QRRM-0003"), names(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());
        // Advancing the clock 10 s lets the scan's own timeout fire, so the test never calls stop
        // itself.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(Utils.getInstance().isScanning());
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void tappingARowConnectsThroughAnyKnownServiceAndOpensTheRemote() {
        BluetoothDevice remote = TestBox.advertise(A, "YFRM-0001", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Utils utils = Utils.getInstance();
        // Tapping the first row stops the scan and shows the loading dialog before any GATT
        // callback arrives.
        TestBox.rows(main).getChildAt(0).performClick();
        assertFalse(utils.isScanning());
        assertTrue(utils.loadingDialog.isShow());
        // Accepts on the N1 service instead of the default, so the connect is shown to work with
        // more than one known service.
        TestBox box = TestBox.accept(remote, Constant.UUID_SERVICE_N1, Constant.UUID_CHARACTERISTIC_READ_N1, Constant.UUID_CHARACTERISTIC_WRITE_N1);

        // Once the link is ready the loading dialog is released (null), not just hidden.
        assertNull(utils.loadingDialog);
        assertTrue(utils.isConnected);
        assertEquals(box.gatt, Utils.bleGatt);
        assertEquals(remote, Utils.bleDevice.device);
        assertEquals(UUID.fromString(Constant.UUID_CHARACTERISTIC_WRITE_N1), utils.bleGattCharacteristicWrite.getUuid());
        // The first descriptor of the read characteristic must hold the notification-enable value
        // so that replies from the box are delivered.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, box.read.getDescriptors().get(0).getValue());
        assertEquals("YFRM-0001", utils.bleAvName);
        // Going by this expectation, the interface number is the name's first four letters in
        // lower case: YFRM-0001 gives yfrm.
        assertEquals("yfrm", utils.localInterfaceNo);
        assertEquals(0, utils.blePosition);
        assertEquals(RemoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void framesGetTheirChecksumKeysRepeatLongPacketsSplitAndNothingGoesOutUnlinked() {
        TestBox box = connect();
        Utils utils = Utils.getInstance();
        // Drops the writes made while connecting, so the list holds only this test's frames.
        box.writes.clear();
        // A four-byte frame goes out as five bytes. The expected last byte is the low byte of the
        // sum of the first four: 0x6e+0x91+0x00+0x01 = 0x100, giving 00.
        Utils.sendBytesData(new Byte[]{0x6E, (byte) 0x91, 0x00, 0x01});
        // This frame is expected three times in the writes. Its last byte a0 is
        // 0x6e+0x01+0x00+0x31.
        utils.sendData(2, Utils.hexStringToBytes("31"));
        StringBuilder packet = new StringBuilder();
        // Builds 45 bytes, 00 to 2c, as 90 hex characters.
        for (int i = 0; i < 45; i++) {
            packet.append(String.format("%02x", i));
        }
        // The 90 characters go out as pieces of 40, 40 and 10 characters, that is 20, 20 and 5
        // bytes.
        utils.splitPacketSend(packet.toString());
        assertEquals(Arrays.asList("6e91000100", "6e010031a0", "6e010031a0", "6e010031a0",
                packet.substring(0, 40), packet.substring(40, 80), packet.substring(80)), box.writes);

        // After the box drops the link, neither send path writes anything, so the count stays at
        // the seven writes above.
        box.disconnect();
        assertFalse(utils.isConnected);
        Utils.sendBytesData(new Byte[]{0x6E, (byte) 0x94, 0x00, 0x00});
        utils.splitPacketSend("6e01");
        assertEquals(7, box.writes.size());
    }

    @Test
    public void settingsAsksForFeaturesAndEveryReplyReachesTheObservers() {
        TestBox box = connect();
        box.writes.clear();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // One second is enough for the settings screen to send its three queries.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("6e08010178", "6e0a000179", "6e1a000088"), box.writes);

        // Each row starts hidden and shows only after the box answers the matching query, so every
        // reply is shown to reach the screen.
        int[] rows = {R.id.ll_alarm_clock, R.id.ll_led_lamp, R.id.ll_aroma};
        String[] replies = {"6e09010078", "6e0e00017d", "6e1a000189"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(View.GONE, setting.findViewById(rows[i]).getVisibility());
            box.reply(replies[i]);
            assertEquals(View.VISIBLE, setting.findViewById(rows[i]).getVisibility());
        }
    }

    @Test
    public void settingsBackKeepsTheLinkRemoteBackDropsItAndATouchReconnects() throws Exception {
        TestBox box = connect();
        Utils utils = Utils.getInstance();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Leaving settings finishes only that screen and keeps the GATT link open.
        setting.findViewById(R.id.btn_back).performClick();
        assertTrue(setting.isFinishing());
        assertTrue(utils.isConnected);
        assertFalse(shadowOf(box.gatt).isClosed());

        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The box drops the link while the remote screen is open.
        box.disconnect();
        assertFalse(utils.isConnected);
        RichButton key = find(remote.getWindow().getDecorView(), RichButton.class);
        // A touch on a key while unlinked starts a reconnect and shows the loading dialog.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(utils.loadingDialog.isShow());
        BluetoothDevice device = box.gatt.getDevice();
        // The reconnect runs off the main thread. A second GATT object on the same device shows
        // that a new connect was made.
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() == 2);
        TestBox again = TestBox.accept(device);
        assertTrue(utils.isConnected);
        assertNull(utils.loadingDialog);
        assertEquals(again.gatt, Utils.bleGatt);

        // Back on the remote screen closes the GATT, clears the connected flag and empties the
        // GATT list.
        remote.findViewById(R.id.btn_back).performClick();
        assertTrue(remote.isFinishing());
        assertTrue(shadowOf(again.gatt).isClosed());
        assertFalse(utils.isConnected);
        assertTrue(Utils.mBluetoothGattList.isEmpty());
    }

    @Test
    public void meshDialogJoinsEachTickedRemoteInTurnToTheGroup() throws Exception {
        // Both remotes get the trailing 0x01 byte, as in every mesh test; the scan-only tests
        // advertise without it.
        BluetoothDevice first = TestBox.advertise(A, "YFRM-0001", -50, (byte) 0x01);
        BluetoothDevice second = TestBox.advertise(B, "FWRM-0002", -60, (byte) 0x01);
        MeshDialogFragment mesh = openMesh();
        Utils utils = Utils.getInstance();
        // The dialog's list must be measured and laid out before it has child rows to click.
        RecyclerView list = layout(mesh.getView().findViewById(R.id.rv_list1));
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        ((EditText) mesh.getView().findViewById(R.id.et_group)).setText("Room");
        // With both rows ticked and a group name set, creating the group starts a batch behind the
        // loading dialog.
        mesh.getView().findViewById(R.id.btn_create_group).performClick();
        assertTrue(utils.loadingDialog.isShow());

        // Remotes are joined one at a time: the second has no GATT until the first is accepted.
        waitFor(() -> shadowOf(first).getBluetoothGatts().size() == 1);
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());
        TestBox box = TestBox.accept(first);
        // MESH_STATUS is 2 while the first box is linked and back to 0 once both are done.
        assertEquals(2, utils.MESH_STATUS);
        waitFor(() -> shadowOf(second).getBluetoothGatts().size() == 1);
        TestBox box2 = TestBox.accept(second);
        // Each box receives exactly one frame, both receive the same one, and both links are then
        // closed.
        assertEquals(Arrays.asList("6e0c04526f6f6d1b"), box.writes);
        assertEquals(box.writes, box2.writes);
        assertTrue(shadowOf(box.gatt).isClosed() && shadowOf(box2.gatt).isClosed());
        assertEquals(0, utils.MESH_STATUS);
        // The batch ends on an app thread, so the test polls for the dialog release before reading
        // the result message.
        waitFor(() -> utils.loadingDialog == null);
        assertEquals(mesh.getString(R.string.m_john_group), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void savedAliasAndIconAreKeptPerDeviceAndListedOnTheNextScan() {
        // B is advertised at -70 so it lists after A, which connect advertises at -50.
        TestBox.advertise(B, "FWRM-0002", -70);
        connect();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) setting.findViewById(R.id.et_device_name)).setText(" Bedroom ");
        setting.findViewById(R.id.btn_save).performClick();
        assertEquals(setting.getString(R.string.m_save_success), message(ShadowDialog.getLatestDialog()));
        setting.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A is now listed under its saved alias. B has nothing saved and keeps its advertised
        // name.
        assertEquals(Arrays.asList("Bedroom", "FWRM-0002"), names(main));
        // Alias and icon are stored under the device address, so B has no saved name.
        assertTrue(Utils.readStringFromLocate("DEVICE", A, "ICON") != null);
        assertNull(Utils.readStringFromLocate("DEVICE", B, "NAME"));
    }

    // ------------------------------------------------------------------ rules and failure paths

    @Test
    public void aSecondScanIsIgnoredRefreshRescansAndScanningNeedsBluetoothAndLocation() throws Exception {
        TestBox.advertise(A, "YFRM-0001", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A second scan request while one is running leaves exactly one active scan.
        Utils.getInstance().scanLeDevice(true, Utils.MODE_DATA, 0);
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestBox.advertise(B, "FWRM-0002", -40);
        // Refresh after the first scan timed out scans again and finds B, which at -40 now lists
        // above A.
        refresh(main);
        assertEquals(Arrays.asList("FWRM-0002", "YFRM-0001"), names(main));
        // No remote here was advertised with the extra 0x01 byte, and the mesh menu answers with
        // the cannot-group message.
        menuMesh(main);
        assertEquals(main.getString(R.string.m_can_not_group), message(ShadowDialog.getLatestDialog()));

        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, refresh starts no scan and asks for
        // location instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        refresh(main);
        assertFalse(Utils.getInstance().isScanning());
        assertEquals(main.getString(R.string.m_turn_on_gps_to_scan_ble), message(ShadowDialog.getLatestDialog()));

        // With the adapter off, a scan request starts the system enable-Bluetooth activity for a
        // result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.scanLeDevice(true);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void hexHelpersParseAsTheCallersUseThem() {
        // Hex digits are read in either case: FF800a gives 0xFF, 0x80, 0x0A.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x80, 0x0A}, Utils.hexStringToBytes("FF800a"));
        assertEquals(0x5F, Utils.hexToInt("5f"));
        // Big-endian in four bytes: 300 is 0x0000012C.
        assertArrayEquals(new byte[]{0x00, 0x00, 0x01, 0x2C}, Utils.intToBytes(300));
        // 170 / 2.54 = 66.929..., rounded to one decimal place, gives 66.9.
        assertEquals(66.9f, Utils.getInstance().getFloatNum(170f / 2.54f, 1), 0f);
    }

    @Test
    public void tableRepliesReachTheLiftingListenerAndTheOldTableHidesItsKeysOnce() {
        TestBox box = connect();
        Utils utils = Utils.getInstance();
        List<String> calls = new ArrayList<>();
        // Both listeners append to one list, so the assertion checks the exact order of callbacks
        // across all five replies.
        utils.setITableOld(visible -> calls.add("visible " + visible));
        utils.setLiftingLisenter(new LiftingLisenter() {
            public void setInitHeight(float mm, float inch) { calls.add("init " + mm + " " + inch); }
            public void setUnit(String unit) { calls.add("unit " + unit); }
            public void setRange(float min, float max) { calls.add("range " + min + " " + max); }
            public void setHeight(float mm, float inch) { calls.add("height " + mm + " " + inch); }
        });
        utils.setOldPack(null);
        // Each inch value is the mm value / 2.54 rounded to one decimal, for example 70.8 / 2.54 =
        // 27.87, giving 27.9, and 100 / 2.54 = 39.37, giving 39.4.
        box.reply("6e94070807000c0c0000");
        box.reply("6e92000101");
        box.reply("6e900a0001");
        box.reply("6e08070800");
        box.reply("6e08070900");
        // The old-table listener is told visible true once and visible false once, not on every
        // reply.
        assertEquals(Arrays.asList("visible true", "range 70.0 121.2", "init 70.8 27.9", "unit 00", "unit 01",
                "height 100.0 39.4", "visible false", "height 70.8 27.9", "height 70.9 27.9"), calls);
    }

    @Test
    public void aRemoteThatDoesNotConnectOrLacksTheServiceOpensNothing() {
        BluetoothDevice remote = TestBox.advertise(A, "YFRM-0001", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Utils utils = Utils.getInstance();

        TestBox.rows(main).getChildAt(0).performClick();
        // The first tap creates one GATT object. Its callback is invoked directly to report status
        // 133 with the link down.
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertNull(utils.loadingDialog);
        assertEquals(main.getString(R.string.m_connect_failure), message(ShadowDialog.getLatestDialog()));

        // The second tap connects, but the box offers only the 180a service, which the app does
        // not use.
        TestBox.rows(main).getChildAt(0).performClick();
        TestBox box = TestBox.accept(remote, "0000180a-0000-1000-8000-00805f9b34fb", Constant.UUID_CHARACTERISTIC_READ_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1);
        assertNull(utils.loadingDialog);
        assertEquals(main.getString(R.string.m_no_service), message(ShadowDialog.getLatestDialog()));
        // With no usable service the link is closed again and no screen opens.
        assertTrue(shadowOf(box.gatt).isClosed());
        assertFalse(utils.isConnected);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tappingAnotherRowWhileLinkedSwitchesWithoutAFailureMessage() {
        TestBox first = connect();
        // At -90, B is weaker than A and becomes the second row.
        TestBox.advertise(B, "FWRM-0002", -90);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten seconds let the scan end before the row is tapped.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestBox.rows(main).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping B closes A's GATT first and then connects B.
        assertTrue(shadowOf(first.gatt).isClosed());
        assertTrue(Utils.getInstance().loadingDialog.isShow());
        TestBox second = TestBox.accept(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(B));
        assertEquals(second.gatt, Utils.bleGatt);
        assertEquals("fwrm", Utils.getInstance().localInterfaceNo);
        // No dialog left showing may have a message view, so closing A is not reported as a
        // connect failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(android.R.id.message) != null);
        }
    }

    @Test
    public void aMeshBatchWithNoAnswerEndsAfter12SecondsWithAFailureMessage() throws Exception {
        BluetoothDevice remote = TestBox.advertise(A, "YFRM-0001", -50, (byte) 0x01);
        MeshDialogFragment mesh = openMesh();
        Utils utils = Utils.getInstance();
        layout(mesh.getView().findViewById(R.id.rv_list1)).getChildAt(0).performClick();
        // Removing from the group uses exit mode, and MESH_STATUS is 1 while waiting for the box.
        mesh.getView().findViewById(R.id.btn_remove_group).performClick();
        waitFor(() -> shadowOf(remote).getBluetoothGatts().size() == 1);
        assertEquals(Utils.MODE_CMD_EXIT, Utils.mMODE_TYPE);
        assertEquals(1, utils.MESH_STATUS);

        // The box is never accepted. After 12 s the batch gives up: MESH_STATUS becomes 3, the
        // GATT is closed and the failure message shows.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(3, utils.MESH_STATUS);
        assertNull(utils.loadingDialog);
        assertTrue(shadowOf(shadowOf(remote).getBluetoothGatts().get(0)).isClosed());
        assertEquals(mesh.getString(R.string.m_group_failure), message(ShadowDialog.getLatestDialog()));
    }

    // ------------------------------------------------------------------ driving the screens

    /** Main screen lists remote A ("YFRM-0001"), the row is tapped and the box accepts on W1. */
    private static TestBox connect() {
        BluetoothDevice remote = TestBox.advertise(A, "YFRM-0001", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TestBox.rows(main).getChildAt(0).performClick();
        return TestBox.accept(remote);
    }

    private static MeshDialogFragment openMesh() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        menuMesh(main);
        // MainActivity adds the dialog under the tag mesh.
        return (MeshDialogFragment) main.getSupportFragmentManager().findFragmentByTag("mesh");
    }

    private static void menuMesh(MainActivity main) {
        // The mesh entry sits in a popup window opened by the more icon, so it is found through
        // the latest popup's content view.
        main.findViewById(R.id.iv_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_mesh).performClick();
        ShadowLooper.idleMainLooper();
    }


    private static RecyclerView layout(RecyclerView list) {
        // Without a layout pass the RecyclerView has no child rows. Measuring, then laying out at
        // 1080 by 1920, makes it create them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads the name text of each visible row in display order, so tests can check both filtering
     * and sort order.
     */
    private static List<String> names(MainActivity main) {
        RecyclerView list = TestBox.rows(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    private static void refresh(MainActivity main) throws Exception {
        // The refresh listener is a private field. Calling it directly runs the same path a swipe
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.srl_refresh))).onRefresh();
        ShadowLooper.idleMainLooper();
    }

    private static android.bluetooth.le.BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Searches depth-first and returns the first view of the given type, the starting view
     * included, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until a worker thread of the app has done its part (at most 5 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps in 50 ms steps and idles the main looper each time, so callbacks posted by app
        // threads run. The final assert fails the test if 5 s pass first.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
