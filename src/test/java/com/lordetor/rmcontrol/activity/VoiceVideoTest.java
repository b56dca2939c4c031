/*
 * Robolectric tests for the voice screen, the remote screen's voice key and the video screen,
 * driven through the activities' real views. setUp makes every media player prepare a 255 s clip
 * at once and records each player's shadow in players, so tests can check which prompt is playing
 * or that none was made. connect pairs a fake box through TestBox, and box.writes then collects
 * the frames the app sends. The frames helpers read and clear that list under the Utils.class
 * lock. Voice tests replace the screen's recognizer with an Ear by reflection to log its stop and
 * start calls, and video tests move the seek bar and advance main-looper time to make cue frames
 * go out.
 */
package com.lordetor.rmcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.myapplication.PlayerStatus;
import com.lordetor.myapplication.VideoViewModel;
import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.TestBox;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;

/**
 * VoiceActivity, the remote screen's voice key and VideoActivity. The tests play the
 * recognizer (its RecognitionListener calls) and the media player (Robolectric's ShadowMediaPlayer);
 * TestBox plays the connected control box.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceVideoTest {
    /**
     * The caption the voice screen shows once its menu search is listening; tests wait for it to
     * know setup has finished, and because the check uses equals, every character, spaces
     * included, must match the screen's text.
     */
    private static final String MENU_CAPTION = "head rise, head down or foot rise or foot down or tv position "
            + " or lounge position or zero gravity or memory one or memory two or memory three "
            + "or all flat or stop \u547d\u4ee4\u8bcd.";
    /** Every media player the app creates (prompts and the clip), oldest first. */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Set only by connect, so frames, clearFrames and the expect helpers need a test that
     * connected first through openRemote or openVideo.
     */
    private TestBox box;

    @Before
    public void setUp() {
        // every source is a 255 s clip that prepares at once (the seek bar's max is 255000)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(255_000, 0));
        // Registered before any screen is built, so players created during activity setup are
        // recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TestBox.bluetoothOn();
    }

    // ---------------------------------------------------------------- features

    @Test
    public void voiceListensOnMenuPlaysPromptsAndWakes() throws Exception {
        RemoteActivity remote = openRemote("YFRM-0001");
        remote.findViewById(R.id.btn_voice).performClick();
        // Built from the intent the remote screen started, so the voice screen gets exactly the
        // extras that screen put in.
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class,
                shadowOf(remote).getNextStartedActivity()).setup().get();
        TextView caption = voice.findViewById(R.id.caption_text);
        await(() -> caption.getText().toString().equals(MENU_CAPTION));
        // Swapped in after the caption appears, so the calls made during setup are not logged and
        // the log starts empty.
        Ear ear = ear(voice);
        assertEquals("menu", ear.getSearchName());
        assertPlaying(R.raw.hello);

        for (int i = 0; i < 10; i++) {                      // so the last count tag has two digits
            voice.onPartialResult(new Hypothesis("head"));
        }
        // Eleven partials ending in a full command make one utterance; its end plays that
        // command's prompt, then stops the recognizer and restarts the menu search with a 10000
        // timeout.
        voice.onPartialResult(new Hypothesis("head down"));
        voice.onEndOfSpeech();
        assertPlaying(R.raw.head_down);
        await(() -> ear.log.equals(Arrays.asList("stop", "menu 10000")));

        // The wake phrase heard during the menu search replays the greeting and restarts listening
        // at once; the log is checked without waiting, so that restart must be synchronous.
        voice.onPartialResult(new Hypothesis("smart bed"));
        assertPlaying(R.raw.hello);
        assertEquals(Arrays.asList("stop", "menu 10000", "stop", "menu 10000"), ear.log);
        assertEquals(MENU_CAPTION, caption.getText().toString());
    }

    @Test
    public void remoteVoiceKeySwitchesTheRecognizerAndAnswersCommands() {
        RemoteActivity remote = openRemote("YGRM-0001");
        // The remote screen creates its recognizer off the main thread, so the test polls until
        // the field is set.
        await(() -> remote.recognizer != null);
        RichButton key = findVoiceKey(remote.findViewById(R.id.fl_remote));

        key.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals("menu", remote.recognizer.getSearchName());
        // the engine hears a command through the listeners the screen registered
        RecognitionListener engine = ReflectionHelpers.<List<RecognitionListener>>getField(remote.recognizer, "listeners").get(0);
        engine.onPartialResult(new Hypothesis("zero"));
        engine.onPartialResult(new Hypothesis("zero gravity"));
        engine.onEndOfSpeech();
        assertPlaying(R.raw.zero_gravity);
        // A timeout returns the recognizer to the wakeup search, and releasing the key afterwards
        // leaves it there.
        engine.onTimeout();
        assertEquals("wakeup", remote.recognizer.getSearchName());
        key.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("wakeup", remote.recognizer.getSearchName());
    }

    @Test
    public void videoPlaysWithControlsAndSendsTheCues() {
        RemoteActivity remote = openRemote("YFRM-0001");
        remote.findViewById(R.id.btn_video).performClick();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(remote).getNextStartedActivity()).setup().get();
        // A provider for the same activity returns the model the screen uses, so its media player
        // is the one that is playing.
        VideoViewModel model = new ViewModelProvider(video).get(VideoViewModel.class);
        ShadowMediaPlayer player = shadowOf(model.getMediaPlayer());
        ImageView play = video.findViewById(R.id.ivPlay);
        // Setup alone starts playback, because the media info provider prepares every source at
        // once.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertIcon(R.drawable.svg_pause, play);

        // the clip starts just after the screen, so the first poll meets cue 0 (com_end, sent once),
        // the next cue 1 (com_flat by sendData(2, ..): the key frame and two repeats)
        clearFrames();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectFrames("6e01006edd");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectFrames("6e010031a0 6e010031a0 6e010031a0");

        View controller = video.findViewById(R.id.controllerFrame);
        // Each tap on the player frame toggles the controller between invisible and visible.
        video.findViewById(R.id.playerFrame).performClick();
        assertEquals(View.INVISIBLE, controller.getVisibility());
        video.findViewById(R.id.playerFrame).performClick();
        assertEquals(View.VISIBLE, controller.getVisibility());

        play.performClick();
        assertEquals(PlayerStatus.Paused, model.getPlayerStatus().getValue());
        assertIcon(R.drawable.svg_play, play);
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertIcon(R.drawable.svg_pause, play);

        TextView loop = video.findViewById(R.id.tvIsLoop);
        loop.performClick();
        assertTrue(model.getMediaPlayer().isLooping());
        // The label the screen shows while looping is on.
        assertEquals("循环播放", loop.getText().toString());
        loop.performClick();
        assertFalse(model.getMediaPlayer().isLooping());

        // a drag seeks; the seek bar then follows the playing position; cue 32 is met once
        SeekBar bar = video.findViewById(R.id.seekBar);
        drag(bar, 32_000);
        // Integer division compares whole seconds, so 32000 to 32999 ms all pass.
        assertEquals(32, model.getMediaPlayer().getCurrentPosition() / 1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(33, bar.getProgress() / 1000);
        expectFrames("6e01002e9d 6e01002e9d 6e01002e9d");

        // cue 254 sends the end frame once; the clip then completes and offers a replay
        drag(bar, 253_500);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        expectFrames("6e01006edd");
        assertEquals(PlayerStatus.Complted, model.getPlayerStatus().getValue());
        assertIcon(R.drawable.svg_replay, play);

        // Leaving the screen with the back key sends the end frame again.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        expectFrames("6e01006edd");
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void timeoutReturnsToWakeupWhereSpeechAndShortUtterancesPlayNothing() throws Exception {
        // Built with no intent and no connected remote; this test checks only prompts and
        // searches, never frames.
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        TextView caption = voice.findViewById(R.id.caption_text);
        await(() -> caption.getText().toString().equals(MENU_CAPTION));
        Ear ear = ear(voice);

        // an utterance of one partial is no command: no prompt, listening restarts
        int made = players.size();
        voice.onPartialResult(new Hypothesis("stop"));
        voice.onEndOfSpeech();
        await(() -> ear.log.equals(Arrays.asList("stop", "menu 10000")));
        assertEquals(made, players.size());

        // A timeout in the menu switches to the wakeup search and its caption; a complete command
        // heard there plays nothing and keeps the wakeup search.
        voice.onTimeout();
        assertEquals("wakeup", ear.getSearchName());
        assertEquals("smart bed", caption.getText().toString());
        voice.onPartialResult(new Hypothesis("all"));
        voice.onPartialResult(new Hypothesis("all flat"));
        voice.onEndOfSpeech();
        assertEquals(made, players.size());
        assertEquals("wakeup", ear.getSearchName());
    }

    @Test
    public void voiceWithoutMicrophonePermissionCloses() {
        // The permission is denied before the screen is built, so setup asks for it, and feeding
        // back a denial finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(voice).getLastRequestedPermission().requestedPermissions[0]);
        voice.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(voice.isFinishing());
    }

    @Test
    public void aScreenClosedDuringSetupNeitherCrashesNorListens() {
        // The paused executor holds every AsyncTask's background work until runAll, so the setup
        // work of both screens below is still pending when they are destroyed.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<VoiceActivity> gone = Robolectric.buildActivity(VoiceActivity.class).setup();
        // A weak reference shows whether a destroyed screen can be collected while its setup task
        // is still queued.
        WeakReference<VoiceActivity> collected = new WeakReference<>(gone.get());
        gone.pause().stop().destroy();
        gone = null;
        // System.gc is only a request, so it is repeated up to 50 times until the screen is gone.
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        assertNull(collected.get());
        VoiceActivity closed = Robolectric.buildActivity(VoiceActivity.class).setup().pause().stop().destroy().get();
        int made = players.size();
        // Running the queued tasks and then the main looper delivers their results after the
        // screen has closed.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(made, players.size());                 // no greeting, no listening
        // The closed screen's recognizer has no listeners registered, so it would report nothing.
        assertTrue(ReflectionHelpers.<List<?>>getField(ReflectionHelpers.getField(closed, "recognizer"), "listeners").isEmpty());
    }

    @Test
    public void cuesFollowWholeSecondsOnceEachAndADragKeepsThePlayState() {
        VideoActivity video = openVideo(null);              // no SURFACE_NO: the stored interface number
        View play = video.findViewById(R.id.ivPlay);
        SeekBar bar = video.findViewById(R.id.seekBar);
        // The clip starts playing at setup, so this click pauses it.
        play.performClick();
        drag(bar, 65_400);                                  // paused at 65.4 s
        clearFrames();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Paused at 65.4 s, the next poll meets whole second 65 and sends its cue once, as three
        // frames.
        expectFrames("6e010059c8 6e010059c8 6e010059c8");
        // A further 1.5 s while paused stays inside second 65, so that cue is not sent again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        expectNoFrames();
        play.performClick();                                // plays on through the rest of second 65
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectNoFrames();

        // a touch drag moves the bar three times but toggles play/pause only as it starts and ends
        long now = SystemClock.uptimeMillis();
        // Down, move and up at x 40, 80 and 120 and y 10, all stamped with the same time.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 40}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_UP, 120}}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], 10, 0));
        }
        // The player was playing before the drag and is playing after it, so pause and resume
        // paired up.
        assertEquals(PlayerStatus.Playing, new ViewModelProvider(video).get(VideoViewModel.class).getPlayerStatus().getValue());
    }

    @Test
    public void z2rmRemotesGetTheirOwnCues() {
        VideoActivity video = openVideo("z2rm");
        SeekBar bar = video.findViewById(R.id.seekBar);
        drag(bar, 32_000);                                  // com_tv_return, not com_m1_return
        clearFrames();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectFrames("6e010032a1 6e010032a1 6e010032a1");
        // From 189.5 s, one second of playback reaches 190 s, where two cues go out, each as three
        // frames.
        drag(bar, 189_500);                                 // at 190 s two intensity keys
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectFrames("6e01004ab9 6e01004ab9 6e01004ab9 6e01004bba 6e01004bba 6e01004bba");
        drag(bar, 105_000);                                 // 105 s sends nothing to Z2RM
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expectNoFrames();
    }

    @Test
    public void playerOutlivesARotationAndIsReleasedWhenTheScreenCloses() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("SURFACE_NO", "yfrm")).setup();
        VideoViewModel model = new ViewModelProvider(controller.get()).get(VideoViewModel.class);
        MediaPlayer player = model.getMediaPlayer();
        // as on a device, a released player throws
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        VideoActivity first = controller.get();
        // recreate stands in for a configuration change: a new activity is made, and the view
        // model and its player live on.
        controller.recreate();
        assertNotSame(first, controller.get());
        assertSame(model, new ViewModelProvider(controller.get()).get(VideoViewModel.class));
        assertFalse(model.isInit());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Closing the screen for good ends the view model, and its player is released, which puts
        // it in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    // ---------------------------------------------------------------- helpers

    /** The engine's side: wraps the screen's recognizer, noting each stop and each search started. */
    private static class Ear extends SpeechRecognizer {
        /**
         * The screen's own recognizer; getSearchName and both startListening calls are passed on
         * to it, so the real search still changes.
         */
        final SpeechRecognizer real;
        /**
         * Entries are a search name, or a search name and timeout such as "menu 10000", or "stop".
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        Ear(SpeechRecognizer real) {
            this.real = real;
        }

        @Override
        public String getSearchName() {
            return real.getSearchName();
        }

        @Override
        public void startListening(String searchName) {
            log.add(searchName);
            real.startListening(searchName);
        }

        @Override
        public void startListening(String searchName, int timeout) {
            log.add(searchName + " " + timeout);
            real.startListening(searchName, timeout);
        }

        /**
         * stop is only logged and is not passed on to the real recognizer.
         */
        @Override
        public void stop() {
            log.add("stop");
        }
    }

    /**
     * Replaces the screen's private recognizer field, so every later call the screen makes goes
     * through the returned Ear.
     */
    private static Ear ear(VoiceActivity voice) throws Exception {
        Field field = VoiceActivity.class.getDeclaredField("recognizer");
        field.setAccessible(true);
        Ear ear = new Ear((SpeechRecognizer) field.get(voice));
        field.set(voice, ear);
        return ear;
    }

    /** Connects the remote named name from the main screen; returns the main screen. */
    private MainActivity connect(String name) {
        BluetoothDevice device = TestBox.advertise("00:11:22:33:44:55", name, -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the main looper lets the advertised device reach the main screen's list before
        // its first row is clicked.
        ShadowLooper.idleMainLooper();
        RecyclerView list = TestBox.rows(main);
        list.getChildAt(0).performClick();
        // TestBox.accept completes the connection the click started and returns the box whose
        // writes the frame helpers read.
        box = TestBox.accept(device);
        return main;
    }

    /** The remote screen the main screen opens for the connected remote. */
    private RemoteActivity openRemote(String name) {
        MainActivity main = connect(name);
        // The remote screen is built from the intent the main screen started after the connection.
        return Robolectric.buildActivity(RemoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A connected remote and the video screen as the remote screen starts it for interface surfaceNo. */
    private VideoActivity openVideo(String surfaceNo) {
        connect("YFRM-0001");
        Utils.getInstance().mOriginalInterfaceNo = "yfrm";  // as the remote screen stores it
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("SURFACE_NO", surfaceNo)).setup().get();
    }

    /**
     * Depth-first search that returns the first RichButton whose press status is 4, or null if the
     * tree has none.
     */
    private static RichButton findVoiceKey(View view) {
        if (view instanceof RichButton && ((RichButton) view).getPressStatus() == 4) {
            return (RichButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RichButton found = findVoiceKey(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1) whose down time and event time are both now.
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    /** A user drag of the seek bar to ms (the accessibility "set progress" action is a user change). */
    private static void drag(SeekBar bar, int ms) {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, ms);
        // assertTrue makes the helper fail if the seek bar does not accept the action.
        assertTrue(bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
        ShadowLooper.idleMainLooper();                      // the player completes the seek
    }

    private void assertPlaying(int rawId) {
        // Relies on players being in creation order: the newest player must hold rawId and be
        // started.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(rawId, last.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }

    private static void assertIcon(int drawableId, ImageView view) {
        // Compares the resource id the shown drawable was created from.
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    // Frames reach the box from worker threads inside Utils' synchronized write.
    private String frames() {
        synchronized (Utils.class) {
            // Writes are joined with single spaces, so three identical frames read as that frame
            // three times.
            return String.join(" ", box.writes);
        }
    }

    private void clearFrames() {
        synchronized (Utils.class) {
            box.writes.clear();
        }
    }

    private void expectFrames(String expected) {
        try {
            // Waits up to five seconds; on timeout, assertEquals rethrows with the expected and
            // actual frames side by side.
            await(() -> frames().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, frames());
        }
        // Clearing afterwards means the next expectation sees only frames sent after this one.
        clearFrames();
    }

    private void expectNoFrames() {
        try {
            // Sleeps in real time without running the main looper, so only work already running on
            // other threads can still write.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals("", frames());
    }

    /** Waits (real time, running the main looper) for work done on other threads. */
    private static void await(BooleanSupplier done) {
        // Five seconds of wall-clock time before the timed-out assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the work that other threads have posted to the main looper, then
            // sleeps 20 ms so that work can move on.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
