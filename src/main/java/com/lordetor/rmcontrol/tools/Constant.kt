/*
 * Holds the shared constants for the app's Bluetooth link to a device: preference keys and section
 * names, service and characteristic UUID strings grouped by device family, fixed command byte
 * frames to send, and hex-text codes for known replies. The object has no state or behaviour. Each
 * service UUID is meant to be used with its own read and write characteristic pair, and the RX
 * strings are grouped into two lists by their leading header.
 */
package com.lordetor.rmcontrol.tools

object Constant {
    /**
     * Each KEY_ string has a SECTION_ partner with the same suffix: group map, group id and boot.
     */
    const val KEY_GROUP_MAP = "key_group_map"
    const val KEY_GROUP_ID = "key_group_id"
    const val KEY_BOOT = "key_boot"
    const val SECTION_GROUP_MAP="section_group_map"
    const val SECTION_GROUP_ID="section_group_id"
    const val SECTION_BOOT="section_boot"

    val QRRM="qrrm"

    /*************************************************************** wtd ****************************************/
    const val UUID_SERVICE_W1 = "0000FEE9-0000-1000-8000-00805F9B34FB"
    /**
     * The W1 service puts the 16-bit value FEE9 on the standard Bluetooth base UUID, and its read
     * and write characteristics differ only in the last digit.
     */
    const val UUID_CHARACTERISTIC_READ_W1 = "D44BC439-ABFD-45A2-B575-925416129601"
    const val UUID_CHARACTERISTIC_WRITE_W1 = "D44BC439-ABFD-45A2-B575-925416129600"

    /**
     * W2's read and write characteristics share the W1 prefix but end in 11 and 22, so the W1 and
     * W2 pairs cannot be swapped between services.
     */
    const val UUID_SERVICE_W2 = "0000FEE9-0000-1000-8000-00805F9B34BB"
    const val UUID_CHARACTERISTIC_READ_W2 = "D44BC439-ABFD-45A2-B575-925416129611"
    const val UUID_CHARACTERISTIC_WRITE_W2 = "D44BC439-ABFD-45A2-B575-925416129622"

    //0xffe0
    const val UUID_SERVICE_W3 = "0000FFE0-0000-1000-8000-00805F9B34FB"
    /**
     * Under the FFE0 service, read is FFE1 and write is FFE2, all on the base UUID.
     */
    const val UUID_CHARACTERISTIC_READ_W3 = "0000FFE1-0000-1000-8000-00805F9B34FB"
    const val UUID_CHARACTERISTIC_WRITE_W3 = "0000FFE2-0000-1000-8000-00805F9B34FB"

    //0xfff0
    const val UUID_SERVICE_W4= "0000FFF0-0000-1000-8000-00805F9B34FB"
    const val UUID_CHARACTERISTIC_READ_W4= "0000FFF1-0000-1000-8000-00805F9B34FB"
    const val UUID_CHARACTERISTIC_WRITE_W4 = "0000FFF2-0000-1000-8000-00805F9B34FB"

    /*************************************************************** ntd ****************************************/
    const val UUID_SERVICE_N1 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    /**
     * Unlike the W groups, N1's read characteristic carries the higher number (03) and write the
     * lower (02).
     */
    const val UUID_CHARACTERISTIC_READ_N1 = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
    const val UUID_CHARACTERISTIC_WRITE_N1 = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"

    /********************************************************* AT & RX CMD ***********************************************/
    val TX_END = byteArrayOf(
        0x6E.toByte(),
        0x01.toByte(),
        0x00.toByte(),
        0x6E.toByte(),
        0xDD.toByte(),
    )
    /**
     * Each TX frame is a five-byte array held in a val, so every sender shares the same array and
     * it should be sent as is rather than edited.
     */
    val TX_EXIT_ONE_MIN = byteArrayOf(
        0x6E.toByte(),
        0x02.toByte(),
        0x01.toByte(),
        0x00.toByte(),
        0x71.toByte()
    )
    val TX_ALARM = byteArrayOf(
        0x6E.toByte(),
        0x08.toByte(),
        0x01.toByte(),
        0x01.toByte(),
        0x78.toByte()
    )
    val TX_LED = byteArrayOf(
        0x6E.toByte(),
        0x0A.toByte(),
        0x00.toByte(),
        0x01.toByte(),
        0x79.toByte()
    )
    val TX_AROMA = byteArrayOf(
        0x6E.toByte(),
        0x1A.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x88.toByte()
    )
    //alarm
    val TX_ALARM_CANCLE1 = byteArrayOf(
        0x6E.toByte(),
        0x05.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x73.toByte()
    )
    val TX_ALARM_CANCLE2 = byteArrayOf(
        0x6E.toByte(),
        0x06.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0x74.toByte()
    )


