package com.lordetor.rmcontrol.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.activity.RemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void tappingARowConnectsAndOpensTheRemote() {
        TestBox.bluetoothOn();
        BluetoothDevice remote = TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        TestBox box = TestBox.accept(remote);

        Utils utils = Utils.getInstance();
        assertTrue(utils.isConnected);
        assertEquals("yfrm", utils.localInterfaceNo);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), started.getComponent().getClassName());
        Utils.sendBytesData(new Byte[]{0x6E, (byte) 0x91, 0x00, 0x01});
        assertEquals("6e910001", box.writes.get(box.writes.size() - 1).substring(0, 8));
        assertEquals("6e910001", box.writes.get(box.writes.size() - 1).substring(0, 8));
    }
}
