/*
 * Drives the settings screen and the screens it opens, end to end under Robolectric. Each test
 * starts from a main screen that lists one advertised Bluetooth device, taps it to connect to a
 * TestBox peer, and lands on the remote screen. Taps that start activities are followed through
 * the start helper, which builds each activity, keeps it for teardown and idles the main looper.
 * Commands the app sends are read back from box.writes as hex text and compared with strings built
 * by frame or hex, while box.reply feeds incoming messages to the app. Some tests shift the
 * default time zone to fake the wall clock, and LED checks poll because a worker thread does the
 * writing.
 */
package com.lordetor.rmcontrol.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Constant;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The settings screen and its accessories, driven from the remote screen of a connected "YGRM" bed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * Holds every controller that start builds, so close can pause, stop and destroy them; main's
     * own controller is not added here.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Captured when the test instance is made, before any clockAt call, so close can put back the
     * zone a test shifted.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BluetoothDevice device;
    private MainActivity main;
    private RemoteActivity remote;
    /**
     * The simulated peer; its writes list only grows, so tests note its size before an action and
     * slice from there.
     */
    private TestBox box;

    @Before
    public void connect() {
        // FileProvider caches its roots statically; each Robolectric test has new storage folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        TestBox.bluetoothOn();
        device = TestBox.advertise(ADDRESS, "YGRM-0001", -50);
        shadowOf(device).setName("YGRM-0001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted work from setup run so the device row exists before the list is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = TestBox.rows(main);
        // Tapping the first row starts the connection that accept then completes, after which main
        // has started the remote screen.
        list.getChildAt(0).performClick();
        box = TestBox.accept(device);
        remote = start(shadowOf(main).getNextStartedActivity());
    }

    @After
    public void close() {
        // The zone goes back first, so a failing destroy cannot leave the shifted clock for later
        // tests.
        TimeZone.setDefault(zone);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) {
        try {
            ActivityController<T> controller = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            opened.add(controller);
            // Runs work posted during setup, such as replies to connection state, before the
            // caller inspects the screen.
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Taps the view and opens the screen it starts. */
    private <T extends Activity> T open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        // getNextStartedActivity consumes the queued intent, so each call picks up the activity
        // this tap started, provided no earlier start was left unread.
        return start(shadowOf(from).getNextStartedActivity());
    }

    private SettingActivity settings() {
        return open(remote, R.id.btn_setting);
    }

    /** The settings screen after the box reported all three features. */
    private SettingActivity settingsWithFeatures() {
        SettingActivity settings = settings();
        // Replies come after opening so the live settings screen receives them and shows all three
        // rows.
        box.reply(Constant.RX_HAS_ALARM);
        box.reply(Constant.RX_HAS_LED);
        box.reply(Constant.RX_HAS_AROMA);
        return settings;
    }

    /**
     * Writes each value as two lowercase hex digits, then one more byte holding the low eight bits
     * of their sum. For frame(0x6e, 0x05, 90, 0) the sum is 110 + 5 + 90 + 0 = 205 = 0xcd, giving
     * "6e055a00cd".
     */
    private static String frame(int... bytes) {
        StringBuilder hex = new StringBuilder();
        int sum = 0;
        for (int b : bytes) {
            hex.append(String.format("%02x", b));
            sum += b;
        }
        // Masking keeps only the low byte: frame(0x6e, 0x01, 0xd3, 0) sums to 322, and 322 & 0xff
        // = 66, so it ends in "42".
        return hex.append(String.format("%02x", sum & 0xff)).toString();
    }

    private List<String> writesFrom(int start) {
        // Copies the tail so the result stays fixed if the app writes again before the comparison.
        return new ArrayList<>(box.writes.subList(start, box.writes.size()));
    }

    private static String lastMessage() {
        // Assumes the latest dialog has a standard message view; any other dialog makes this
        // throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds the event with down time 0 and the current uptime, at the given view-local point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Waits for the LED screen's worker thread to write, with no colour left pending. */
    private List<String> ledWrites(Activity led, int start) throws InterruptedException {
        // Five seconds of real time, since the writes come from another thread and not from the
        // looper.
        long end = System.currentTimeMillis() + 5000;
        // Keeps waiting while nothing new was written or the screen still flags a colour to send;
        // after the deadline it returns whatever arrived, so the caller's assertion fails.
        while ((box.writes.size() == start || (Boolean) ReflectionHelpers.getField(led, "sendFlag"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return writesFrom(start);
    }

    // ---- name and icon ----

    @Test
    public void nameAndIconAreShownSavedRestoredAndPicked() throws Exception {
        SettingActivity settings = settings();
        EditText name = settings.findViewById(R.id.et_device_name);
        ImageView icon = settings.findViewById(R.id.iv_device_icon);
        // The field starts with the advertised device name.
        assertEquals("YGRM-0001", name.getText().toString());
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);

        // A blank name is rejected, as shown by the error message.
        name.setText("   ");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.m_error_device_name_empty), lastMessage());

        // The surrounding spaces are trimmed before storing, so "Guest bed" is what is saved.
        name.setText(" Guest bed ");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.m_save_success), lastMessage());
        SharedPreferences stored = settings.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
        assertEquals("Guest bed", stored.getString(ADDRESS + "_NAME", null));
        assertTrue(stored.contains(ADDRESS + "_ICON"));
        // main is still alive, so its adapter shows the new name without being rebuilt.
        RecyclerView list = main.findViewById(R.id.rv_list);
        assertEquals("Guest bed", ((ListViewAdapter) list.getAdapter()).getDisplayName(0));

        name.setText("x");
        // Restore default resets the field and main's list to the advertised name, and the icon to
        // device_icon, which is compared pixel by pixel.
        settings.findViewById(R.id.btn_restore_default).performClick();
        assertEquals("YGRM-0001", name.getText().toString());
        assertEquals("YGRM-0001", ((ListViewAdapter) list.getAdapter()).getDisplayName(0));
        Bitmap standard = BitmapFactory.decodeResource(settings.getResources(), R.drawable.device_icon);
        assertTrue(standard.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));

        // icon: album, crop, shown
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        icon.performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btn_album).performClick();
        // Choosing the album closes the choice dialog before the pick request goes out.
        assertFalse(choice.isShowing());
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(settings.getExternalFilesDir(null), "picked.png");
        // A real 8×8 PNG, so the returned Uri points to a readable image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        // Delivering the pick result makes the screen issue a crop request next.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(480, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xFF00FF00);
        // The test acts as the cropper: it writes a 480×480 PNG at the Uri named in EXTRA_OUTPUT,
        // then returns OK with an empty intent.
        Uri out = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        cropped.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(out.getPath()));
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // A width of 480 shows the icon came from the cropped file and not from the 8×8 pick.
        assertEquals(480, shown.getWidth());
    }

    // ---- features ----

    @Test
    public void featureRowsShowAsTheBoxReportsThemAndOpenTheirScreens() {
        // Noted before opening, because opening the screen sends the three feature queries.
        int start = box.writes.size();
        SettingActivity settings = settings();
        // Advancing 700 ms of looper time lets all three queries go out, in alarm, LED and aroma
        // order.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(asList(hex(Constant.INSTANCE.getTX_ALARM()), hex(Constant.INSTANCE.getTX_LED()),
                hex(Constant.INSTANCE.getTX_AROMA())), writesFrom(start));
        int[] rows = {R.id.ll_alarm_clock, R.id.ll_led_lamp, R.id.ll_aroma};
        String[] replies = {Constant.RX_HAS_ALARM, Constant.RX_HAS_LED, Constant.RX_HAS_AROMA};
        Class<?>[] screens = {AlarmClockActivity.class, LedLampActivity.class, AromaActivity.class};
        // Each row stays hidden until its own reply, then shows, and tapping it starts the
        // matching screen, checked by class name.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(View.GONE, settings.findViewById(rows[i]).getVisibility());
            box.reply(replies[i]);
            assertEquals(View.VISIBLE, settings.findViewById(rows[i]).getVisibility());
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anAvocadoUrrmBoxStillShowsItsLedAndAromaRows() {
        SettingActivity settings = settings();
        // With these two values set, the alarm reply leaves its row hidden while the LED and aroma
        // rows still show.
        Utils.getUtils(settings).localInterfaceNo = "urrm";
        ReflectionHelpers.setStaticField(AppJava.class, "context", new ContextWrapper(settings.getApplicationContext()) {
            @Override
            public String getPackageName() {
                return "com.lordetor.avocadoecobase";
            }
        });
        box.reply(Constant.RX_HAS_ALARM);
        box.reply(Constant.RX_HAS_LED);
        box.reply(Constant.RX_HAS_AROMA);
        assertEquals(View.GONE, settings.findViewById(R.id.ll_alarm_clock).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_led_lamp).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_aroma).getVisibility());
    }

    // ---- alarm clock ----

    /** Moves the default time zone so the clock now reads hour:minute (the seconds stay real). */
    static void clockAt(int hour, int minute) throws InterruptedException {
        // Waits until fewer than 57 seconds of the UTC minute have passed, leaving a margin before
        // the minute rolls over after the zone is set.
        while (System.currentTimeMillis() % 60000 > 57000) {
            Thread.sleep(200);
        }
        // utc is the milliseconds since UTC midnight.
        long day = 24 * 3600000L, utc = System.currentTimeMillis() % day;
        // Target time of day, keeping the current seconds, minus utc. At 13:20:30 UTC with a
        // target of 22:00 this is 79,230,000 − 48,030,000 = 31,200,000 ms, that is +8 h 40 min.
        long offset = ((hour * 60 + minute) * 60000L + utc % 60000 - utc) % day;
        // Folds the offset into ±12 h. Asking for 23:00 at 01:00 UTC gives +22 h, which becomes −2
        // h.
        offset = offset > day / 2 ? offset - day : offset < -day / 2 ? offset + day : offset;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "TEST"));
    }

    static void pick(Activity alarm, int hour, int minute) {
        TimePicker picker = alarm.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /**
     * Clicks in the given order; in the alarm test the order decides which checkboxes end up
     * checked.
     */
    private void tap(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void alarmOffersTheLayoutsCommandsSetsConfirmsComesBackAndCancels() throws Exception {
        SettingActivity settings = settingsWithFeatures();
        AlarmClockActivity alarm = open(settings, R.id.ll_alarm_clock);
        // For this box the two mode panels stay hidden and the six command rows show.
        assertEquals(View.GONE, alarm.findViewById(R.id.llMode1).getVisibility());
        assertEquals(View.GONE, alarm.findViewById(R.id.llMode2).getVisibility());
        for (int row : new int[]{R.id.ll_tv, R.id.ll_zg, R.id.ll_buzzer, R.id.ll_m3, R.id.ll_all_on, R.id.ll_foot_on}) {
            assertEquals(View.VISIBLE, alarm.findViewById(row).getVisibility());
        }
        // With no command checked, setting the alarm only shows an error.
        tap(alarm, R.id.btn_set_alarm);
        assertEquals(alarm.getString(R.string.m_error_alarm_clock_command), lastMessage());

        // cb_zg ends unchecked after the later boxes are tapped, while the other three stay
        // checked.
        tap(alarm, R.id.cb_zg, R.id.cb_tv, R.id.cb_all_on, R.id.cb_head_on);
        assertFalse(checked(alarm, R.id.cb_zg));
        assertTrue(checked(alarm, R.id.cb_tv) && checked(alarm, R.id.cb_all_on) && checked(alarm, R.id.cb_head_on));
        // At 22:00 with 23:30 picked the gap is 90 minutes. The low byte goes in the first frame
        // and the high byte, followed by the command, in the second.
        clockAt(22, 0);
        pick(alarm, 23, 30);
        int start = box.writes.size();
        tap(alarm, R.id.btn_set_alarm);
        // 90 minutes, TV + all massage = com_tv_all_on (70)
        assertEquals(asList(frame(0x6e, 0x05, 90, 0), frame(0x6e, 0x06, 0, 0x70)), writesFrom(start));

        // After the box's reply the success message shows and btn_icon gains a background.
        box.reply("6e07010177");
        assertEquals(alarm.getString(R.string.m_set_alarm_clock_success), lastMessage());
        assertTrue(alarm.findViewById(R.id.btn_icon).getBackground() != null);
        tap(alarm, R.id.btn_back);
        assertTrue(alarm.isFinishing());

        // Reopening brings back the checked boxes and the icon from the alarm just set.
        AlarmClockActivity again = open(settings, R.id.ll_alarm_clock);
        assertTrue(checked(again, R.id.cb_tv) && checked(again, R.id.cb_all_on) && checked(again, R.id.cb_head_on));
        assertFalse(checked(again, R.id.cb_zg) || checked(again, R.id.cb_foot_on));
        assertTrue(again.findViewById(R.id.btn_icon).getBackground() != null);

        start = box.writes.size();
        // Cancel sends zero minutes and a zero command; only after the box replies are the boxes
        // cleared and the icon removed.
        tap(again, R.id.btn_cancel_alarm);
        assertEquals(asList(frame(0x6e, 0x05, 0, 0), frame(0x6e, 0x06, 0, 0)), writesFrom(start));
        box.reply("6e07010278");
        assertFalse(checked(again, R.id.cb_tv) || checked(again, R.id.cb_all_on) || checked(again, R.id.cb_head_on));
        assertNull(again.findViewById(R.id.btn_icon).getBackground());
        assertEquals(again.getString(R.string.m_cancel_alarm_clock_success), lastMessage());
    }

    // ---- LED lamp ----

    /** Gives the view a phone's width (Robolectric sizes dialogs and wrap-content windows tiny). */
    static void laidOut(View view) {
        // Exactly 1080 px wide with an unbounded height, then laid out at the measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** A finger put down and lifted at the given fraction of the view's width. */
    static void slide(View view, float fraction, float y) {
        // Lays out first so getWidth is 1080; a fraction of 0.5 then touches x = 540.
        laidOut(view);
        touch(view, MotionEvent.ACTION_DOWN, fraction * view.getWidth(), y);
        touch(view, MotionEvent.ACTION_UP, fraction * view.getWidth(), y);
    }

    private static String label(Activity led) {
        TextView time = led.findViewById(R.id.tv_time);
        // A hidden time view means the keep-on text is shown instead of a number and unit, such as
        // "5 mins".
        return time.getVisibility() == View.GONE ? ((TextView) led.findViewById(R.id.tv_led_setting)).getText().toString()
                : time.getText() + " " + ((TextView) led.findViewById(R.id.tv_unit)).getText();
    }

    @Test
    public void ledSendsColoursRelabelsTimeSavesAndRestores() throws Exception {
        SettingActivity settings = settingsWithFeatures();
        LedLampActivity led = open(settings, R.id.ll_led_lamp);
        assertEquals("5 mins", label(led));
        // Each colour below goes out as a single write, which ledWrites waits for.
        View colours = led.findViewById(R.id.mSeekBarColorPicker);

        int start = box.writes.size();
        slide(colours, 0, 1); // left end of the colour bar: red
        assertEquals(asList("6e0cffff786e0d00007b"), ledWrites(led, start));
        start = box.writes.size();
        // A press 20 px from the left and 5 px above the bottom of the colour view hits the first
        // preset circle.
        touch(colours, MotionEvent.ACTION_DOWN, 20, colours.getHeight() - 5); // first preset circle: white
        assertEquals(asList("6e0cffff786e0dffff79"), ledWrites(led, start));
        start = box.writes.size();
        ArrayList<View> red = new ArrayList<>();
        // Finds the red preset by its label text.
        led.getWindow().getDecorView().findViewsWithText(red, led.getString(R.string.st_red), View.FIND_VIEWS_WITH_TEXT);
        red.get(0).performClick();
        assertEquals(asList("6e0cffff786e0d444403"), ledWrites(led, start));

        View time = led.findViewById(R.id.sign_seek_bar);
        // The left end of the time bar shows keep-on, and the middle shows "2 mins".
        slide(time, 0, 5);
        assertEquals(led.getString(R.string.f_led_keep_on), label(led));
        slide(time, 0.5f, 5);
        assertEquals("2 mins", label(led));

        start = box.writes.size();
        tap(led, R.id.btn_save);
        // Saving writes one frame carrying 150 and stores the colour and "150" under a file named
        // by address plus "LED_LAMP". The 150 seconds show as "2 mins" because only whole minutes
        // are shown, just as 119 s shows "1 min".
        assertEquals(asList(frame(0x6e, 0x0b, 0x00, 150)), writesFrom(start));
        assertEquals(led.getString(R.string.m_save_success), lastMessage());
        SharedPreferences stored = led.getSharedPreferences(ADDRESS + "LED_LAMP", Context.MODE_PRIVATE);
        assertEquals("ff4444", stored.getString("RGB", null));
        assertEquals("150", stored.getString("STARTUP_TIME", null));
        tap(led, R.id.btn_back);

        start = box.writes.size();
        // Reopening shows the saved time and sends the stored colour again on its own.
        LedLampActivity again = open(settings, R.id.ll_led_lamp);
        assertEquals("2 mins", label(again));
        assertTrue(ledWrites(again, start).contains("6e0cffff786e0d444403"));
    }

    // ---- fan ----

    /** Presses the remote's fan key of one side; the fan dialog opens. */
    private View fanDialog(int side) {
        // The key is found by a tag equal to the side's string text. The press at (1, 1) opens a
        // dialog fragment, and idling attaches it so its view exists.
        View key = remote.findViewById(R.id.fl_remote).findViewWithTag(remote.getString(side));
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) remote.getSupportFragmentManager().findFragmentByTag("FanDialog")).getView();
    }

    static void setFan(View dialog, float timeFraction, float levelFraction) {
        // Both bars use y = 5, inside the thin bars once they are laid out.
        slide(dialog.findViewById(R.id.sign_seek_bar_time), timeFraction, 5);
        slide(dialog.findViewById(R.id.sign_seek_bar_volume), levelFraction, 5);
    }

    private void closeFan(View dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling lets the fragment removal finish before the check that it is gone.
        ShadowLooper.idleMainLooper();
        assertNull(remote.getSupportFragmentManager().findFragmentByTag("FanDialog"));
    }

    @Test
    public void fanConfirmStoresAndSendsCancelStoresNothingNextOpenShowsStored() {
        View dialog = fanDialog(R.string.head_fan);
        // With hours/6 and mark/5 fractions, 0.5 is 3 h and 0.4 is level mark 2.
        setFan(dialog, 0.5f, 0.4f); // 3 h, 40 %
        int start = box.writes.size();
        closeFan(dialog, R.id.btn_confirm);
        // The head side puts the value in the third byte: 0xd0 + 3 = 0xd3 for the hours and 0xd7 +
        // 2 = 0xd9 for the level. Both are stored as text, "3" and "40".
        assertEquals(asList(frame(0x6e, 0x01, 0xd3, 0), frame(0x6e, 0x01, 0xd9, 0)), writesFrom(start));
        SharedPreferences head = remote.getSharedPreferences("HEAD_FAN", Context.MODE_PRIVATE);
        assertEquals("3", head.getString(ADDRESS + "_TIME", null));
        assertEquals("40", head.getString(ADDRESS + "_VOLUME", null));

        dialog = fanDialog(R.string.foot_fan);
        setFan(dialog, 1, 1);
        start = box.writes.size();
        // Cancel writes nothing and leaves FOOT_FAN empty.
        closeFan(dialog, R.id.btn_cancel);
        assertEquals(start, box.writes.size());
        assertTrue(remote.getSharedPreferences("FOOT_FAN", Context.MODE_PRIVATE).getAll().isEmpty());

        // the next open starts from the stored 3 h and 40 %, so confirming unchanged sends them again
        dialog = fanDialog(R.string.head_fan);
        start = box.writes.size();
        closeFan(dialog, R.id.btn_confirm);
        assertEquals(asList(frame(0x6e, 0x01, 0xd3, 0), frame(0x6e, 0x01, 0xd9, 0)), writesFrom(start));
    }

    // ---- aroma, about, troubleshooting ----

    @Test
    public void aromaAboutAndTroubleshootingScreensWork() {
        SettingActivity settings = settingsWithFeatures();
        AromaActivity aroma = open(settings, R.id.ll_aroma);
        int start = box.writes.size();
        // On and off differ only in their last data byte, 0x01 against 0x00.
        tap(aroma, R.id.btn_aroma_on, R.id.btn_aroma_off);
        assertEquals(asList(frame(0x6e, 0x1a, 0x01, 0x01), frame(0x6e, 0x1a, 0x01, 0x00)), writesFrom(start));
        // One reply brings the success message and the other the failure message, each replacing
        // the latest dialog.
        box.reply("6e1a00028a");
        assertEquals(aroma.getString(R.string.m_aroma_set_success), lastMessage());
        box.reply("6e1a00038b");
        assertEquals(aroma.getString(R.string.m_aroma_set_failure), lastMessage());

        // both rows are shown only in other packages' builds; their screens still open from them
        AboutActivity about = open(settings, R.id.ll_about);
        View aboutRoot = about.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        aboutRoot.findViewsWithText(found, about.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        // The version text ends in "1.0".
        assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().endsWith("1.0"));
        tap(about, R.id.btn_back);
        assertTrue(about.isFinishing());

        TroubleshootingActivity trouble = open(settings, R.id.ll_troubleshooting);
        found.clear();
        trouble.getWindow().getDecorView().findViewsWithText(found, trouble.getString(R.string.st_troubleshooting_advice), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        tap(trouble, R.id.btn_back);
        assertTrue(trouble.isFinishing());
    }

    // ---- rules ----

    @Test
    public void alarmMinutesRunToTheNextSuchTimeAcrossMidnightAndAnEqualTimeIsAFullDay() throws Exception {
        AlarmClockActivity alarm = open(settingsWithFeatures(), R.id.ll_alarm_clock);
        tap(alarm, R.id.cb_buzzer);
        // clock h, m, alarm h, m, minutes sent
        int[][] cases = {{23, 50, 0, 10, 20}, {22, 15, 7, 30, 555}, {10, 50, 10, 10, 1400}, {10, 50, 10, 50, 1440}};
        for (int[] c : cases) {
            clockAt(c[0], c[1]);
            pick(alarm, c[2], c[3]);
            int start = box.writes.size();
            tap(alarm, R.id.btn_set_alarm);
            // The count is split into a low byte and a high byte, with 0x50 as the buzzer command.
            // For example, 555 = 0x022b sends 0x2b and then 0x02.
            assertEquals(asList(frame(0x6e, 0x05, c[4] & 0xff, 0), frame(0x6e, 0x06, c[4] >> 8, 0x50)), writesFrom(start));
        }
    }

    @Test
    public void allThreeMassageOptionsSendTheAllOnCommand() {
        AlarmClockActivity alarm = open(settingsWithFeatures(), R.id.ll_alarm_clock);
        // All three massage boxes together send 0x49, unlike 0x70 for TV with all-on.
        tap(alarm, R.id.cb_all_on, R.id.cb_head_on, R.id.cb_foot_on);
        int start = box.writes.size();
        tap(alarm, R.id.btn_set_alarm);
        // no time picked: a full day (1440 = 0x05a0 minutes), com_msg_on (49)
        assertEquals(asList(frame(0x6e, 0x05, 0xa0, 0), frame(0x6e, 0x06, 0x05, 0x49)), writesFrom(start));
    }

    @Test
    public void ledSendsTheLastColourPickedDuringAWritesPause() throws Exception {
        LedLampActivity led = open(settingsWithFeatures(), R.id.ll_led_lamp);
        View colours = led.findViewById(R.id.mSeekBarColorPicker);
        int start = box.writes.size();
        slide(colours, 0, 1); // red, then at once the first preset circle: white
        touch(colours, MotionEvent.ACTION_DOWN, 20, colours.getHeight() - 5);
        // Real time, since the worker thread holds back while a write is pending; only the last
        // write is checked.
        Thread.sleep(1000);
        List<String> sent = writesFrom(start);
        assertEquals("6e0cffff786e0dffff79", sent.get(sent.size() - 1));
    }

    @Test
    public void colourFramesEndInTheLowByteOfTheirSums() throws Exception {
        LedLampActivity led = open(settingsWithFeatures(), R.id.ll_led_lamp);
        String[] buttons = {led.getString(R.string.st_green), led.getString(R.string.st_blue)};
        String[] frames = {"6e0cff98116e0dcb0046", "6e0cff017a6e0dddff57"};
        for (int i = 0; i < buttons.length; i++) {
            ArrayList<View> button = new ArrayList<>();
            led.getWindow().getDecorView().findViewsWithText(button, buttons[i], View.FIND_VIEWS_WITH_TEXT);
            int start = box.writes.size();
            button.get(0).performClick();
            // Each expected string must match exactly, so the final byte of each frame follows the
            // sum rule.
            assertEquals(asList(frames[i]), ledWrites(led, start));
        }
    }

    @Test
    public void fanHoursAndLevelMarksMapToTheirBytes() {
        for (int hours = 0; hours <= 6; hours++) {
            // Hours run from 0 to 6 while the level mark stops at 5, so 6 h pairs with mark 5 and
            // sends 0xd6 and 0xdc. The foot side puts 0x01 before each value.
            int mark = Math.min(hours, 5);
            View dialog = fanDialog(R.string.foot_fan);
            setFan(dialog, hours / 6f, mark / 5f);
            int start = box.writes.size();
            closeFan(dialog, R.id.btn_confirm);
            assertEquals(asList(frame(0x6e, 0x01, 0x01, 0xd0 + hours), frame(0x6e, 0x01, 0x01, 0xd7 + mark)), writesFrom(start));
        }
    }

    @Test
    public void ledTimeLabelsKeepOnSecondsAndWholeMinutes() {
        LedLampActivity led = open(settingsWithFeatures(), R.id.ll_led_lamp);
        SignSeekBar time = led.findViewById(R.id.sign_seek_bar);
        // Progress is in seconds. Zero means keep on, under 60 s shows seconds, and from 60 s only
        // whole minutes show, so 119 s reads "1 min"; the plural starts at 2.
        int[] seconds = {0, 1, 59, 60, 119, 120, 300};
        String[] labels = {led.getString(R.string.f_led_keep_on), "1 sec", "59 secs", "1 min", "1 min", "2 mins", "5 mins"};
        for (int i = 0; i < seconds.length; i++) {
            time.setProgress(seconds[i]);
            assertEquals(labels[i], label(led));
        }
    }

    /**
     * Formatter prints a negative byte with %02x as its unsigned value, so each byte always gives
     * two digits, for example −1 gives "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