    //TABLE HEIGHT
    const val RX_TABLE_HEIGHT = "6e90"


    const val RX_TABLE_HEIGHT_OLD = "6e08"

    const val RX_TABLE_ERROR = "6e97"

    //TABLE UNIT
    const val RX_TABLE_UNIT = "6e92"

    //TABLE INIT
    const val RX_TABLE_INIT = "6e94"

    //head
    const val RX_HEADER = "6e"

    //led off 6e0e0001
    const val RX_LED_OFF = "6e0e0001"

    //led on 6e0e0003
    const val RX_LED_ON = "6e0e0003"

    //aroma set successfully 6e1a0002
    const val RX_AROMA_SET_SUCCESS = "6e1a0002"

    //aroma set faliure 6e1a0003
    const val RX_AROMA_SET_FALIURE = "6e1a0003"

    //alarm set successfully 6e07010177
    const val RX_ALARM_SET_SUCCESS = "6e07010177"

    //alarm cancel successfully 6e07010278
    const val RX_ALARM_CANCEL_SUCCESS = "6e07010278"

    //has aroma 6e1a000189
    const val RX_HAS_AROMA = "6e1a000189"

    //has led 6e0e00017d
    const val RX_HAS_LED = "6e0e00017d"

    //has alarm 6e09010078
    const val RX_HAS_ALARM = "6e09010078"

    /**
     * Every entry starts with RX_HEADER and is lowercase hex text, so received bytes must be
     * rendered in lowercase to match. RX_LED_OFF (6e0e0001) is a prefix of RX_HAS_LED (6e0e00017d)
     * and comes earlier here, so a scan taking the first prefix match stops at RX_LED_OFF for a
     * has-led reply.
     */
    val rxList =
        arrayListOf(
            RX_TABLE_HEIGHT,
            RX_TABLE_HEIGHT_OLD,
            RX_TABLE_INIT,
            RX_TABLE_UNIT,
            RX_TABLE_ERROR,
            RX_ALARM_SET_SUCCESS,
            RX_ALARM_CANCEL_SUCCESS,
            RX_LED_OFF,
            RX_LED_ON,
            RX_AROMA_SET_SUCCESS,
            RX_AROMA_SET_FALIURE,
            RX_HAS_ALARM,
            RX_HAS_LED,
            RX_HAS_AROMA
        )

    /********************************************************* new CMD ***********************************************/

    const val RX_NEW_HEADER = "6d"

    /**
     * All new-protocol codes start with RX_NEW_HEADER; the 6d03 codes differ only in their last
     * byte.
     */
    const val RX_NEW_MOTOR = "6d0601"

    const val RX_NEW_INIT = "6d0300"
    const val RX_NEW_TIME = "6d03e0"
    const val RX_NEW_DETECT = "6d03e1"
    const val RX_NEW_STATUS = "6d03f0"
    const val RX_NEW_QUERY = "6d03f1"

    const val RX_NEW_MEMORY = "6d0302"
    const val RX_NEW_MASSAGE = "6d0303"
    const val RX_NEW_UBL = "6d0304"
    const val RX_NEW_ALARM = "6d0305"
    const val RX_NEW_LED = "6d0306"
    const val RX_NEW_USB = "6d0307"

    /**
     * Holds only RX_NEW_INIT; the other 6d codes are not listed here.
     */
    val rxNewList =
        arrayListOf(
            RX_NEW_INIT,
        )


    /**
     * Unlike QRRM and the byte frames, this Int is const, so its value is inlined at each use.
     */
    const val REQUEST_GPS =10
}
