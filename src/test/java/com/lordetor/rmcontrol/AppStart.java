package com.lordetor.rmcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the host (Robolectric) runs it: Bluetooth on, permissions granted, the
 * one sample remote advertising, the launcher activity started and the splash passed. Prints the main
 * screen's list. Run it alone: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        TestBox.bluetoothOn();
        // the sample remote advertises its name, "YFRM" + serial
        TestBox.advertise("00:11:22:33:44:55", "YFRM-0001", -58);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        splash.findViewById(R.id.tv_skip).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = TestBox.rows(main);
        System.out.println("Main screen lists " + list.getAdapter().getItemCount() + " remote(s):");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.item_name);
            TextView rowRssi = list.getChildAt(i).findViewById(R.id.item_rssi);
            System.out.println("  " + rowName.getText() + "  " + rowRssi.getText());
        }
    }
}
