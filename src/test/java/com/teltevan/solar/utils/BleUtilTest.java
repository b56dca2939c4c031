/*
 * Tests BleUtil against TestBox and the Robolectric Bluetooth shadows: scanning with RSSI updates,
 * single, group and multi-device connects, sending frames, held keys and timed tasks, and stored
 * groups, aliases and interface numbers. BleUtil reports progress as BleStatusEvent on the default
 * EventBus. The test subscribes itself and collects these events in a synchronized list, and
 * take() returns the statuses seen so far and clears them, so each step checks only its own
 * events. setUp resets the Ble library, the UUID map and the BleUtil singleton; await polls for up
 * to 5 s for conditions that other threads set.
 */
package com.teltevan.solar.utils;

import static com.haojiang.mh.ui.event.BleStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.haojiang.mh.bean.GroupInfo;
import com.haojiang.mh.ui.enums.EGroupType;
import com.haojiang.mh.ui.event.BleStatus;
import com.haojiang.mh.ui.event.BleStatusEvent;
import com.haojiang.mh.ui.utils.UuidUtil;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.bean.BleRssiDevice;
import com.lordetor.rmcontrol.bean.GattBean;
import com.lordetor.rmcontrol.bean.GroupValue;
import com.lordetor.rmcontrol.bean.TaskData;
import com.lordetor.rmcontrol.bean.TaskOper;
import com.lordetor.rmcontrol.enums.EGroupResult;
import com.lordetor.rmcontrol.enums.ERxType;
import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;
import com.lx.permission.PermissionActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.com.heaton.blelibrary.ble.Ble;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {
    /**
     * Three remote addresses used across the tests.
     */
    private static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66", C = "00:11:22:33:44:77";
    /**
     * Two frames as the box receives them, in hex. Each last byte is the low byte of the sum of
     * the first four: 0x6e+0x01+0x00+0x05 = 0x74 and 0x6e+0x01+0x00+0x6e = 0xdd.
     */
    private static final String KEY = "6e01000574", END = "6e01006edd";
    /**
     * EventBus delivers on the posting thread by default, which may be an app thread while the
     * test reads, so the list is synchronized.
     */
    private final List<BleStatusEvent> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private BleUtil u;

    @Before
    public void setUp() throws Exception {
        // Ble and BleUtil outlive a test: end a scan left running, forget old links and make
        // BleUtil again on this test's application.
        Ble.<BleRssiDevice>getInstance().stopScan();
        Ble.<BleRssiDevice>getInstance().getConnectedDevices().clear();
        UuidUtil.INSTANCE.getCurUuidMap().clear();
        // Clearing the private static bleUtil field makes Companion.instance() build a new BleUtil
        // on this test's application.
        Field single = BleUtil.class.getDeclaredField("bleUtil");
        single.setAccessible(true);
        single.set(null, null);
        app = RuntimeEnvironment.getApplication();
        TestBox.bluetoothOn();
        // Declares BLE support so the feature checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        location(true);
        // Gives every media source a 100 ms duration and no preparation delay, so any MediaPlayer
        // opened in a test can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        u = BleUtil.Companion.instance();
        // Registered after BleUtil is built, and unregistered in tearDown so one test's subscriber
        // does not receive the next test's events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BleStatusEvent event) {
        events.add(event);
    }

    // ---- features ----

    @Test
    public void scanListsEachRemoteOnceUnderItsAliasAndRefreshesRssi() throws Exception {
        // The alias is saved before the scan, so the found device is listed under Bed instead of
        // its name.
        u.saveDeviceAlias(A, "Bed");
        TestBox.advertise(A, "YFRM-0001", -60);
        TestBox.advertise(B, "ABCD-0002", -60); // no layout fabcd: dropped
        // C is put in the list beforehand and is never advertised. After the scan starts the list
        // holds only A.
        u.getBleRssiDeviceList().add(new BleRssiDevice(C, "YFRM-0003"));
        u.startScan();
        // The scan starts on another thread, so the test waits for the flag before reading events.
        await(u::isScanning);
        assertEquals(asList(SCAN_START, SCAN_FOUND), take());
        assertEquals(1, u.getBleRssiDeviceList().size());
        BleRssiDevice bed = u.getBleRssiDeviceList().get(0);
        assertEquals("Bed", bed.getDeviceAlias());

        // Deliveries call the scan callbacks directly, as if the adapter had seen the
        // advertisement.
        deliver(A, "YFRM-0001", -50);
        deliver(A, "YFRM-0001", -40); // within 2 s of the last change: ignored
        assertEquals(-50, bed.getRssi());
        Thread.sleep(2100); // BleUtil reads the wall clock
        deliver(A, "YFRM-0001", -40);
        assertEquals(-40, bed.getRssi());
        assertEquals("0", events.get(0).getData());
        assertEquals(asList(SCAN_RSSI_CHANGED, SCAN_RSSI_CHANGED), take());

        // With the filter off, B's unknown prefix is accepted, and B is appended as the second
        // entry under its name.
        u.setDeviceFilter(false);
        deliver(B, "ABCD-0002", -70);
        assertEquals("ABCD-0002", u.getBleRssiDeviceList().get(1).getDeviceAlias());
        // The scan stops by itself after 10 s of looper time and posts SCAN_STOP.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(asList(SCAN_FOUND, SCAN_STOP), take());

        u.startScan();
        await(u::isScanning);
        // Failing every registered callback ends this scan with SCAN_FAILED, after the start and
        // the two devices found again.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals(asList(SCAN_START, SCAN_FOUND, SCAN_FOUND, SCAN_FAILED), take());
    }

    @Test
    public void connectsSinglesGroupsAndAddressesWithTheEventsOfTheirType() throws Exception {
        BleRssiDevice a = new BleRssiDevice(A, "YFRM-0001");
        // A single connect posts the plain events: start, GATT connect, service found, then ready.
        u.devConnect(a);
        TestBox boxA = TestBox.accept(remote(A));
        assertEquals(asList(CONNECT_START, GATT_CONNECT, GATT_SERVICE_CONNECT, CONNECT_READY), take());
        GattBean gattA = UuidUtil.INSTANCE.getCurUuidMap().get(a);
        assertEquals(UUID.fromString(Constant.UUID_SERVICE_W1), gattA.getService().getUuid());
        // The notify characteristic kept for A is the box's own read characteristic, with
        // notifications enabled on its first descriptor.
        assertSame(boxA.read, gattA.getCharacteristicNotify());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, boxA.read.getDescriptors().get(0).getValue());
        u.devDisconnect(a, true);
        assertEquals(asList(GATT_DISCONNECT), take());

        // a box with an unknown service: its first non-generic service is used
        u.getLastConnect().setGroupType(EGroupType.GROUP_MULTIPLE);
        // With the last connect marked GROUP_MULTIPLE, the events use their _GROUP variants.
        u.connectByBleAddress(B);
        String other = "0000abc0-0000-1000-8000-00805f9b34fb";
        // The box offers only UUIDs the app does not know, yet the connect completes.
        TestBox.accept(remote(B), other, "0000abc1-0000-1000-8000-00805f9b34fb", "0000abc2-0000-1000-8000-00805f9b34fb");
        assertEquals(asList(CONNECT_START_GROUP, GATT_CONNECT_GROUP, GATT_SERVICE_CONNECT_GROUP, CONNECT_READY_GROUP), take());
        assertEquals(UUID.fromString(other), UuidUtil.INSTANCE.getCurUuidMap().values().iterator().next().getService().getUuid());

        // two at once; C offers only the generic access service
        u.getLastConnect().setGroupType(EGroupType.TEST);
        // With the TEST type, A and C connect together. The events start with
        // GATT_DISCONNECT_TEST, and A gets a second GATT object.
        u.devConnects(new ArrayList<>(asList(a, new BleRssiDevice(C, "YFRM-0003"))));
        await(() -> gatts(A) == 2 && gatts(C) == 1);
        TestBox.accept(remote(A));
        // C offers only the generic access service. It reports GATT_SERVICE_DISCONNECT_TEST but
        // still becomes ready and stays in the UUID map, which then holds both devices.
        TestBox.accept(remote(C), "00001800-0000-1000-8000-00805f9b34fb", Constant.UUID_CHARACTERISTIC_READ_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1);
        assertEquals(asList(GATT_DISCONNECT_TEST, CONNECT_START_TEST, GATT_CONNECT_TEST, GATT_SERVICE_CONNECT_TEST,
                CONNECT_READY_TEST, GATT_CONNECT_TEST, GATT_SERVICE_DISCONNECT_TEST, CONNECT_READY_TEST), take());
        assertEquals(2, UuidUtil.INSTANCE.getCurUuidMap().size());

        // Reconnect drops both links and opens a new GATT object on each device.
        u.devReconnect();
        await(() -> gatts(A) == 3 && gatts(C) == 2);
        assertEquals(asList(GATT_DISCONNECT_TEST, GATT_DISCONNECT_TEST, CONNECT_START_TEST), take());
        u.devDisconnectAll(true); // both still connecting
        assertEquals(asList(CONNECT_CANCEL_TEST, CONNECT_CANCEL_TEST), take());
        // Cancelling both pending connects also removes their entries from the UUID map.
        assertTrue(UuidUtil.INSTANCE.getCurUuidMap().isEmpty());
    }

    @Test
    public void sendsFramesPiecesHeldKeysAndTimedTasks() throws Exception {
        BleRssiDevice a = new BleRssiDevice(A, "YFRM-0001");
        u.devConnect(a);
        TestBox box = TestBox.accept(remote(A));
        // Only one END reaches the box, so a send made between updateGroupValueSend(a, false) and
        // (a, true) is not written.
        u.dataSend(Constant.INSTANCE.getTX_END());
        u.updateGroupValueSend(a, false);
        u.dataSend(Constant.INSTANCE.getTX_END());
        u.updateGroupValueSend(a, true);
        assertEquals(asList(END), box.writes);

        box.writes.clear();
        // The 45 bytes go out as 20, 20 and 5 bytes (40, 40 and 10 hex characters). The first
        // piece goes at once and each later one after 150 ms.
        u.sendSingleData(new byte[45]);
        ShadowLooper.idleMainLooper();
        assertEquals(1, box.writes.size());
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(asList(40, 40, 10), asList(box.writes.get(0).length(), box.writes.get(1).length(), box.writes.get(2).length()));

        // held key: the frame repeats until release, then TX_END
        View key = new View(app);
        // The tag 05 becomes the fourth byte of the repeated KEY frame.
        key.setTag("05");
        box.writes.clear();
        touch(key, MotionEvent.ACTION_DOWN, 0);
        // Held for 450 ms, the key goes out at least three times before the release adds END.
        Thread.sleep(450);
        touch(key, MotionEvent.ACTION_UP, 0);
        List<String> sent = new ArrayList<>(box.writes);
        assertTrue(sent.size() >= 3);
        assertEquals(END, sent.remove(sent.size() - 1));
        assertEquals(Collections.nCopies(sent.size(), KEY), sent);
        // the finger leaving the key ends it too
        box.writes.clear();
        touch(key, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(200);
        // The view has no size because it was never laid out, so a move to x=500 leaves its bounds
        // and ends the hold like a release.
        touch(key, MotionEvent.ACTION_MOVE, 500);
        int count = box.writes.size();
        // The count stays fixed for 400 ms and the last frame is END, so the repeats have stopped.
        Thread.sleep(400);
        assertEquals(count, box.writes.size());
        assertEquals(END, box.writes.get(count - 1));

        box.writes.clear();
        // Clears earlier events so the three expected ones can be counted exactly.
        take();
        ArrayList<TaskData> tasks = new ArrayList<>(asList(task(0, a, KEY), task(1, a, END)));
        TaskData first = tasks.get(0);
        // Tasks run on another thread and are removed from the list as they run. Each posts
        // TIME_TASK_RUN with its task as data, and the end posts RUNTASKEND with the same list
        // object, now empty.
        u.taskRun(tasks);
        await(() -> events.size() == 3);
        assertEquals(asList(KEY, END), box.writes);
        assertEquals(asList(TIME_TASK_RUN, TIME_TASK_RUN, RUNTASKEND), statuses());
        assertSame(first, events.get(0).getData());
        assertSame(tasks, events.get(2).getData());
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void aBoxWithoutAWriteCharacteristicIsLinkedButSentNothing() {
        BleRssiDevice a = new BleRssiDevice(A, "YFRM-0001");
        u.devConnect(a);
        BluetoothGatt gatt = shadowOf(remote(A)).getBluetoothGatts().get(0);
        BluetoothGattService w1 = new BluetoothGattService(UUID.fromString(Constant.UUID_SERVICE_W1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        w1.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Constant.UUID_CHARACTERISTIC_READ_W1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // Only a notify characteristic is offered, with no write characteristic.
        shadowOf(gatt).addDiscoverableService(w1);
        shadowOf(gatt).notifyConnection(A);
        ShadowLooper.idleMainLooper();
        // The missing write characteristic is reported as GATT_SERVICE_DISCONNECT, yet the connect
        // still reaches CONNECT_READY.
        assertEquals(asList(CONNECT_START, GATT_CONNECT, GATT_SERVICE_DISCONNECT, CONNECT_READY), take());
        u.dataSend(Constant.INSTANCE.getTX_END());
        u.sendSingleData(Constant.INSTANCE.getTX_END());
        ShadowLooper.idleMainLooper();
        // Neither send path writes anything to this GATT.
        assertTrue(shadowOf(gatt).getLatestWrittenBytes() == null);
    }

    @Test
    public void groupSendGivesEveryBoxTheWholePacketWhileAnyBoxIsConnected() throws Exception {
        // In group mode, A on W1 and B on N1 are linked together.
        u.getLastConnect().setGroupType(EGroupType.GROUP_MULTIPLE);
        u.devConnects(new ArrayList<>(asList(new BleRssiDevice(A, "YFRM-0001"), new BleRssiDevice(B, "YFRM-0002"))));
        await(() -> gatts(A) == 1 && gatts(B) == 1);
        TestBox w1 = TestBox.accept(remote(A));
        TestBox n1 = TestBox.accept(remote(B), Constant.UUID_SERVICE_N1, Constant.UUID_CHARACTERISTIC_READ_N1, Constant.UUID_CHARACTERISTIC_WRITE_N1);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            hex.append(String.format("%02x", i));
        }
        List<String> pieces = asList(hex.substring(0, 40), hex.substring(40, 80), hex.substring(80));
        u.sendSingleData(Utils.hexStringToBytes(hex.toString()));
        for (int n = 1; n <= 3; n++) {
            // The first piece goes out at once and each later one after 150 ms. At every step both
            // boxes hold the same pieces so far.
            ShadowLooper.idleMainLooper(n == 1 ? 0 : 150, TimeUnit.MILLISECONDS);
            assertEquals(pieces.subList(0, n), w1.writes);
            assertEquals(pieces.subList(0, n), n1.writes);
        }
        // the first box drops: the one still connected keeps getting frames
        w1.disconnect();
        n1.writes.clear();
        // After A drops, a send still reaches B.
        u.sendSingleData(Utils.hexStringToBytes(KEY));
        ShadowLooper.idleMainLooper();
        assertEquals(asList(KEY), n1.writes);
    }

    @Test
    public void storesGroupsInterfaceNumbersAndAliases() {
        // Creates the group and returns its id, which keys its members and interface number below.
        long id = u.addGroupKey(app, "Beds", EGroupType.GROUP_MULTIPLE, "yfrm");
        GroupValue one = value(A, "YFRM-0001"), same = value(B, "yfrm-0001"), two = value(C, "YFRM-0002");
        // The read-back below finds only A after two is deleted, so same, whose name differs from
        // A's only in case, was not kept as a member.
        assertTrue(u.addGroupValueList(app, id, new ArrayList<>(asList(one, same, two))));
        assertTrue(u.deleteGroupValueList(String.valueOf(id), new ArrayList<>(asList(two))));
        u.saveGroupInterfaceNo(id, "yfrm");
        u.saveSingleInterfaceNo(A, "aprm");
        u.saveDeviceAlias(A, "Bed");
        // Writes a surface number straight into the section_ble preferences, in the JSON shape
        // getBleAddressSurfaceNo reads.
        app.getSharedPreferences("section_ble", 0).edit()
                .putString("key_ble_address", "[{\"bleAddress\":\"" + A + "\",\"surfaceNo\":\"fwrm\"}]").commit();

        // Clearing the in-memory map makes readGroupMap load from storage, which shows the data
        // was saved.
        u.getGroupMap().clear();
        assertTrue(u.readGroupMap(app));
        GroupInfo info = u.readGroupInfo(id);
        assertEquals("Beds", info.getGroupKey().getGroupName());
        assertEquals(1, info.getGroupValueList().size());
        assertEquals(A, info.getGroupValueList().get(0).getBleRssiDevice().getBleAddress());
        assertEquals("yfrm", u.readGroupInterfaceNo(id));
        assertEquals("aprm", u.readSingleSurfaceNo(A));
        assertEquals("Bed", u.readDeviceAlias(A));
        assertEquals("fwrm", u.getBleAddressSurfaceNo(A));

        // After the key is deleted, reloading finds no groups and readGroupMap returns false.
        assertTrue(u.deleteGroupKey(info.getGroupKey()));
        u.getGroupMap().clear();
        assertFalse(u.readGroupMap(app));
    }

    // ---- checks ----

    @Test
    public void frameChecksumsAndHex() {
        assertTrue(u.chkSum(KEY));
        assertFalse(u.chkSum("6e01000575"));
        // getFinalBytes puts that sum in the last byte, turning the zero placeholder into dd.
        assertArrayEquals(Constant.INSTANCE.getTX_END(), u.getFinalBytes(new byte[]{0x6E, 0x01, 0x00, 0x6E, 0}));
        // hexToStr gives the decimal value: 0x1A is 26. Empty input gives an empty string.
        assertEquals("26", u.hexToStr("1A"));
        assertEquals("", u.hexToStr(""));
    }

    @Test
    public void groupConnectResetsResultsAndSplitGroupsTakeTheirFirstDevice() {
        GroupValue ok = value(A, "YFRM-0001"), failed = value(B, "YFRM-0002");
        ok.setResult(EGroupResult.SUCCESS.getKey());
        failed.setResult(2);
        failed.setResultData("6e97");
        ArrayList<GroupValue> group = new ArrayList<>(asList(ok, failed));
        // With the sixth argument true, a SUCCESS result stays while the failed entry is reset to
        // NONE and its result data cleared. With it false, every result is reset.
        u.prepareGroupConnect(EGroupType.GROUP_MULTIPLE, 1L, group, ERxType.NONE, "", true, null, false);
        assertEquals(asList(EGroupResult.SUCCESS.getKey(), EGroupResult.NONE.getKey()), asList(ok.getResult(), failed.getResult()));
        assertNull(failed.getResultData());
        u.prepareGroupConnect(EGroupType.GROUP_MULTIPLE, 1L, group, ERxType.NONE, "", false, null, false);
        assertEquals(EGroupResult.NONE.getKey(), ok.getResult());
        // Each prepare call posts one CONNECT_START_GROUP.
        assertEquals(asList(CONNECT_START_GROUP, CONNECT_START_GROUP), take());

        // A blank GroupValue with no device is put first. In split mode the list still yields only
        // ok's device.
        group.add(0, new GroupValue());
        assertEquals(asList(ok.getBleRssiDevice()), u.getGroupBleRssiDeviceList(EGroupType.GROUP_SPLIT, group));
    }

    @Test
    public void statusChecksGateScanningAndThePermissionRequest() throws Exception {
        // Bluetooth off: the adapter is asked to turn on (the shadow accepts)
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Turning the adapter on counts as success.
        assertTrue(u.checkBleStatus(app));
        assertTrue(adapter.isEnabled());
        // location off: fails and stops a running scan
        u.startScan();
        await(u::isScanning);
        location(false);
        // With location off the check fails and stops the running scan.
        assertFalse(u.checkBleStatus(app));
        assertFalse(u.isScanning());
        assertEquals(asList(SCAN_START, SCAN_STOP), take());

        Activity activity = Robolectric.setupActivity(Activity.class);
        int[] granted = {0};
        // While location is off, no permission screen is started.
        u.checkAppPermission(activity, 7, id -> granted[0] = id);
        assertNull(shadowOf(app).getNextStartedActivity());
        location(true);
        u.checkAppPermission(activity, 7, id -> granted[0] = id);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // An all-zero results array equals PERMISSION_GRANTED, so the callback receives the
        // request id 7.
        asking.onRequestPermissionsResult(1, u.getPermissionArr(), new int[u.getPermissionArr().length]);
        assertEquals(7, granted[0]);
    }

    // ---- helpers ----

    private void location(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location setting and the GPS provider are switched together.
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private List<BleStatus> statuses() {
        List<BleStatus> list = new ArrayList<>();
        synchronized (events) {
            for (BleStatusEvent event : events) {
                list.add(event.getStatus());
            }
        }
        return list;
    }

    /**
     * Returns the statuses seen so far and clears the list, so the next check starts empty.
     */
    private List<BleStatus> take() {
        List<BleStatus> list = statuses();
        events.clear();
        return list;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about 5 s, without idling the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static int gatts(String address) {
        return shadowOf(remote(address)).getBluetoothGatts().size();
    }

    /** An advertisement arriving while the scan runs. */
    private static void deliver(String address, String name, int rssi) {
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        // Builds one advertising data structure: a length byte counting the type byte plus the
        // name, the complete-local-name type 0x09, then the ASCII name. YFRM-0001 gives a length
        // byte of 10.
        byte[] record = new byte[bytes.length + 2];
        record[0] = (byte) (bytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        ScanResult result = new ScanResult(remote(address), ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
            callback.onScanResult(1, result);
        }
    }

    private void touch(View view, int action, float x) {
        // x is used for both coordinates of the event.
        u.getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, action, x, x, 0));
    }

    private static GroupValue value(String address, String name) {
        GroupValue value = new GroupValue();
        value.setBleRssiDevice(new BleRssiDevice(address, name));
        return value;
    }

    private static TaskData task(int interval, BleRssiDevice device, String hex) {
        LinkedHashMap<Integer, BleRssiDevice> devices = new LinkedHashMap<>();
        devices.put(0, device);
        // Parses the hex two characters per byte, so 6e01000574 gives five bytes.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Each task holds one operation for the device under key 0, with the interval passed as
        // given.
        return new TaskData(false, new ArrayList<>(asList(new TaskOper(interval, data, devices))));
    }
}
