/*
 * Wraps one BLE library instance for scanning, connecting, service discovery and writes, and
 * stores device aliases, surface numbers and device groups through SpDataUtil. A scan starts with
 * startScan, which clears bleRssiDeviceList; scanCallback then filters, records and announces
 * devices as BleStatusEvent posts on EventBus. A connection is planned by prepareSingleConnect or
 * prepareGroupConnect, which fill lastConnect, and started by devConnect, devConnects or
 * connectByBleAddress, each of which first drops every existing link. iConnectCallback picks each
 * device's service, write and notify characteristics into curUuidMap, which every send path reads.
 * lastConnect.groupType decides which event family each connection callback posts, and
 * onTouchListener repeats a key packet every 150 ms while a view is held.
 */
package com.teltevan.solar.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord
import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import cn.com.heaton.blelibrary.ble.utils.ThreadUtils

import com.teltevan.solar.bean.GroupKey
import com.haojiang.mh.bean.GroupInfo
import com.haojiang.mh.ui.enums.EGroupType
import com.haojiang.mh.ui.event.BleStatus
import com.haojiang.mh.ui.event.BleStatusEvent
import com.haojiang.mh.ui.utils.UuidUtil.curUuidMap
import com.haojiang.mh.ui.utils.UuidUtil.uuidMap
import com.lx.permission.IPermissionCallback
import com.lordetor.rmcontrol.tools.LogUtil
import com.lx.permission.PermissionManager
import com.lordetor.rmcontrol.AppJava
import com.lordetor.rmcontrol.base.BaseActivity
import com.lordetor.rmcontrol.bean.AreaValue
import com.lordetor.rmcontrol.bean.BaseSurface
import com.lordetor.rmcontrol.bean.BleAddressBean
import com.lordetor.rmcontrol.bean.BleRssiDevice
import com.lordetor.rmcontrol.bean.GattBean
import com.lordetor.rmcontrol.bean.GroupValue
import com.lordetor.rmcontrol.bean.LastConnect
import com.lordetor.rmcontrol.bean.TaskData
import com.lordetor.rmcontrol.enums.EGroupResult
import com.lordetor.rmcontrol.enums.ERxType
import com.lordetor.rmcontrol.tools.Constant
import com.lordetor.rmcontrol.tools.SpDataUtil
import com.lordetor.rmcontrol.tools.Util
import com.lordetor.rmcontrol.tools.Utils
import com.lordetor.svenson.R

import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

/**
 * Singleton reached through instance(); the constructor is private, so all callers share the scan
 * list, lastConnect, groupMap and the key-press timer below.
 */
