/*
 * Listens with PocketSphinx for spoken bed commands and plays a matching voice prompt for each one
 * it recognizes. onCreate asks for RECORD_AUDIO if needed; once it is held, SetupTask syncs the
 * model assets off the main thread, builds the recognizer with a keyphrase search and a grammar
 * search, and starts the menu search. Partial hypotheses collect in partialList, and onEndOfSpeech
 * takes the last one, maps it through soundOf to a prompt, plays it and resumes listening after a
 * pause. Hearing the wake phrase switches to the menu search with a greeting, and a timeout
 * returns to the wake search.
 */
package com.lordetor.rmcontrol.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class VoiceActivity extends BaseActivity implements
        RecognitionListener {
    /**
     * SMART_BED is the keyphrase of the WAKE_UP search and is also compared with each partial;
     * WAKE_UP and MENU are the search names passed to startListening.
     */
    private static final String SMART_BED = "smart bed";
    private static final String MENU = "menu";
    private SpeechRecognizer recognizer;
    private HashMap<String, String> captions;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final String WAKE_UP = "wakeup";
    /**
     * Caption text shown while the wake search runs; menu is the caption shown while the menu
     * search runs.
     */
    private String wakeup = "smart bed";
    private String menu = "head rise, head down or foot rise or foot down or tv position "
            + " or lounge position or zero gravity or memory one or memory two or memory three "
            + "or all flat or stop \u547d\u4ee4\u8bcd.";
    /**
     * Partial hypotheses of the current utterance, each tagged at its end with count, which is its
     * index in the list.
     */
    private List<String> partialList = new ArrayList<>();
    /**
     * Tag for the next partial hypothesis; reset to 0 at each end of speech so tags restart per
     * utterance.
     */
    int count = 0;
    /**
     * The latest prompt player; each one releases itself from its completion listener.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Order matters: soundOf picks sounds by index into this list.
     */
    private static final String[] wordList = new String[]{"head rise", "head up",
            "head down",
            "foot rise", "foot up", "foot down", "tv position",
            "lounge position", "zero gravity",
            "memory one", "memory two", "memory three",
            "all flat", "stop"};
    /**
     * The prompt for each entry of wordList; entries 0, 1, 3 and 4 all play the same foot_rise sound.
     */
    private static final int[] soundList = new int[]{R.raw.foot_rise, R.raw.foot_rise, R.raw.head_down,
            R.raw.foot_rise, R.raw.foot_rise, R.raw.foot_down, R.raw.tv_position, R.raw.lounge_position,
            R.raw.zero_gravity, R.raw.memory_one, R.raw.memory_two, R.raw.memory_three, R.raw.all_flat, R.raw.stop};

    /**
     * The prompt sound for a heard menu.gram phrase, or 0 for none (also used by RemoteActivity).
     */
    static int soundOf(String phrase) {
        // Matching is exact; for example "head up" is index 1 and gives foot_rise, while an
        // unlisted phrase gives -1 and so 0.
        int index = Arrays.asList(wordList).indexOf(phrase);
        return index < 0 ? 0 : soundList[index];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_voice);
        captions = new HashMap<>();
        captions.put(WAKE_UP, wakeup);
        captions.put(MENU, menu);
        ((TextView) findViewById(R.id.caption_text)).setText("Preparing the recognizer");
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        // Without the permission, setup waits for onRequestPermissionsResult; otherwise it starts
        // at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO
            );

        } else {
            new SetupTask(this).execute();
        }
    }

    /**
     * Runs on SetupTask's background thread and must finish before any startListening call; it
     * registers this activity as listener and adds the WAKE_UP and MENU searches that switchSearch
     * and recognizerStart start by name.
     */
    private void setupRecognizer(File syncAssets) throws IOException {
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(syncAssets, "en-us-ptm"))
                .setDictionary(new File(syncAssets, "cmudict-en-us.dict"))
                .setRawLogDir(syncAssets)
                .getRecognizer();
        recognizer.addListener(this);
        recognizer.addKeyphraseSearch(WAKE_UP, SMART_BED);

        File menuGrammar = new File(syncAssets, "menu.gram");
        recognizer.addGrammarSearch(MENU, menuGrammar);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // A denial, or an empty result from a cancelled request, closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new SetupTask(this).execute();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The recognizer is still null if setup has not finished; onPostExecute then frees it
        // instead.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        // Other text is tagged before storing; for example partials "head" then "head rise" are
        // stored as "head0" and "head rise1".
        String text = hypothesis.getHypstr();
        if (text.equals(SMART_BED)) {

            switchSearch(MENU);
        } else {
            partialList.add(text + count);
            count++;
            ((TextView) findViewById(R.id.result_text)).setText(text);
        }

    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        ((TextView) findViewById(R.id.result_text)).setText("");
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    /**
     * We stop recognizer here to get a final result
     */
    @Override
    public void onEndOfSpeech() {
        count = 0;
        // In the wake search no command is handled and the list is only cleared.
        if (!recognizer.getSearchName().equals(WAKE_UP)) {
            // Fewer than two partials is treated as no command: listening resumes with no prompt.
            if (partialList.size() < 2) {
                recognizer.stop();
                recognizerStart();
                partialList.clear();
                return;
            }
            for (int i = 0; i < partialList.size(); i++) {
                Log.e("colin", partialList.get(i));
            }

            recognizer.stop();
            // The last partial is the fullest hypothesis; dropping the digits of its index removes
            // the count tag.
            String phrase = partialList.get(partialList.size() - 1);
            // For example, with list "head0", "head rise1" the size is 2, the last index 1 has one
            // digit, and "head rise1" becomes "head rise"; with eleven partials the tag "10" has
            // two digits.
            phrase = phrase.substring(0, phrase.length() - String.valueOf(partialList.size() - 1).length());

            // A phrase with no prompt plays nothing, but listening still resumes.
            int sound = soundOf(phrase);
            if (sound != 0) {
                mediaPlayer = MediaPlayer.create(this, sound);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
            recognizerStart();
        }

        partialList.clear();
    }

    /**
     * Waits 1 s on a new thread, then listens on the MENU search with a 10 s timeout that leads to
     * onTimeout; any exception in this thread is dropped without a message.
     */
    public void recognizerStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    recognizer.startListening(MENU, 10000);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void switchSearch(String searchName) {
        // The running search is stopped first, since only one search can listen at a time.
        recognizer.stop();

        // The wake search runs with no timeout; the menu search plays the greeting, blocks the
        // calling thread for 1 s, then listens with a 10 s timeout.
        if (searchName.equals(WAKE_UP)) {
            recognizer.startListening(searchName);
        } else {
            mediaPlayer = MediaPlayer.create(this, R.raw.hello);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recognizer.startListening(searchName, 10000);
        }
        if (searchName.equals(WAKE_UP)) {
            ((TextView) findViewById(R.id.caption_text)).setText(wakeup);
        } else {
            ((TextView) findViewById(R.id.caption_text)).setText(menu);
        }
    }

    @Override
    public void onError(Exception error) {
        // Errors are only logged; the recognizer is left in whatever state it reached.
        Log.e("colin", "onError: " + error);
    }

    @Override
    public void onTimeout() {
        // A silent 10 s menu search ends here and listening returns to the wake phrase.
        switchSearch(WAKE_UP);

    }

    /**
     * Holds the activity only weakly so a task still waiting to run does not keep a closed screen
     * alive.
     */
    private static class SetupTask extends AsyncTask<Void, Void, Exception> {
        WeakReference<VoiceActivity> activityReference;


        SetupTask(VoiceActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                VoiceActivity activity = activityReference.get();
                if (activity == null) {
                    return null;
                }
                Assets assets = new Assets(activity);
                // syncAssets copies the bundled model files to a directory on device storage and
                // returns it; an IOException is handed to onPostExecute as the result, while null
                // means success or a closed screen.
                File assetDir = assets.syncAssets();
                activity.setupRecognizer(assetDir);
            } catch (IOException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            VoiceActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (activity.isDestroyed()) {
                // The screen closed during setup, so its onDestroy found no recognizer to free.
                if (activity.recognizer != null) {
                    activity.recognizer.cancel();
                    activity.recognizer.shutdown();
                }
            } else if (result != null) {
                ((TextView) activity.findViewById(R.id.caption_text))
                        .setText("Failed to init recognizer " + result);
            } else {
                // On success listening starts directly in the MENU search, not the wake search.
                activity.switchSearch(MENU);
            }
        }
    }
}
