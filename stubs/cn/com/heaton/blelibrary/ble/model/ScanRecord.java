// Stand-in: a small working replacement for the heaton BLE library's advertisement record,
// written from this project's callers (BleUtil); only the members they use.
package cn.com.heaton.blelibrary.ble.model;

/** Keeps the raw advertisement bytes of a scan result. */
public class ScanRecord {
    private final byte[] bytes;

    private ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        return new ScanRecord(scanRecord);
    }
}
