/*
 * Opens the remote screen the way the app does: a remote with a chosen name is advertised, the
 * main screen scans it, its row is tapped, TestBox answers the link, and the started intent is
 * replayed to build RemoteActivity. Tests press keys with raw touch events and compare box.writes,
 * the hex frames the app sent, against frames built by f, which appends a one-byte sum. The name
 * prefix picks which key layout and frames the screen uses. Every controller is kept in opened so
 * close can pause, stop and destroy each one after the test, including those from a second open.
 */
package com.lordetor.rmcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.tools.LangUtils;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;
import com.lordetor.rmcontrol.view.RulerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The remote screen, opened as the app opens it: a row of the main list tapped, the box answering. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    /**
     * Follows f's rule: 0x6e+0x01+0x00+0x6e = 221 = 0xdd. Tests expect it after a key's frames on
     * release.
     */
    private static final String END = "6e01006edd";
    /**
     * open and reopen can run several times in one test, so every controller is kept for teardown.
     */
    private final List<ActivityController<RemoteActivity>> opened = new ArrayList<>();
    private BluetoothDevice remote;
    private Intent intent;
    private TestBox box;
    /**
     * The screen opened most recently; v and key search only this one.
     */
    private RemoteActivity activity;

    /** Host surface with a canvas, so the ruler (a SurfaceView) draws and maps heights to pixels. */
    @Implements(SurfaceView.class)
    public static class DrawnSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // A new 1×1 canvas on each lock is enough for the draw calls to run.
                return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Can be called twice in one test; each call advertises another remote, so the loop clicks
     * only the row whose name matches.
     */
    private void open(String name, String address) {
        TestBox.bluetoothOn();
        remote = TestBox.advertise(address, name, -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = TestBox.rows(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        box = TestBox.accept(remote);
        // The row click opened the link; the next started activity is the remote screen's intent,
        // which reopen replays.
        intent = shadowOf(main).getNextStartedActivity();
        // Frames from the main screen's connection are dropped, so writes starts with what the
        // remote screen sends when it opens.
        box.writes.clear();
        reopen();
    }

    private void reopen() {
        // Each call builds a new screen from the same intent, which lets tests check what survives
        // a reopen.
        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        opened.add(controller);
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        for (ActivityController<RemoteActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private static String f(String hex) {
        // Worked example: f("6e010021") sums 0x6e+0x01+0x00+0x21 = 144 = 0x90 and returns
        // "6e01002190"; only the low byte is kept, so larger sums wrap.
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return hex + String.format("%02x", sum & 0xFF);
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    /** The key (a Button) whose text is text. */
    private Button key(String text) {
        return find(v(R.id.fl_remote), text);
    }

    /**
     * Depth first; returns the first Button whose text equals text, or null when there is none.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both zero; the handlers read only the action and position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void down(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
    }

    private static void up(View view) {
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    private static void tap(View view) {
        // Idling between down and up runs the work the down posted before the release arrives.
        down(view);
        ShadowLooper.idleMainLooper();
        up(view);
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of looper time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String message() {
        // Throws when no dialog has been shown, so it is called only after a message is expected.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void ring(String state) {
        // A phone state change with the given EXTRA_STATE, as RINGING or IDLE reaches the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /* ----------------------------- features ----------------------------- */

    @Test
    public void keySendsFrameRepeatsWhileHeldAndEndsOnRelease() {
        open("YGRM-0001", "00:11:22:33:44:55");
        Button headUp = key("Head up");
        down(headUp);
        // 320 ms of looper time yield three copies of the frame before the release adds END;
        // changing the repeat delay changes this list.
        idle(320);
        up(headUp);
        assertEquals(List.of(f("6e010021"), f("6e010021"), f("6e010021"), END), box.writes);
    }

    @Test
    public void specialKeys() {
        open("YGRM-0001", "00:11:22:33:44:55");
        down(key("Alarm"));
        // Alarm acts on the down alone and opens the alarm clock screen.
        assertEquals(AlarmClockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        down(key("Head fan"));
        ShadowLooper.idleMainLooper();
        Fragment fan = activity.getSupportFragmentManager().findFragmentByTag("FanDialog");
        assertEquals(activity.getString(R.string.head_fan), fan.getArguments().getString("title"));
        // At least three quarters of the display width.
        assertTrue("the fan dialog is wide enough for its words",
                fan.getView().getWidth() >= activity.getResources().getDisplayMetrics().widthPixels * 3 / 4);

        Button torch = key("Torch");
        tap(torch);
        tap(torch);
        // Two taps on Torch alternate between two codes instead of repeating one.
        assertEquals(List.of(f("6e010065"), f("6e010066")), box.writes);

        box.writes.clear();
        down(key("Timer"));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((ViewGroup) pop.getContentView()).getChildAt(0).performClick();
        // The first popup item sends its frame and closes the popup.
        assertEquals(List.of(f("6e01005f")), box.writes);
        assertFalse(pop.isShowing());

        open("APRM-0002", "00:11:22:33:44:66");
        down(key("Page 2"));
        ShadowLooper.idleMainLooper();
        // Page 2 of the APRM layout switches the layout code, and the new page must offer a Page 1
        // key.
        assertEquals("aqrm", Utils.getInstance().localInterfaceNo);
        assertNotNull(key("Page 1"));
    }

    @Test
    @Config(shadows = DrawnSurface.class, qualifiers = "h900dp")
    public void liftingTable() throws InterruptedException {
        open("WFRM-0001", "00:11:22:33:44:55");
        // On opening, the table screen sends one query frame before any key is pressed.
        assertEquals(List.of(f("6e940000")), box.writes);
        TextView value = v(R.id.tvValue);
        box.reply(f("6e94070006000c0000"));
        // The box's status reply sets the height readout.
        assertEquals("70.0", value.getText().toString());

        box.writes.clear();
        Button m1 = v(R.id.ivM1);
        down(m1);
        // Real sleep: the table keys send from their own thread, not from looper tasks.
        Thread.sleep(500);
        up(m1);
        Thread.sleep(100);
        List<String> sent = new ArrayList<>(box.writes);
        // Thread timing varies, so any count from 2 to 4 is accepted, as long as every frame is
        // the same one.
        assertTrue(sent.toString(), sent.size() >= 2 && sent.size() <= 4);
        assertEquals(Set.of(f("6e960004")), new HashSet<>(sent));

        RulerView ruler = v(R.id.rulerView);
        float at = ruler.getPositionPx();
        float to = ruler.getCoordPx(75f);
        box.writes.clear();
        // The press starts one pixel past the line's current position so it grabs the line;
        // releasing at 75's coordinate sends one frame.
        touch(ruler, MotionEvent.ACTION_DOWN, 5, at + 1);
        touch(ruler, MotionEvent.ACTION_MOVE, 5, to + 1);
        touch(ruler, MotionEvent.ACTION_UP, 5, to + 1);
        assertEquals(List.of(f("6e880732")), box.writes);

        box.reply(f("6e90071e"));
        Thread.sleep(1500);
        int steps = 0;
        // After real time passes, the posted readout updates are run one task at a time and
        // counted.
        for (; !shadowOf(Looper.getMainLooper()).isIdle(); steps++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // 70.0 to 73.0 in 0.1 steps would be 30 updates; at least 20 must be seen, and the readout
        // must end on 73.0.
        assertTrue("the readout moves in 0.1 steps: " + steps, steps >= 20);
        assertEquals("73.0", value.getText().toString());

        box.writes.clear();
        v(R.id.swUnit).performClick();
        // Switching units sends a frame, and the label changes to inch.
        assertEquals(List.of(f("6e910001")), box.writes);
        assertEquals(activity.getString(R.string.f_inch), ((TextView) v(R.id.tvUnit)).getText().toString());
    }

    @Test
    public void releaseAndHoldSwitchTheModeKeys() throws IOException {
        open("YFRM-0001", "00:11:22:33:44:55");
        RichButton m1 = v(R.id.btnM1);
        Button hold = v(R.id.btnHold);
        hold.performClick();
        assertEquals(R.drawable.rec_press_hold_p, shadowOf(hold.getBackground()).getCreatedFromResId());
        // The pixel at (0,0) of the pressed image in the source tree is the HOLD background; the
        // relative path assumes the tests run from the module folder.
        int held = ImageIO.read(new File("src/main/res/drawable/rec_press_hold_p.png")).getRGB(0, 0);
        assertTrue("HOLD readable when chosen", contrast(held, hold.getCurrentTextColor()) >= 4.5);
        // The chosen and normal images must differ at that pixel.
        assertNotEquals(ImageIO.read(new File("src/main/res/drawable/rec_press_hold_n.png")).getRGB(0, 0), held);
        // HOLD gives M1 and Flat press status 3 and shows the long M1 button.
        assertEquals(3, m1.getPressStatus());
        assertEquals(3, ((RichButton) v(R.id.btnFlat)).getPressStatus());
        assertEquals(View.VISIBLE, v(R.id.btnM1Long).getVisibility());
        tap(m1);
        // In HOLD a tap on M1 sends one frame and no END.
        assertEquals(List.of(f("6e01002e")), box.writes);

        v(R.id.btnRelease).performClick();
        // RELEASE gives M1 press status 2 and Flat status 1, and hides the long buttons.
        assertEquals(2, m1.getPressStatus());
        assertEquals(1, ((RichButton) v(R.id.btnFlat)).getPressStatus());
        assertEquals(View.INVISIBLE, v(R.id.btnM2Long).getVisibility());
    }

    /**
     * Twelve motor fields in form order; fillMotors writes 1 to 12 into them in this order.
     */
    private static final int[] MOTORS = {R.id.etM1Up, R.id.etM1Down, R.id.etM2Up, R.id.etM2Down, R.id.etM12Up,
            R.id.etM12Down, R.id.etM3Up, R.id.etM3Down, R.id.etM4Up, R.id.etM4Down, R.id.etM34Up, R.id.etM34Down};

    private void fillMotors() {
        for (int i = 0; i < MOTORS.length; i++) {
            ((EditText) v(MOTORS[i])).setText(String.valueOf(i + 1));
        }
    }

    @Test
    public void validMotorFormIsSentInPieces() {
        open("RMCS-0001", "00:11:22:33:44:55");
        fillMotors();
        ((EditText) v(R.id.etTotalPauseTime)).setText("");
        ((EditText) v(R.id.etTotalStartTime)).setText("");
        v(R.id.btnSend).performClick();
        StringBuilder packet = new StringBuilder("5aa5");
        // Block 0xa0+i carries the form value at this position: blocks a0 to a3 take the M1 and M2
        // fields, a4 to a7 the M3 and M4 fields, a8 and a9 the M12 pair, a10 and a11 the M34 pair.
        int[] blockMotors = {1, 2, 3, 4, 7, 8, 9, 10, 5, 6, 11, 12};
        for (int i = 0; i < 12; i++) {
            packet.append(String.format("%02x%02x00000000", 0xa0 + i, blockMotors[i]));
        }
        packet.append("000000000301b2d6b2d60102030488");
        // 4 + 12×12 + 30 = 178 hex digits, 89 bytes; pieces of 20 bytes give 20+20+20+20+9, so
        // five writes with the first 40 hex digits long.
        assertEquals(5, box.writes.size());
        assertEquals(40, box.writes.get(0).length());
        assertEquals(packet.toString(), String.join("", box.writes));
        // The dialog text shown once all pieces are sent.
        assertEquals("发送成功", message());
    }

    @Test
    public void fanTimerBarSendsAndIsRestoredOnNextOpen() {
        open("APRM-0001", "00:11:22:33:44:55");
        View bar = v(R.id.fl_remote).findViewWithTag("0235");
        // An up at the bar's right edge sends the bar's top timer setting.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, 5);
        assertEquals(List.of(f("6e010061")), box.writes);

        box.writes.clear();
        reopen();
        bar = v(R.id.fl_remote).findViewWithTag("0235");
        // On the reopened screen an up at the bar's origin sends the same frame, which the test
        // takes as the stored setting being restored.
        touch(bar, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(List.of(f("6e010061")), box.writes);
    }

    @Test
    public void keyWhileLinkDownReconnects() throws InterruptedException {
        open("YGRM-0001", "00:11:22:33:44:55");
        box.disconnect();
        down(key("Head up"));
        Utils utils = Utils.getInstance();
        // A key pressed while the link is down shows the loading dialog instead of sending.
        assertTrue(utils.loadingDialog.isShow());
        // Polls for up to 3 s, 60 × 50 ms, until the app opens its second link.
        for (int i = 0; i < 60 && shadowOf(remote).getBluetoothGatts().size() < 2; i++) {
            Thread.sleep(50);
        }
        TestBox again = TestBox.accept(remote);
        assertTrue(utils.isConnected);
        // Once reconnected, the loading dialog is cleared to null and the key sends on the new
        // link.
        assertEquals(null, utils.loadingDialog);
        tap(key("Head up"));
        assertEquals(List.of(f("6e010021"), END), again.writes);
    }

    @Test
    public void bluetoothTurnedOffAsksToTurnItOn() {
        // Only a broadcast the screen registers at run time can hear this intent.
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // heard through the receiver the app registers at run time, not through the manifest
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(off, 0).isEmpty());
        open("YGRM-0001", "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        ShadowLooper.idleMainLooper();
        // With the adapter off, the screen asks the system to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void titleBarFollowsTheChosenLanguage() {
        // The language is stored before the screen opens, so the title buttons show the Chinese
        // labels.
        LangUtils.setLang(RuntimeEnvironment.getApplication(), "zh");
        open("YGRM-0001", "00:11:22:33:44:55");
        List<String> titles = new ArrayList<>();
        for (int id : new int[]{R.id.btn_back, R.id.btn_setting, R.id.btn_video, R.id.btn_voice}) {
            titles.add(((Button) v(id)).getText().toString());
        }
        assertEquals(List.of("返回", "设置", "视频", "语音"), titles);
    }

    /* ------------------------------- rules ------------------------------- */

    /** WCAG contrast ratio of two colours (alpha ignored). */
    private static double contrast(int a, int b) {
        // Alpha is forced opaque before taking luminance; black against white gives
        // (1+0.05)/(0+0.05) = 21, the highest ratio.
        double la = Color.luminance(a | 0xFF000000);
        double lb = Color.luminance(b | 0xFF000000);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    @Test
    public void rulerTicksNumbersAndLineStandOutFromItsBackground() {
        open("FWRM-0001", "00:11:22:33:44:55");
        RulerView ruler = v(R.id.rulerView);
        // The paints are private, so they are read by field name through reflection; the line,
        // numbers and ticks need a ratio of at least 3.
        int background = ReflectionHelpers.<Paint>getField(ruler, "mBackgroundPaint").getColor();
        for (String paint : new String[]{"mScalePaint", "mNumPaint", "mLinePaint"}) {
            assertTrue(paint, contrast(background, ReflectionHelpers.<Paint>getField(ruler, paint).getColor()) >= 3);
        }
    }


    @Test
    public void pressStatusesAndSecondKey() {
        open("YGRM-0001", "00:11:22:33:44:55");
        Button flat = key("Flat");
        down(flat);
        idle(500);
        up(flat);
        // Flat sends one frame then END however long it is held.
        assertEquals("press_once: one frame, then the end", List.of(f("6e010031"), END), box.writes);

        box.writes.clear();
        Button m1 = key("M1");
        down(m1);
        idle(2900);
        up(m1);
        // M1 needs a three-second hold: released at 2.9 s nothing is sent, while at 3.0 s one
        // frame and END go out.
        assertEquals("press_long released early sends nothing", List.of(), box.writes);
        down(m1);
        idle(3000);
        up(m1);
        assertEquals(List.of(f("6e01002e"), END), box.writes);

        box.writes.clear();
        Button headUp = key("Head up");
        Button headDown = key("Head down");
        down(headUp);
        ShadowLooper.idleMainLooper();
        down(headDown);
        up(headDown);
        up(headUp);
        // While Head up is held, Head down sends nothing, not even an END of its own.
        assertEquals("a second key is ignored", List.of(f("6e010021"), END), box.writes);
    }

    @Test
    public void continueKeyStopsOnSlideOffOrRinging() {
        open("QRRM-0001", "00:11:22:33:44:55");
        Button tv = key("TV");
        down(tv);
        idle(150);
        // Sliding 100 px left of the key stops the repeat; only one END appears, so the later
        // release adds no second one.
        touch(tv, MotionEvent.ACTION_MOVE, -100, 5);
        idle(300);
        up(tv);
        idle(300);
        assertEquals(List.of(f("6e010032"), f("6e010032"), END), box.writes);

        box.writes.clear();
        down(tv);
        ShadowLooper.idleMainLooper();
        // A ringing call ends the held key, and Head up pressed during the call sends nothing.
        ring(TelephonyManager.EXTRA_STATE_RINGING);
        idle(300);
        up(tv);
        down(key("Head up"));
        idle(300);
        assertEquals("ringing stops the key and blocks keys", List.of(f("6e010032"), END), box.writes);

        ring(TelephonyManager.EXTRA_STATE_IDLE);
        box.writes.clear();
        Button headDown = key("Head down");
        down(headDown);
        ShadowLooper.idleMainLooper();
        ring(TelephonyManager.EXTRA_STATE_RINGING);
        idle(300);
        up(headDown);
        ring(TelephonyManager.EXTRA_STATE_IDLE);
        // After the call ends, a tap on TV sends normally again.
        tap(tv);
        idle(300);
        assertEquals("a held plain key ends too, and keys work after the call",
                List.of(f("6e010022"), END, f("6e010032"), END), box.writes);
    }

    @Test
    public void cancelledOrCutOffPressEndsAndFreesTheKey() throws InterruptedException {
        open("WFRM-0001", "00:11:22:33:44:55");
        Button m1 = v(R.id.ivM1);
        down(m1);
        Thread.sleep(300);
        // A cancel instead of an up must also stop the motor thread; after a short pause, no more
        // frames may arrive.
        touch(m1, MotionEvent.ACTION_CANCEL, 5, 5);
        Thread.sleep(100);
        box.writes.clear();
        Thread.sleep(500);
        assertEquals("a cancelled motor touch stops the motor", List.of(), box.writes);

        // A second screen for another remote; box now belongs to this link.
        open("YGRM-0001", "00:11:22:33:44:66");
        Button headUp = key("Head up");
        down(headUp);
        ShadowLooper.idleMainLooper();
        touch(headUp, MotionEvent.ACTION_CANCEL, 5, 5);
        idle(300);
        tap(key("Head down"));
        // The cancelled Head up still sends END and frees the key, so Head down then works.
        assertEquals(List.of(f("6e010021"), END, f("6e010022"), END), box.writes);

        down(headUp);
        ShadowLooper.idleMainLooper();
        // The link drops while Head up is held; the release comes after the drop.
        box.disconnect();
        up(headUp);
        for (int i = 0; i < 60 && shadowOf(remote).getBluetoothGatts().size() < 2; i++) {
            Thread.sleep(50);
        }
        TestBox again = TestBox.accept(remote);
        idle(300);
        tap(key("Head down"));
        // On the new link only the later Head down tap is recorded, so the cut-off press no longer
        // blocks keys.
        assertEquals("a press the link drop cut off ends", List.of(f("6e010022"), END), again.writes);
    }

    @Test
    public void tableAnimationOutlivingTheScreenDoesNotCrash() throws InterruptedException {
        open("WFRM-0001", "00:11:22:33:44:55");
        List<Throwable> crashes = new ArrayList<>();
        // The fragment's private animation thread gets a handler that collects any uncaught error
        // instead of ending the test run.
        ReflectionHelpers.<Thread>getField(activity.getSupportFragmentManager().findFragmentById(R.id.fl_remote), "mTableThread")
                .setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        box.reply(f("6e94070006000c0000"));
        box.reply(f("6e90071e"));
        Thread.sleep(200);
        // The screen is destroyed 200 ms into the animation started by the two replies; 800 ms
        // more let the thread run on.
        opened.remove(0).pause().stop().destroy();
        Thread.sleep(800);
        assertEquals(List.of(), crashes);
    }

    @Test
    @Config(shadows = DrawnSurface.class)
    public void rulerLineGoesToEveryTenth() {
        RulerView ruler = new RulerView(RuntimeEnvironment.getApplication());
        // A standalone ruler, 200×1000 px, with values from 0 to 10.
        ruler.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        ruler.setNumRange(0, 10);
        for (int tenths = 1; tenths < 30; tenths++) {
            ruler.setLinePosition(tenths / 10f);
            // Each position from 0.1 to 2.9 must read back exactly, with a delta of 0.
            assertEquals(tenths / 10f, ruler.getPositionMm(), 0);
        }
    }

    @Test
    public void sideAndModePickTheCode() {
        open("YGRM-0001", "00:11:22:33:44:55");
        Button massage = key("Massage");
        tap(massage);
        down(key("Foot"));
        tap(massage);
        v(R.id.tvMode3).performClick();
        tap(massage);
        // Foot's down sends nothing of its own; it and the third mode change Massage's code from
        // 4c to 4d to 54.
        assertEquals(List.of(f("6e01004c"), END, f("6e01004d"), END, f("6e010054"), END), box.writes);
    }

    @Test
    public void tableRepliesSetUnitAndOldTableHidesMotors() {
        open("FWRM-0001", "00:11:22:33:44:55");
        box.writes.clear();
        box.reply(f("6e920001"));
        assertEquals(activity.getString(R.string.f_inch), ((TextView) v(R.id.tvUnit)).getText().toString());
        // A unit reply switches the label to inch and is answered with a unit frame.
        assertEquals(List.of(f("6e910001")), box.writes);

        box.reply(f("6e080700"));
        // This reply hides the motor keys; the next status reply shows them again and resets the
        // unit to cm.
        assertEquals(View.INVISIBLE, v(R.id.ivM1).getVisibility());
        box.reply(f("6e94070006000c0000"));
        assertEquals(View.VISIBLE, v(R.id.ivM1).getVisibility());
        assertEquals(activity.getString(R.string.f_cm), ((TextView) v(R.id.tvUnit)).getText().toString());
    }

    @Test
    public void motorFormMessages() {
        open("RMCS-0001", "00:11:22:33:44:55");
        v(R.id.btnSend).performClick();
        // Each invalid form shows its own message; no frame is written for any of them.
        assertEquals("马达顺序不能为空", message());
        fillMotors();
        ((EditText) v(R.id.etM34Down)).setText("13");
        v(R.id.btnSend).performClick();
        assertEquals("马达编号必须在1到12之间", message());
        ((EditText) v(R.id.etM34Down)).setText("1");
        v(R.id.btnSend).performClick();
        assertEquals("马达顺序不能重复", message());
        ((EditText) v(R.id.etM34Down)).setText("12");
        ((RadioGroup) v(R.id.rgMotor2)).check(R.id.rbMotor2_1);
        v(R.id.btnSend).performClick();
        assertEquals("选择马达时,头部,脚部,外拖一,外拖二不能重复", message());
        assertEquals(List.of(), box.writes);
    }

    @Test
    public void fanBarOffCodesDifferPerBar() {
        open("APRM-0001", "00:11:22:33:44:55");
        View head = v(R.id.fl_remote).findViewWithTag("0235");
        View foot = v(R.id.fl_remote).findViewWithTag("0236");
        // An up at x = 0 with no press first sends each bar's own code: 63 for the head bar, 64
        // for the foot bar.
        touch(head, MotionEvent.ACTION_UP, 0, 5);
        touch(foot, MotionEvent.ACTION_UP, 0, 5);
        assertEquals(List.of(f("6e010063"), f("6e010064")), box.writes);
    }
}
