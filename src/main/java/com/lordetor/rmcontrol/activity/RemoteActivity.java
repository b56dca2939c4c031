/*
 * Hosts the remote-control screen and an offline speech recognizer behind it. onCreate shows the
 * fragment for the current interface number and subscribes to EventBus. If microphone permission
 * is already held, it also builds the recognizer on a background thread. The fragment's voice key
 * calls switchSearch to move between the keyphrase search and the grammar search. Partial results
 * keep the latest words in heard, and when speech ends a matching prompt sound plays only while
 * the grammar search is active. onDestroy cancels and shuts down the recognizer and unregisters
 * from EventBus.
 */
package com.lordetor.rmcontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.event.OneEvent;
import com.lordetor.rmcontrol.fragment.RemoteFragment;
import com.lordetor.rmcontrol.tools.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

/**
 * 遥控界面: 标题栏 (返回/设置/视频/语音) 加上按界面编号 f<编号> 布局的 RemoteFragment.
 * 语音键按下/松开时由 RemoteFragment 调 switchSearch 切换识别; 听到的指令同 VoiceActivity 播放提示音.
 */
public class RemoteActivity extends BaseActivity implements RecognitionListener {
    /**
     * Search names registered in setupRecognizer; switchSearch and onEndOfSpeech compare against
     * them.
     */
    private static final String WAKE_UP = "wakeup";
    private static final String MENU = "menu";
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Written by the setup thread and read on the main thread, hence volatile; it stays null until
     * setup finishes, which switchSearch checks first.
     */
    volatile SpeechRecognizer recognizer;
    /** 当前这句话最新的部分结果 */
    private String heard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_voice).setOnClickListener(this);
        showRemote(utils.localInterfaceNo);
        EventBus.getDefault().register(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setupRecognizer();
        }
    }

    /**
     * 显示界面编号 interfaceNo 的遥控布局 (Utils.setFragment 翻页时也调用)
     */
    public void showRemote(String interfaceNo) {
        // Builds the layout name from the number, e.g. "0101" looks up R.layout.f0101; an unknown
        // name gives 0.
        int layoutId = getResources().getIdentifier("f" + interfaceNo, "layout", getPackageName());
        // replace drops the previous remote fragment, so only one layout is shown at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_remote, new RemoteFragment(this, layoutId)).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Leaving the remote disconnects the devices, unlike the backWithoutDisconnect
                // used by the About and Aroma screens.
                utils.disconnectDevices();
                finish();
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.btn_video:
                // The video screen receives the current interface number as SURFACE_NO.
                startActivity(new Intent(this, VideoActivity.class).putExtra("SURFACE_NO", utils.localInterfaceNo));
                break;
            case R.id.btn_voice:
                startActivity(new Intent(this, VoiceActivity.class));
                break;
        }
    }

    /** 蓝牙被关闭 (BluetoothOffReceiver 发出 OneEvent(18)) */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOneEvent(OneEvent event) {
        if (event.getCode() == 18) {
            checkBluetoothStatus();
        }
    }

    /** 同 VoiceActivity: 在后台线程准备识别器 */
    private void setupRecognizer() {
        new Thread(() -> {
            try {
                // The acoustic model, dictionary, raw logs and grammar all use the directory
                // syncAssets returns.
                File assetDir = new Assets(this).syncAssets();
                SpeechRecognizer r = SpeechRecognizerSetup.defaultSetup()
                        .setAcousticModel(new File(assetDir, "en-us-ptm"))
                        .setDictionary(new File(assetDir, "cmudict-en-us.dict"))
                        .setRawLogDir(assetDir)
                        .getRecognizer();
                r.addListener(this);
                r.addKeyphraseSearch(WAKE_UP, "smart bed");
                r.addGrammarSearch(MENU, new File(assetDir, "menu.gram"));
                // Assigned before the isDestroyed check so that either onDestroy or this thread
                // sees the recognizer and frees it.
                recognizer = r;
                if (isDestroyed()) { // 页面已关闭: onDestroy 没有可释放的识别器
                    r.cancel();
                    r.shutdown();
                }
            } catch (IOException e) {
                // On failure recognizer stays null, and switchSearch then returns without doing
                // anything.
                LogUtil.e("Failed to init recognizer " + e);
            }
        }).start();
    }

    /**
     * 语音键按下 ("menu", 1) 开始听指令, 松开 ("wakeup", 2) 回到等待唤醒词
     */
    public void switchSearch(String search, int n) {
        if (recognizer == null) {
            return;
        }
        // The running search is stopped before the next one starts.
        recognizer.stop();
        if (search.equals(WAKE_UP)) {
            // The wake-word search has no time limit; the command search ends after 10000 ms and
            // then calls onTimeout.
            recognizer.startListening(search);
        } else {
            recognizer.startListening(search, 10000);
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            heard = hypothesis.getHypstr();
        }
    }

    /** 指令说完: 按住语音键 (menu) 时播放该指令的提示音 */
    @Override
    public void onEndOfSpeech() {
        // soundOf returning 0 means the words have no prompt, and playback is skipped.
        int sound = heard == null ? 0 : VoiceActivity.soundOf(heard);
        if (sound != 0 && MENU.equals(recognizer.getSearchName())) {
            MediaPlayer player = MediaPlayer.create(this, sound);
            // Each prompt gets its own player, which releases itself when the sound ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
        // Cleared so that words from this utterance cannot trigger a sound for the next one.
        heard = null;
    }

    /** 10 秒没有指令: 回到等待唤醒词 */
    @Override
    public void onTimeout() {
        switchSearch(WAKE_UP, 2);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
    }

    @Override
    public void onError(Exception error) {
        LogUtil.e("onError: " + error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant answering request code 1 starts setup.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupRecognizer();
        }
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.shutdown();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