class BleUtil private constructor() {
    /**
     * Context used by the resource lookups and persistence calls that take no context argument.
     */
    private val context = AppJava.getContext()
    /**
     * Shared connection plan: groupType selects the event family the callbacks post,
     * singleDeviceList feeds devReconnect and devDisconnectAll, and connectBleName suppresses one
     * SCAN_FOUND event.
     */
    val lastConnect = LastConnect()
    val groupKey = GroupKey(0L, EGroupType.GROUP_SINGLE)
    val groupValueList = arrayListOf<GroupValue>()
    /**
     * The library instance typed to BleRssiDevice; scanCallback, iConnectCallback and
     * bleWriteCallback are all registered against it.
     */
    val ble = Ble.getInstance<BleRssiDevice>()
    /**
     * Scan results in discovery order; the index posted with SCAN_RSSI_CHANGED is a position in
     * this list, and both onLeScan and startScan touch it only while holding ble.locker.
     */
    val bleRssiDeviceList = arrayListOf<BleRssiDevice>()
    val bytes = ByteArray(5) { 0 }
    /**
     * When true, onLeScan drops any device whose name fails isValidBleName; when false every
     * advertised device is listed.
     */
    var isDeviceFilter = true
    /**
     * Passed unchanged to PermissionManager by checkAppPermission and reqPermission.
     */
    var permissionArr =
        arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ).toTypedArray()
    /**
     * Milliseconds between 20-byte chunks in splitPacketWrite and between repeated key packets
     * while a view is held.
     */
    private val txIntervalTime = 150L
    /**
     * Set false on ACTION_DOWN and recomputed on every ACTION_MOVE from the pointer's screen
     * position.
     */
    private var isOutsideView = true
    /**
     * Time the current key-repeat timer started; stopTimer resets it to 0.
     */
    var pressTime = 0L
    /**
     * Non-null only while a key is held, so a second ACTION_DOWN does not start a second repeating
     * timer.
     */
    private var timer: Timer? = null

    /**
     * Scan callback: each report either refreshes an already listed device (matched by address) or
     * appends a new one, and posts the matching event.
     */
    val scanCallback = object : BleScanCallback<BleRssiDevice>() {
        override fun onLeScan(device: BleRssiDevice, rssi: Int, scanRecord: ByteArray) {
            // With filtering on, an unnamed or unrecognised device is dropped before the lock is
            // taken.
            if (isDeviceFilter) {
                if (!isValidBleName(device.bleName)) {
                    return
                }
            }
            // Same lock startScan holds while clearing the list, so a report cannot interleave
            // with a clear.
            synchronized(ble.locker) {
                // Linear search by address; i is the index sent with the RSSI event.
                for ((i, bleRssiDevice) in bleRssiDeviceList.withIndex()) {
                    if (TextUtils.equals(bleRssiDevice.bleAddress, device.bleAddress)) { //过滤已存在的设备
                        if (bleRssiDevice.rssi != rssi) {
                            // RSSI changes are applied at most once per 2000 ms per device: with
                            // an update at t = 0 ms, a new value at 1500 ms is dropped and one at
                            // 2100 ms is stored and posted.
                            if (System.currentTimeMillis() - bleRssiDevice.rssiUpdateTime > 2000L) {
                                bleRssiDevice.rssiUpdateTime = System.currentTimeMillis()
                                bleRssiDevice.rssi = rssi
                                EventBus.getDefault()
                                    .post(
                                        BleStatusEvent(
                                            BleStatus.SCAN_RSSI_CHANGED, data = "${i}"
                                        )
                                    )
                            }
                        }
                        // A known address returns here whether or not its RSSI was updated, so a
                        // device is never listed twice.
                        return
                    }
                }
                //添加扫描广播记录
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The raw advertisement is parsed only on API 21 and above; older releases
                    // keep whatever scanRecord the device already had.
                    device.scanRecord = ScanRecord.parseFromBytes(scanRecord)
                }
                device.rssi = rssi

                // readDeviceAlias returns an empty string when no alias was saved, in which case
                // the advertised name is shown.
                readDeviceAlias(device.bleAddress).let {
                    if (TextUtils.isEmpty(it)) {
                        device.deviceAlias = device.bleName
                    } else {
                        device.deviceAlias = it
                    }
                }
                // The device is listed before the name check below, so a name-matched device is
                // still in bleRssiDeviceList.
                bleRssiDeviceList.add(device)
                //判断单次连接蓝牙名时，不发送BleStatus.SCAN_FOUND事件
                if (lastConnect.connectBleName != null && device.bleName.equals(
                        lastConnect.connectBleName, true
                    )
                ) {
                    // The name match ignores case and is consumed once: clearing connectBleName
                    // means later devices with the same name post SCAN_FOUND normally.
                    lastConnect.connectBleName = null
                    return
                }
                // The event carries no device; listeners read bleRssiDeviceList for the new entry.
                EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_FOUND))
            }
        }

        override fun onStart() {
            super.onStart()
        }

        // A scan stop always clears isConnectByRssi; SCAN_STOP is posted only when no name-based
        // connection was pending, otherwise the pending name is just cleared.
        override fun onStop() {
            super.onStop()
            lastConnect.isConnectByRssi = false
            if (lastConnect.connectBleName != null) {
                if (lastConnect.connectBleName != null) {
                    lastConnect.connectBleName = null
                }
            } else {
                EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_STOP))
            }
        }

        // Failure is reported as SCAN_FAILED without the error code; the code only reaches the
        // log.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_FAILED))
            LogUtil.e("onScanFailed: $errorCode")
        }
    }
    /**
     * 检查GPS是否开启
     */
    fun checkGpsStatus(context: Context): Boolean {
        // The GPS check applies from API 23; on older releases this method always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val gpsIsBlocked = !cn.com.heaton.blelibrary.ble.utils.Utils.isGpsOpen(context)
            if (gpsIsBlocked) {
                // A running scan is stopped before the prompt so no scan continues while GPS is
                // off.
                if (isScanning()) {
                    stopScan()
                }
                // The dialog needs an activity; any other context only gets the false result, and
                // confirming opens the system location settings.
                if (context is BaseActivity) {
                    AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.f_prompt))
                        .setMessage(context.getString(R.string.m_turn_on_gps_to_scan_ble))
                        .setPositiveButton(context.getString(R.string.f_confirm)) { _, _ ->
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }.setNegativeButton(
                            context.getString(R.string.f_cancel), null
                        ).create().show()
                }
                return false
            }
        }
        return true
    }

    /**
     * Connection callbacks. Each one maps lastConnect.groupType to an event family: SINGLE posts
     * the plain status, GROUP_SINGLE, GROUP_MULTIPLE and GROUP_SPLIT post the _GROUP status, TEST
     * posts the _TEST status, and any other type posts nothing.
     */
    val iConnectCallback = object : BleConnectCallback<BleRssiDevice>() {

        // Synchronized on the callback object, so state changes for several devices are handled
        // one at a time; connection states other than 0, 1 and 2 are ignored.
        @Synchronized
        override fun onConnectionChanged(device: BleRssiDevice) {
            when (device.connectionState) {
                // Connected events carry no device, unlike the disconnected events below.
                2 -> {//已连接
                    when (lastConnect.groupType) {
                        EGroupType.SINGLE -> {
                            EventBus.getDefault()
                                .post(
                                    BleStatusEvent(
                                        BleStatus.GATT_CONNECT
                                    )
                                )
                        }
                        EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                            EventBus.getDefault()
                                .post(
                                    BleStatusEvent(
                                        BleStatus.GATT_CONNECT_GROUP
                                    )
                                )
                        }
                        EGroupType.TEST -> {
                            EventBus.getDefault()
                                .post(BleStatusEvent(BleStatus.GATT_CONNECT_TEST))
                        }
                        else -> {}
                    }
                    LogUtil.e("已连接")
                }

                1 -> {//连接中
                    LogUtil.e("连接中")
                }

                // Disconnected events carry the device so listeners can tell which link of a group
                // dropped.
                0 -> {//未连接
                    when (lastConnect.groupType) {
                        EGroupType.SINGLE -> {
                            EventBus.getDefault()
                                .post(
                                    BleStatusEvent(
                                        BleStatus.GATT_DISCONNECT, device = device
                                    )
                                )
                        }
                        EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                            EventBus.getDefault()
                                .post(
                                    BleStatusEvent(
                                        BleStatus.GATT_DISCONNECT_GROUP,
                                        device = device
                                    )
                                )
                        }
                        EGroupType.TEST -> {
                            EventBus.getDefault()
                                .post(
                                    BleStatusEvent(
                                        BleStatus.GATT_DISCONNECT_TEST,
                                        device = device
                                    )
                                )
                        }
                        else -> {}
                    }
                    LogUtil.e("未连接")
                }

                else -> {}
            }
        }

        // Posted once the library reports the device ready; the device is passed as the event's
        // second argument.
        override fun onReady(device: BleRssiDevice?) {
            when (lastConnect.groupType) {
                EGroupType.SINGLE -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_READY, device))
                }
                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_READY_GROUP, device))
                }
                EGroupType.TEST -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_READY_TEST, device))
                }
                else -> {}
            }
        }

        // The error code is not forwarded; listeners only learn which device failed.
        override fun onConnectFailed(device: BleRssiDevice?, errorCode: Int) {
            when (lastConnect.groupType) {
                EGroupType.SINGLE -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_FAILED, device))
                }

                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_FAILED_GROUP, device))
                }

                EGroupType.TEST -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_FAILED_TEST, device))
                }

                else -> {}
            }
        }

        // Cancel events follow the same group-type mapping as the other callbacks, after the
        // library's own handling runs.
        @Synchronized
        override fun onConnectCancel(device: BleRssiDevice) {
            super.onConnectCancel(device)
            when (lastConnect.groupType) {
                EGroupType.SINGLE -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_CANCEL, device))
                }
                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_CANCEL_GROUP, device))
                }

                EGroupType.TEST -> {
                    EventBus.getDefault()
                        .post(BleStatusEvent(BleStatus.CONNECT_CANCEL_TEST, device))
                }

                else -> {}
            }
        }

        // Chooses the service, write characteristic and notify characteristic in two passes: first
        // the service UUIDs listed in uuidMap, then, if anything is still missing, the first other
        // service the device offers.
        @Synchronized
        override fun onServicesDiscovered(
            device: BleRssiDevice, gatt: BluetoothGatt
        ) {
            super.onServicesDiscovered(device, gatt)
            val gattBean = GattBean()
            // The entry is stored before any characteristic is found, so a device whose discovery
            // fails still sits in curUuidMap with null fields; dataSend and deviceDataSend check
            // for a null write characteristic for this reason.
            curUuidMap[device] = gattBean
            // The first listed service present on the device wins; the break below ends the search
            // even if that service lacks one of its characteristics.
            for ((uuidService, uuidValue) in uuidMap) {
                val service = gatt.getService(uuidService)
                if (service != null) {
                    gattBean.manufacturer = uuidValue.manufacturer
                    gattBean.service = service
                    val characteristicWrite = service.getCharacteristic(
                        uuidValue.characteristicWrite
                    )
                    // An absent characteristic yields properties 0, so both write tests fail and
                    // characteristicWrite stays null.
                    val characteristicWriteProperty = characteristicWrite?.properties ?: 0
                    if (characteristicWriteProperty and BluetoothGattCharacteristic.PROPERTY_WRITE > 0 || characteristicWriteProperty and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
                        gattBean.characteristicWrite = characteristicWrite
                    }
                    val characteristicRead = service.getCharacteristic(
                        uuidValue.characteristicRead
                    )
                    val characteristicReadProperty = characteristicRead?.properties ?: 0
                    // Notify or indicate qualifies; subscription is enabled right away for the
                    // characteristic found this way.
                    if (characteristicReadProperty and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0 || characteristicReadProperty and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0) {
                        gattBean.characteristicNotify = characteristicRead
                        //初始化开启订阅蓝牙
                        setSubscription(
                            device, service.uuid, characteristicRead.uuid
                        )
                    }
                    break
                }
            }
            // Fallback pass runs whenever any of the three parts is still null, and may replace a
            // service chosen in the first pass.
            if (gattBean.service == null || gattBean.characteristicWrite == null || gattBean.characteristicNotify == null) {
                val services = gatt.services
                for (service in services) {
                    val baseUuid = service.uuid.toString()
                    val prefix = baseUuid.substring(0, 8)
                    // Services whose UUID starts with either of these two prefixes are skipped, so
                    // the first remaining service is the one examined.
                    if (prefix == "00001800" || prefix == "00001801") {
                        continue
                    }
                    gattBean.service = service
                    val characteristics = service.characteristics
                    // A characteristic with both write and notify properties counts only as the
                    // write one, because of the else; a later writable characteristic replaces an
                    // earlier one, and every notifiable one found gets a subscription.
                    for (characteristic in characteristics) {
                        //PROPERTY_WRITE : 具备写的属性
                        //PROPERTY_WRITE_NO_RESPONSE 具备无应答写的属性
                        val charaProp = characteristic.properties
                        if (charaProp and BluetoothGattCharacteristic.PROPERTY_WRITE > 0 || charaProp and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0) {
                            gattBean.characteristicWrite = characteristic
                        } else if (charaProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0 || charaProp and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0) {
                            gattBean.characteristicNotify = characteristic
                            //初始化开启订阅蓝牙
                            setSubscription(
                                device, service.uuid, characteristic.uuid
                            )
                        }
                    }
                    // Only one non-skipped service is examined; if it lacks a part, the device
                    // ends up in the failure branch below.
                    break
                }
            }
            // Success needs all three parts; it then posts the SERVICE_CONNECT event for the group
            // type and calls Util.playSound.
            if (gattBean.service != null && gattBean.characteristicWrite != null && gattBean.characteristicNotify != null) {
                // These UUIDs are set on the global Ble options, so the most recently discovered
                // device decides them; sends use each device's own entry in curUuidMap instead.
                Ble.options().setUuidService(gattBean.service!!.uuid) //设置服务UUID,传入需要连接的服务的UUID
                Ble.options().setUuidWriteCha(gattBean.characteristicWrite!!.uuid) //设置写数据特征UUID,传入需要往设备写数据的特征的UUID
                Ble.options().setUuidNotifyCha(gattBean.characteristicNotify!!.uuid) //设置通知特征UUID,传入需要接收设备数据的特征的UUID
                when (lastConnect.groupType) {
                    EGroupType.SINGLE -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_CONNECT, device
                            )
                        )
                    }
                    EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_CONNECT_GROUP, device
                            )
                        )
                    }
                    EGroupType.TEST -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_CONNECT_TEST, device
                            )
                        )
                    }
                    else -> {}
                }
                Util.playSound()
            } else {
                // Failure logs whether the device was marked as actively disconnected, then posts
                // the SERVICE_DISCONNECT event for the group type.
                LogUtil.e("gatt进入了" + device.isActiveDisconnected.toString())
                when (lastConnect.groupType) {
                    EGroupType.SINGLE -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_DISCONNECT, device
                            )
                        )
                    }
                    EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_DISCONNECT_GROUP, device
                            )
                        )
                    }
                    EGroupType.TEST -> {
                        EventBus.getDefault().post(
                            BleStatusEvent(
                                BleStatus.GATT_SERVICE_DISCONNECT_TEST, device
                            )
                        )
                    }
                    else -> {}
                }
            }
        }
    }
    /**
     * Shared by every write in this class; a success logs the device name and the written bytes in
     * hex, a failure is ignored.
     */
    private val bleWriteCallback: BleWriteCallback<BleRssiDevice> =
        object : BleWriteCallback<BleRssiDevice>() {

            override fun onWriteSuccess(
                device: BleRssiDevice?,
                characteristic: BluetoothGattCharacteristic
            ) {
                LogUtil.e(
                    "onWriteSuccess: ${device!!.bleName}=${
                        ByteUtils.bytes2HexStr(
                            characteristic.value
                        )
                    }"
                )
            }

            override fun onWriteFailed(device: BleRssiDevice?, failedCode: Int) {
            }
        }
    /**
     * Main-looper handler that spaces the chunk writes of splitPacketWrite, so those writes run on
     * the main thread.
     */
    private var postHandler: Handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun isValidBleName(bleName: String?): Boolean {
        if (bleName == null) {
            return false
        }
        if (TextUtils.isEmpty(bleName) || bleName.length < 4) {
            return false
        }

        val prefixSurfaceNo = bleName.substring(0, 4).lowercase(Locale.ROOT)
        if (prefixSurfaceNo.equals(Constant.QRRM, true)) {
            return true
        }
        //判断是否存在与名称前缀对应的界面布局
        return context.resources.getIdentifier(
            "f$prefixSurfaceNo", "layout", Utils.getPackageName()
        ) > 0
    }

    /**
     * Class-name prefix for getSurface; the lowercased surface number is appended to it.
     */
    private val surfacePrifix = "com.haojiang.mh.ui.surface.F"

    @Synchronized
    fun getSurface(surfaceNo: String): BaseSurface? {
        var surface: BaseSurface? = null
        try {
            val clazz = Class.forName(surfacePrifix + surfaceNo.lowercase(Locale.ROOT))
            if (clazz != null) {
                surface = clazz.newInstance() as BaseSurface
            }
        } catch (e: Exception) {
        } catch (e: Throwable) {
        }
        return surface
    }

    /**
     * Checks run in order: hardware support, adapter enabled, then GPS; the first failure returns
     * false and skips the rest, and the toast appears only for a BaseActivity.
     */
    fun checkBleStatus(context: Context): Boolean {
        if (!isSupportBle(context)) {
            if (context is BaseActivity) context.showToast(context.getString(R.string.m_ble_not_supported))
            return false
        }
        // isBleEnable may ask the adapter to turn on and then returns the result of that request.
        if (!isBleEnable()) {
            return false
        }
        return checkGpsStatus(context)
    }


    /**
     * 对设备名称别名的持久化存储
     */
    @Synchronized
    fun saveDeviceAlias(bleAddress: String, deviceAlias: String): Boolean {
        if (SpDataUtil.putData(
                context, SpDataUtil.SECTION_BLE_MODIFY, bleAddress, deviceAlias
            )
        ) {
            return true
        }
        return false
    }

    /**
     * 读取设备名称别名的持久化存储
     */
    @Synchronized
    fun readDeviceAlias(bleAddress: String): String {
        // Returns an empty string for an address with no saved alias; onLeScan then falls back to
        // the advertised name.
        return SpDataUtil.getData(
            context, SpDataUtil.SECTION_BLE_MODIFY, bleAddress, ""
        ) as String
    }

    /**
     * 主页移除监听当前连接的设备
     */
    @Synchronized
    fun devDisconnect(bleDevice: BleRssiDevice, isActiveDisconnected: Boolean = false) {
        // Does nothing while Bluetooth is off. The active-disconnect flag is set on the device
        // before the link is cancelled or dropped, and the device cache is refreshed either way.
        LogUtil.e("${ble.isBleEnable}=连接数量=${ble.connectedDevices.size}断开之前")
        if (ble.isBleEnable) {
            bleDevice.isActiveDisconnected = isActiveDisconnected
            if (bleDevice.isConnecting) {
                ble.cancelConnecting(bleDevice)
            } else {
                ble.disconnect(bleDevice)
            }
            ble.refreshDeviceCache(bleDevice.bleAddress) //蓝牙更新
        }
    }

    /**
     * 断开蓝牙（保留监听）
     */
    @Synchronized
    fun devDisconnectAll(isActiveDisconnected: Boolean = false) {
        // Pending connections from lastConnect.singleDeviceList are cancelled first, then every
        // link; clearing connectedDevices and curUuidMap afterwards means no send path can still
        // find a device from the old session.
        if (ble.isBleEnable) {
            ble.cancelConnectings(lastConnect.singleDeviceList)
            ble.disconnectAll()
            //创建数组集合,如果直接遍历会导致删除的对象不一致
            val connectedDevices: ArrayList<BleRssiDevice> = arrayListOf()
            connectedDevices.addAll(ble.connectedDevices)
            for (connectedDevice: BleRssiDevice in connectedDevices) {
                connectedDevice.isActiveDisconnected = isActiveDisconnected
                if (connectedDevice.isConnecting) {
                    ble.cancelConnecting(connectedDevice)
                    ble.refreshDeviceCache(connectedDevice.bleAddress) //蓝牙更新
                } else {
                    ble.disconnect(connectedDevice)
                    ble.refreshDeviceCache(connectedDevice.bleAddress) //蓝牙更新
                }
            }
            ble.connectedDevices.clear()
            curUuidMap.clear()
        }
    }

    /**
     * 主页选中设备连接
     */
    @Synchronized
    fun devConnect(
        bleDevice: BleRssiDevice,
    ) {
        // Order: post the start event, stop any scan, drop all existing links as active
        // disconnects, then connect; only one device is connected this way.
        if (ble.isBleEnable) {
            //判断主页是否是单次连接
            when (lastConnect.groupType) {
                EGroupType.SINGLE -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
                }

                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
                }

                EGroupType.TEST -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
                }

                else -> {}
            }
            if (ble.isScanning) {
                ble.stopScan()
            }
            devDisconnectAll(true)
            ble.connect(bleDevice, iConnectCallback)
        }
    }


    /**
     * 连接多个
     */
    @Synchronized
    fun devConnects(bleDeviceList: ArrayList<BleRssiDevice>) {
        // The work runs on a ThreadUtils worker, so @Synchronized covers only the submission, not
        // the disconnect, the 200 ms pause or the connects.
        ThreadUtils.submit {
            if (ble.isBleEnable) {
                if (ble.isScanning) {
                    ble.stopScan()
                }
                devDisconnectAll(true)
                // Short pause between dropping the old links and starting the new connections;
                // curUuidMap is cleared again after it.
                TimeUnit.MILLISECONDS.sleep(200)
                curUuidMap.clear()

                //判断是否是单次连接
                when (lastConnect.groupType) {
                    EGroupType.SINGLE -> {
                        EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
                    }

                    EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                        EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
                    }

                    EGroupType.TEST -> {
                        EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
                    }

                    else -> {}
                }
                // Selection and connected flags are reset so the list reflects only the new
                // session.
                for (singleDevice in bleDeviceList) {
                    singleDevice.isSelect = false
                    singleDevice.isConnected = false
                }
                // Remembered for devReconnect and for cancellation by devDisconnectAll.
                lastConnect.singleDeviceList.clear()
                lastConnect.singleDeviceList.addAll(bleDeviceList)
                ble.connects(bleDeviceList, iConnectCallback)
            }
        }
    }

    @Synchronized
    fun devReconnect() {
        // Copies the remembered list first because devConnects clears lastConnect.singleDeviceList
        // and then refills it from its argument; passing the same list would leave both empty.
        // Nothing happens when the list is empty or Bluetooth is off.
        if (ble.isBleEnable) {
            if (lastConnect.singleDeviceList.size > 0) {
                val singleDeviceList = arrayListOf<BleRssiDevice>()
                singleDeviceList.addAll(lastConnect.singleDeviceList)
                devConnects(singleDeviceList)
            }
        }
    }

    fun getGroupBleRssiDeviceList(
        eGroupType: EGroupType, groupValueList: ArrayList<GroupValue>
    ): ArrayList<BleRssiDevice> {
        // Collects non-null devices in group order; for GROUP_SPLIT only the first non-null device
        // is returned, so [null, A, B] gives [A] there and [A, B] otherwise.
        val bleRssiDeviceList = arrayListOf<BleRssiDevice>()
        for (groupValue in groupValueList) {
            val bleRssiDevice = groupValue.bleRssiDevice
            if (bleRssiDevice == null) {
                continue
            }
            bleRssiDeviceList.add(bleRssiDevice)
            if (eGroupType == EGroupType.GROUP_SPLIT) {
                break
            }
        }
        return bleRssiDeviceList
    }

    /**
     * 和校验：前面各字节之和对256取余，与最后一个字节比较
     */
    fun chkSum(buffer: String): Boolean {
        // Reads the hex string two characters at a time and compares the sum of every byte before
        // the last, modulo 256, with the last byte: "010203" followed by "06" sums 1 + 2 + 3 = 6
        // and returns true. An empty string returns false.
        var allBuffer = 0
        println(buffer.length.toString() + "--")
        var i = 0
        while (i < buffer.length) {
            if (i == buffer.length - 2) {
                val bcc = allBuffer % 256
                return bcc == ByteUtils.hexToInt(buffer.substring(i, i + 2))
            }
            allBuffer += ByteUtils.hexToInt(buffer.substring(i, i + 2))
            i += 2
        }
        return false
    }

    //开启订阅
    fun setSubscription(
        device: BleRssiDevice, serviceUuid: UUID?, characteristicReadUuid: UUID?
    ) {
        // Enables notifications by service and characteristic UUID through the library; success is
        // only logged with the device name.
        Ble.getInstance<BleDevice>().enableNotifyByUuid(device,
            true,
            serviceUuid,
            characteristicReadUuid,
            object : BleNotifyCallback<BleDevice>() {
                override fun onChanged(
                    device: BleDevice?, characteristic: BluetoothGattCharacteristic
                ) {
                    val hexStr =
                        ByteUtils.bytes2HexStr(characteristic.value).lowercase(Locale.ROOT)
                }

                override fun onNotifySuccess(device: BleDevice?) {
                    super.onNotifySuccess(device)
                    LogUtil.e("${device!!.bleName}=订阅成功")
                }

                override fun onNotifyCanceled(device: BleDevice?) {
                    super.onNotifyCanceled(device)
                    LogUtil.e("订阅取消")
                }
            })
    }

    @Synchronized
    fun taskRun(taskList: ArrayList<TaskData>) {
        if (taskList.size == 0) {
            return
        }
        Thread(object : Runnable {
            override fun run() {
                for (taskData in taskList) {
                    // Each task is marked unfinished and announced with TIME_TASK_RUN before its
                    // operations start.
                    taskData.isFinished = false
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.TIME_TASK_RUN, data = taskData))
                    val taskOperList = taskData.taskOperList
                    for (taskOper in taskOperList) {
                        val interval = taskOper.interval
                        // The interval is in seconds and is waited before the operation: an
                        // interval of 2 sleeps 2000 ms; an interrupt only cuts the wait short.
                        if (interval > 0) {
                            try {
                                Thread.sleep((interval * 1000).toLong())
                            } catch (e: InterruptedException) {
                            }
                        }
                        val operData = taskOper.operData
                        // Group numbers are visited in descending order, so keys {1, 3, 2} send to
                        // groups 3, 2, then 1.
                        var groupNoList = taskOper.operDeviceMap.keys.sortedDescending()
                        if (groupNoList == null || groupNoList.isEmpty()) {
                            groupNoList = listOf(0)
                        }
                        for (groupNo in groupNoList) {
                            val device = taskOper.operDeviceMap[groupNo]
                            if (device != null) {
                                deviceDataSend(device, operData)
                            }
                        }
                    }
                }
                // The event carries the same list object, now empty, after all tasks have run.
                taskList.clear()
                EventBus.getDefault().post(BleStatusEvent(BleStatus.RUNTASKEND, data = taskList))
            }
        }).start()
    }

    /**
     * Writes one packet to one device with the service and write characteristic saved for it in
     * curUuidMap.
     */
    fun deviceDataSend(bleRssiDevice: BleRssiDevice?, data: ByteArray) {
        // A device that is not connected is skipped, and so is one with no entry in curUuidMap
        // or no write characteristic.
        if (!bleRssiDevice!!.isConnected) {
            return
        }
        val gattBean = curUuidMap[bleRssiDevice]
        if (gattBean?.characteristicWrite != null) {
            ble.writeByUuid(
                bleRssiDevice,
                data,
                gattBean.service!!.uuid,
                gattBean.characteristicWrite!!.uuid,
                bleWriteCallback
            )
        }
    }

    fun sendSingleData(data: ByteArray) {
        // Nothing is sent unless isDevConncted passes, which also re-runs the support, enable and
        // GPS checks.
        if (!isDevConncted()) {
            return
        }
        // Each device marked isSend gets the whole packet in 20-byte chunks, from its own queue.
        for (entry in curUuidMap) {
            val bleRssiDevice = entry.key
            if (bleRssiDevice.isSend) {
                splitPacketSend(bleRssiDevice, data)
            }
        }
    }

    fun splitPacketSend(bleDevice: BleRssiDevice, data: ByteArray) {
        // Every call gets its own chunk queue, so devices and earlier calls do not share one.
        if (data.isEmpty()) return
        // Chunks are cut before the first write is posted, so the queue is fixed for this call.
        val dataInfoQueue = splitPacketFor20Byte(data)
        // The first chunk is written on the main looper; splitPacketWrite schedules the rest
        // itself.
        postHandler.post { splitPacketWrite(bleDevice, dataInfoQueue) }
    }

    private fun splitPacketWrite(bleDevice: BleRssiDevice, dataInfoQueue: Queue<ByteArray>) {
        // Writes one chunk per call and reschedules itself every txIntervalTime (150 ms) while
        // chunks remain. For example, 45 bytes go out at 0, 150 and 300 ms. Each chunk goes
        // through deviceDataSend, i.e. this device's own UUIDs in curUuidMap.
        if (!dataInfoQueue.isEmpty()) {
            // Each pass takes exactly one chunk; the second peek decides whether another pass is
            // scheduled.
            if (dataInfoQueue.peek() != null) {
                val unitData = dataInfoQueue.poll()
                deviceDataSend(bleDevice, unitData)
            }
            if (dataInfoQueue.peek() != null) {
                postHandler.postDelayed({
                    splitPacketWrite(bleDevice, dataInfoQueue)
                }, txIntervalTime)
            }
        }
    }

    //20位分包发送
    fun splitPacketFor20Byte(data: ByteArray): Queue<ByteArray> {
        // Cuts data into 20-byte chunks with the remainder last: 45 bytes give 20, 20 and 5; 40
        // bytes give 20 and 20. Because the loop is do-while, empty input gives one empty chunk,
        // which splitPacketSend avoids by returning early.
        val dataQueue: Queue<ByteArray> = LinkedList<ByteArray>()
        var index = 0
        do {
            val currentSize = (data.size - index)
            // Holds all bytes from index onward; only the final, shorter chunk is copied from it.
            val buffer = ByteArray(currentSize)
            System.arraycopy(
                data, index, buffer, 0, data.size - index
            )
            var item: ByteArray
            if (currentSize > 20) {
                item = ByteArray(20)
                System.arraycopy(data, index, item, 0, 20)
                index += 20
            } else {
                item = ByteArray(currentSize)
                System.arraycopy(buffer, 0, item, 0, currentSize)
                index += currentSize
            }
            //子包添加到队列中
            dataQueue.offer(item)
        } while (index < data.size)
        return dataQueue
    }

    //读取单次id
    fun readSingleSurfaceNo(bleAddress: String): String {
        // Surface number saved per Bluetooth address in SECTION_SINGLE_ID; an empty string when
        // none is stored.
        return SpDataUtil.getData(context, SpDataUtil.SECTION_SINGLE_ID, bleAddress, "") as String
    }

    /**
     * 读取组别SurfaceNo
     */
    fun readGroupInterfaceNo(groupId: Long): String {
        // Same lookup for groups, keyed by the group id's decimal text.
        return SpDataUtil.getData(
            context, SpDataUtil.SECTION_GROUP_ID, groupId.toString(), ""
        ) as String
    }

    /**
     * Counterpart of readSingleSurfaceNo; returns whether SpDataUtil stored the value.
     */
    fun saveSingleInterfaceNo(bleAddress: String, surfaceNo: String): Boolean {
        return SpDataUtil.putData(
            context, SpDataUtil.SECTION_SINGLE_ID, bleAddress, surfaceNo
        )
    }

    /**
     * Counterpart of readGroupInterfaceNo, keyed by the group id's decimal text.
     */
    fun saveGroupInterfaceNo(groupId: Long, intefaceNo: String): Boolean {
        return SpDataUtil.putData(
            context, SpDataUtil.SECTION_GROUP_ID, groupId.toString(), intefaceNo
        )
    }

    /**读取intefaceNO**/
    fun getBleAddressSurfaceNo(bleAddress: String?): String {
        // Only the first stored BleAddressBean is consulted: a null address, an empty list or an
        // address that differs from it, ignoring case, all give an empty string.
        var surfaceNo = ""
        if (bleAddress == null) return surfaceNo
        val bleAddressBeanList: List<BleAddressBean>? = SpDataUtil.getListData(
            context, SpDataUtil.SECTION_BLE, SpDataUtil.KEY_BLE_ADDRESS, BleAddressBean::class.java
        )
        if (bleAddressBeanList != null && bleAddressBeanList.size > 0) {
            val bleAddressBean = bleAddressBeanList[0]
            if (!bleAddressBean.bleAddress.equals(bleAddress, true)) return surfaceNo
            surfaceNo = bleAddressBean.surfaceNo
        }
        return surfaceNo
    }

    @Synchronized
    fun updateGroupValueSend(bleRssiDevice: BleRssiDevice, isSend: Boolean): Boolean {
        for (entry in curUuidMap) {
            if (entry.key.bleAddress.equals(bleRssiDevice.bleAddress)) {
                entry.key.isSend = isSend
            }
        }
        if (SpDataUtil.putHashMapData(
                context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, groupMap
            )
        ) {
            return true
        }
        return false
    }


    /**
     * 准备idex连接
     */
    fun prepareSingleConnect(
        groupType: EGroupType,
        bleDeviceList: ArrayList<BleRssiDevice>,
        connectName: String? = null,
        isConnectByRssi: Boolean = false,
    ) {
        // Only records the plan in lastConnect; nothing connects here. Every listed device has its
        // active-disconnect flag cleared and the offline flag is reset.
        lastConnect.groupType = groupType
        lastConnect.singleDeviceList.clear()
        lastConnect.singleDeviceList.addAll(bleDeviceList)
        lastConnect.connectBleName = connectName
        lastConnect.isConnectByRssi = isConnectByRssi
        for (bleRssiDevice in lastConnect.singleDeviceList) {
            bleRssiDevice.isActiveDisconnected = false
        }
        lastConnect.isOffline = false
    }

    /**
     * 准备模糊连接
     */
    fun prepareGroupConnect(
        egroupType: EGroupType,
        groupId: Long = 0L,
        groupValueList: ArrayList<GroupValue>,
        eRxType: ERxType = ERxType.NONE,
        txData: String = "",
        isSuccessFilter: Boolean = false,
        connectByName: String? = null,
        isConnectByRssi: Boolean = false,
    ) {
        // CONNECT_START_GROUP is posted whatever egroupType is passed, before lastConnect is
        // updated.
        LogUtil.e("prepareGroupConnect")
        EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
        lastConnect.groupType = egroupType
        lastConnect.groupId = groupId
        lastConnect.groupValueList.clear()
        lastConnect.groupValueList.addAll(groupValueList)
        for (groupValue in lastConnect.groupValueList) {
            groupValue.bleRssiDevice?.isActiveDisconnected = false
            // With isSuccessFilter, members that already succeeded keep their SUCCESS result and
            // only the others are reset to NONE; without it every result is reset. resultData is
            // cleared in both cases.
            if (isSuccessFilter) {
                if (groupValue.result != EGroupResult.SUCCESS.key) {
                    groupValue.result = EGroupResult.NONE.key
                }
            } else {
                groupValue.result = EGroupResult.NONE.key
            }
            groupValue.resultData = null
        }
        lastConnect.eRxType = eRxType
        lastConnect.txData = txData
        lastConnect.isSuccessFilter = isSuccessFilter
        lastConnect.connectBleName = connectByName
        lastConnect.isConnectByRssi = isConnectByRssi
        lastConnect.isOffline = false
    }

    /**
     * 按蓝牙地址单次连接
     */
    fun connectByBleAddress(bleAddress: String) {
        // Same order as devConnect, but the target is an address string kept in
        // lastConnect.bleAddress; does nothing while Bluetooth is off.
        if (ble.isBleEnable) {
            when (lastConnect.groupType) {
                EGroupType.SINGLE -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
                }

                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
                }

                EGroupType.TEST -> {
                    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
                }

                else -> {}
            }
            if (ble.isScanning) {
                ble.stopScan()
            }
            devDisconnectAll(true)
            lastConnect.bleAddress = bleAddress
            ble.connect(lastConnect.bleAddress, iConnectCallback)
        }
    }

    /**
     * 权限申请
     */
    fun checkAppPermission(
        activity: Activity, callbackId: Int, iPermissionCallback: IPermissionCallback
    ) {
        // Permissions are requested only after checkBleStatus passes; callbackId is registered
        // with the callback so the answer can be routed.
        val context: Context = activity
        if (!checkBleStatus(context)) {
            return
        }
        // checkBleStatus may have only asked the adapter to turn on, so the library's enabled
        // state is checked again and no request is made until it reports enabled.
        if (ble.isBleEnable) {
            //申请权限
            PermissionManager.getInstance().setIPermissionCallback(iPermissionCallback, callbackId)
            PermissionManager.getInstance().requestPermission(context, permissionArr)
        }
    }

    fun reqPermission(
        context: Context, mIPermissionCallback: IPermissionCallback, callbackId: Int
    ) {
        // Unlike checkAppPermission, this skips the support, Bluetooth and GPS checks and requests
        // at once.
        PermissionManager.getInstance().setIPermissionCallback(mIPermissionCallback, callbackId)
        PermissionManager.getInstance().requestPermission(context, permissionArr)
    }


    /**
     * 16进制转字符
     */
    fun hexToStr(hex: String): String {
        // Returns the decimal text of ByteUtils.hexToInt's result, or an empty string for empty
        // input.
        if (hex.isEmpty()) {
            return ""
        }
        return ByteUtils.hexToInt(hex).toString()
    }

    fun setBleStatusCallback(bleStatusCallback: BleStatusCallback) {
        ble.setBleStatusCallback(bleStatusCallback)
    }

    fun isSupportBle(context: Context): Boolean {
        return ble.isSupportBle(context)
    }

    fun isScanning(): Boolean {
        return ble.isScanning
    }

    /**
     * 开始扫描
     */
    @Synchronized
    fun startScan() {
        // Runs on a ThreadUtils worker: the list is cleared under ble.locker, SCAN_START is
        // posted, and only then does the scan begin, so a listener never sees results from the
        // previous scan after SCAN_START.
        ThreadUtils.asyn {
            synchronized(ble.locker) { bleRssiDeviceList.clear() }
            EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_START))
            ble.startScan(scanCallback)
        }
    }

    fun stopScan() {
        ble.stopScan()
    }

    fun isBleEnable(): Boolean {
        // When Bluetooth is off, this asks the adapter to turn on and returns
        // BluetoothAdapter.enable(), which reports whether the request was started, not whether
        // the adapter is already on.
        if (!ble.isBleEnable) {
            return BluetoothAdapter.getDefaultAdapter().enable()
        }
        return true
    }

    fun isDevConncted(): Boolean {
        // The context field is not a BaseActivity, so a failing check here shows neither toast nor
        // dialog and only returns false.
        if (!checkBleStatus(context)) {
            return false
        }
        // Connected while any entry in curUuidMap is connected. An empty map means not connected.
        if (curUuidMap.size <= 0) {
            return false
        }
        for (entry in curUuidMap) {
            if (entry.key.isConnected) return true
        }
        return false
    }

    fun initBleStatus(context: BaseActivity) {
        // After every Bluetooth on or off change, GPS is rechecked against this activity, which
        // may stop a scan and show the GPS dialog.
        setBleStatusCallback(object : BleStatusCallback() {
            override fun onBluetoothStatusChanged(isEnabled: Boolean) {
                LogUtil.e("onBluetoothStatusOn: 蓝牙是否打开>>>>:$isEnabled")
                checkGpsStatus(context)
            }
        })
    }


    /**
     * 按键时候的数据发送
     */
    @Synchronized
    fun dataSend(data: ByteArray) {
        // Skipped entirely unless at least one device in curUuidMap is connected and the status
        // checks pass.
        if (!isDevConncted()) {
            return
        }
        // Writes go to every device marked isSend, using the service and write characteristic
        // stored for it during discovery; one whose discovery found no write characteristic is
        // skipped.
        for (entry in curUuidMap) {
            val bleRssiDevice = entry.key

            if (bleRssiDevice.isSend && entry.value.characteristicWrite != null) {
                val gattBean = entry.value

                ble.writeByUuid(
                    bleRssiDevice,
                    data,
                    gattBean.service!!.uuid,
                    gattBean.characteristicWrite!!.uuid,
                    bleWriteCallback
                )
            }
        }
    }

    /**
     * 计算校验码的方法
     */
    var totalByte = 0
    fun getFinalBytes(bytes: ByteArray): ByteArray {
        // Overwrites the last byte with the low 8 bits of the sum of all bytes, read as signed
        // values, and returns the same array: [1, 2, 3, 0] becomes [1, 2, 3, 6]. The incoming last
        // byte is part of that sum.
        val index = bytes.size - 1
        totalByte = 0
        for (byte in bytes) {
            totalByte += byte.toInt()
        }
        bytes[index] = totalByte.toByte()
        return bytes
    }

    /**
     * Cancels the repeat timer and clears it so the next ACTION_DOWN can start a new one.
     */
    private fun stopTimer(): Unit {
        timer?.cancel()
        timer = null
        pressTime = 0
    }

    /**
     * Builds a 5-byte key packet: byte 3 is the first byte parsed from code, and byte 4, still 0
     * when summed, becomes the low 8 bits of the sum; for code "0A" the bytes 110, 1, 0, 10 sum to
     * 121. handleMessage is called directly, so the send runs on the timer's thread.
     */
    private fun sendData(pressStatus: String, code: String) {
        val msg = Message.obtain()
        // pressStatus must be numeric text; sendHandler compares msg.what with the same press_once
        // string parsed to Int.
        msg.what = Integer.parseInt(pressStatus)
        val data = ByteArray(5)
        data[0] = 110
        data[1] = 1
        data[2] = 0x00
        data[3] = ByteUtils.hexStr2Bytes(code)[0] //keyCode
        data[4] = 0x00
        totalByte = 0
        for (byte in data) {
            totalByte += byte.toInt()
        }
        data[4] = totalByte.toByte()
        msg.obj = data
        sendHandler.handleMessage(msg)
    }

    private fun dataCancel() {
        // Clears anything queued on sendHandler, then sends Constant.TX_END to every device marked
        // isSend.
        sendHandler.removeCallbacksAndMessages(null)
        dataSend(Constant.TX_END)
    }

    /**
     * Edges count as inside: for a view at screen (100, 200) measuring 50 by 40, x = 150 is inside
     * and x = 151 is outside.
     */
    fun isOutsideOfView(view: View, screenX: Int, screenY: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        if (screenX < x || screenX > x + view.measuredWidth || screenY < y || screenY > y + view.measuredHeight) {
            return true
        }
        return false
    }

    /**
     * Sends only messages whose what equals the press_once resource as an Int and whose obj is
     * set; obj must be a ByteArray.
     */
    val sendHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            msg.obj?.let {
                if (msg.what == context.getString(R.string.press_once).toInt()) {
                    dataSend(msg.obj as ByteArray)
                }
            }
        }
    }
    /**
     * Consumes every touch; a missing event or a view without a tag is ignored, and the tag's text
     * is the hex key code.
     */
    val onTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent?): Boolean {
            val event = motionEvent ?: return true
            // 按键码取自控件的tag
            val pressCommand = view.tag?.toString() ?: return true
            val pressStatus = context.getString(R.string.press_once)
            when (event.action) {
                // The first packet goes out immediately and then every 150 ms, so a 500 ms hold
                // sends at 0, 150, 300 and 450 ms before TX_END on release.
                MotionEvent.ACTION_DOWN -> {
                    isOutsideView = false
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    if (timer == null) {
                        pressTime = System.currentTimeMillis()
                        timer = Timer().apply {
                            schedule(object : TimerTask() {
                                override fun run() {
                                    sendData(pressStatus, pressCommand)
                                }
                            }, 0, txIntervalTime)
                        }
                    }
                }

                // Leaving the view stops the repeat and sends TX_END; moving back inside does not
                // restart it, since only ACTION_DOWN starts the timer.
                MotionEvent.ACTION_MOVE -> {
                    isOutsideView = isOutsideOfView(view, event.rawX.toInt(), event.rawY.toInt())
                    if (isOutsideView) {
                        stopTimer()
                        dataCancel()
                    }
                }

                // Release and cancel both end the repeat the same way, so a held key is never left
                // sending.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopTimer()
                    dataCancel()
                }
            }
            return true
        }
    }

    fun traverseView(view: View, list: MutableList<AreaValue>
    ) {
        // 判断是否为ViewGroup
        if (view is ViewGroup) {
            val childCount: Int = view.childCount
            for (i in 0 until childCount) {
                // 获取子View
                val childView: View = view.getChildAt(i)
                traverseView(childView, list)
            }
        }
    }

    /**
     * Groups keyed by the group id's decimal text in insertion order; each mutating method below
     * saves the whole map through SpDataUtil.
     */
    val groupMap = linkedMapOf<String, GroupInfo>()

    fun readGroupInfo(groupId: Long): GroupInfo? {
        // Linear search by group id; null when no group has it.
        for (entry in groupMap) {
            if (entry.value.groupKey.groupId == groupId) {
                return GroupInfo(entry.value.groupKey, entry.value.groupValueList)

            }
        }
        return null
    }

    fun readGroupMap(context: Context): Boolean {
        // Merges the stored map into groupMap without clearing it first; true whenever groupMap is
        // non-empty afterwards, even if nothing was read.
        val readMAp = SpDataUtil.getHashMapData(
            context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, GroupInfo::class.java
        )
        if (readMAp != null) {
            groupMap.putAll(readMAp)
            if (groupMap.size > 0) {
                return true
            }
        }
        return false
    }

    fun addGroupKey(
        context: Context, groupName: String, groupType: EGroupType, surfaceNo: String
    ): Long {
        // The current time in milliseconds becomes the group id and map key; it starts with an
        // empty member list.
        val groupId = System.currentTimeMillis()
        val groupKey = GroupKey(groupId, groupType, groupName, surfaceNo)
        val groupInfo = GroupInfo(groupKey, arrayListOf<GroupValue>())
        groupMap[groupId.toString()] = groupInfo
        if (SpDataUtil.putHashMapData(context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, groupMap)
        ) {
            return groupId
        }
        // 0 is returned when saving fails, while the new group stays in the in-memory map.
        return 0L;
    }

    fun deleteGroupKey(groupKey: GroupKey): Boolean {
        for (entry: MutableMap.MutableEntry<String, GroupInfo> in groupMap) {
            // Groups are matched with GroupKey.equals. The method returns whether the first
            // removal was saved.
            if (groupKey.equals(entry.value.groupKey)) {
                // The method returns right after the removal, so iteration never continues past
                // the changed map.
                groupMap.remove(entry.key)
                return SpDataUtil.putHashMapData(
                    context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, groupMap
                )
            }
        }
        return false
    }

    fun deleteGroupValueList(groupId: String, groupValueList: ArrayList<GroupValue>): Boolean {
        for (entry: MutableMap.MutableEntry<String, GroupInfo> in groupMap) {
            // groupId is text here and is parsed with toLong, so non-numeric text throws
            // NumberFormatException; members are removed by GroupValue equality.
            if (entry.value.groupKey.groupId == groupId.toLong()) {
                entry.value.groupValueList.removeAll(groupValueList);
                // True comes from the first matching group that saves; if that save fails the loop
                // continues.
                if (SpDataUtil.putHashMapData(
                        context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, groupMap
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    fun addGroupValueList(
        context: Context, groupId: Long, childGroupValueList: ArrayList<GroupValue>
    ): Boolean {
        // Appends members to the group with this id, then saves the whole map; false when no group
        // matches or every save fails.
        for (entry: MutableMap.MutableEntry<String, GroupInfo> in groupMap) {
            val groupKey = entry.value.groupKey
            val groupValueList = entry.value.groupValueList
            if (groupKey.groupId == groupId) {
                for (i in 0 until childGroupValueList.size) {
                    val bleName = childGroupValueList[i].bleRssiDevice?.bleName
                    // Non-split groups skip members whose device name is already present, ignoring
                    // case: adding "Dev1" to a group holding "DEV1" is skipped, while a
                    // GROUP_SPLIT group accepts it.
                    if (groupKey.groupType != EGroupType.GROUP_SPLIT) {
                        if (!isContainBleName(bleName, groupValueList)) {
                            groupValueList.add(childGroupValueList[i])
                        }
                    } else {
                        groupValueList.add(childGroupValueList[i])
                    }
                }
                if (SpDataUtil.putHashMapData(
                        context, Constant.SECTION_GROUP_MAP, Constant.KEY_GROUP_MAP, groupMap
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun isContainBleName(
        bleName: String?, groupValueList: ArrayList<GroupValue>
    ): Boolean {
        // A null name never matches, so members without a device or name are always added.
        if (bleName != null) {
            for (groupValue: GroupValue in groupValueList) {
                val bleRssiDevice = groupValue.bleRssiDevice
                if (bleRssiDevice?.bleName.equals(bleName, true)) {
                    return true
                }
            }
        }
        return false
    }

    fun preConnectByBleName(connectBleName: String) {
    }

    fun preGroupConnectByBleName(connectBleName: String) {
    }

    val frontHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the single shared BleUtil instance.
     */
    companion object {
        @Volatile
        private var bleUtil: BleUtil? = null

        // Double-checked creation: @Volatile makes the written instance visible to other threads,
        // and the second null check inside the lock stops two threads from both constructing it.
        fun instance(): BleUtil {
            if (bleUtil == null) {
                synchronized(this) {
                    if (bleUtil == null) {
                        bleUtil = BleUtil()
                    }
                }
            }
            return bleUtil!!
        }
    }
}
