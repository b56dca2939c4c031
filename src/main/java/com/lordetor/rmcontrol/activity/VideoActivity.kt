/*
 * Plays a video full screen in landscape. As playback reaches set whole seconds, it sends command
 * strings from the string resources through Utils.sendData, choosing Z2RM commands or common ones
 * by surfaceNo. onCreate resolves surfaceNo from the SURFACE_NO extra or the stored interface
 * number, styles the window, inflates the layout and then wires the views in init. VideoViewModel
 * owns the media player and exposes LiveData, which the observers in init turn into play-button
 * icons, controller visibility, buffer progress and surface size. A coroutine polls the player
 * position, moves the seek bar and calls setAction once for each new second. The back key sends
 * the end command, and the player is released only when the activity finishes.
 */
package com.lordetor.rmcontrol.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import cn.com.heaton.blelibrary.ble.utils.ByteUtils
import cn.com.heaton.blelibrary.ble.utils.ThreadUtils
import com.teltevan.solar.utils.BleUtil
import com.lordetor.myapplication.PlayerStatus
import com.lordetor.myapplication.VideoViewModel
import com.lordetor.rmcontrol.R
import com.lordetor.rmcontrol.tools.LogUtil
import com.lordetor.rmcontrol.tools.ScreenUtils
import com.lordetor.rmcontrol.tools.Utils
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoActivity : AppCompatActivity() {

    /**
     * Assigned in init. updatePlayerProgress reads it only after its first one-second delay, and
     * by then init has returned.
     */
    private lateinit var playerViewModel :VideoViewModel
    /**
     * The whole second last passed to setAction. Starting at -1 makes the first poll, at second 0,
     * fire the opening cue. Seeking back to an earlier second fires that second's cue again.
     */
    private var currentPosition = -1
    private var sendFlag:Boolean = true
    /**
     * Upper-case model prefix. setAction compares it with "Z2RM" in every cue to pick the command
     * variant, so it must be set before the first poll.
     */
    lateinit var surfaceNo: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is upper-cased before use, so "z2rm" and "Z2RM" select the same cues.
        intent.getStringExtra("SURFACE_NO")?.also { surfaceNo = it.toUpperCase();LogUtil.e(surfaceNo) }
        // This is true only when the SURFACE_NO extra was absent, so an extra always wins over the
        // stored interface number.
        if (!::surfaceNo.isInitialized){
            var dType = Utils.getInstance().mOriginalInterfaceNo

            // The fallback reads the first four characters of mOriginalInterfaceNo, so that value
            // must be at least four characters long. Only "Z2RM" has cues of its own; any other
            // prefix is kept as it is and gets the common cues.
            when(dType.substring(0,4).toUpperCase()){
                "Z2RM" -> surfaceNo = "Z2RM"
                else -> surfaceNo = dType.substring(0,4).toUpperCase()
            }
        }
        setScreenStyle()
        setContentView(R.layout.activity_video)


        // init runs after setContentView because every view it wires is looked up with
        // findViewById in the inflated layout.
        init()
    }

    //屏幕旋转
    fun setScreenStyle() {
        //因setContentView在onCreat();前，所以此行代码需要放在setContentView();之前，
        //表示当前Activity视图无ActionBar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //横屏显示
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        //全屏的显示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮，防止锁屏
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                    View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
        }
        // hideSystemUI assigns systemUiVisibility again as a whole, so its flags replace whatever
        // the version branches above set, on every API level.
        hideSystemUI()
    }

    private fun init() {
        // The coroutine starts first but suspends at once in its delay, so the view model assigned
        // below is ready before the player position is read.
        updatePlayerProgress()


        playerViewModel = ViewModelProvider(this)
                .get(VideoViewModel::class.java)
                .also {
                    it.progressBarVisibility
                            .observe(this, Observer<Int> { })
                    // resizePlayer uses the resolution only to check that both sides are non-zero.
                    // The values themselves do not set the size.
                    it.videoResolution
                            .observe(this, Observer<Pair<Int, Int>> { resolution ->
                                resizePlayer(resolution.first, resolution.second)
                            })
                    it.controllerFragmeVisibility.observe(this, Observer<Int> { visibility->
                        findViewById<LinearLayout>(R.id.controllerFrame)
                                .visibility = visibility
                    })
                    // The buffer percent is scaled to the seek bar's max. For example, a max of
                    // 200000 at 40 percent gives a secondary progress of 80000.
                    it.bufferPercent.observe(this, Observer<Int> { percent ->
                        findViewById<AppCompatSeekBar>(R.id.seekBar)
                            .secondaryProgress = percent * findViewById<AppCompatSeekBar>(R.id.seekBar).max/100
                    })
                    // The button is made clickable for every status, and only NotReady turns it
                    // back off, leaving its icon unchanged. Complted shows replay, Paused shows
                    // play, and every other status shows pause.
                    it.playerStatus.observe(this, Observer { status->
                        findViewById<ImageView>(R.id.ivPlay)
                            .isClickable = true
                            status.apply {
                            when(this){
                                PlayerStatus.Complted -> { findViewById<ImageView>(R.id.ivPlay)
                                    .setImageResource(R.drawable.svg_replay)}
                                PlayerStatus.Paused -> { findViewById<ImageView>(R.id.ivPlay)
                                    .setImageResource(R.drawable.svg_play)}
                                PlayerStatus.NotReady -> {findViewById<ImageView>(R.id.ivPlay)
                                    .isClickable = false}

                                else -> { findViewById<ImageView>(R.id.ivPlay)
                                    .setImageResource(R.drawable.svg_pause)}

                            }

                        }
                    })
                }

        // Registering the player as an observer lets it receive the activity's lifecycle events.
        lifecycle.addObserver(playerViewModel.mediaPlayer)
        // Taps on the frame and taps on the surface both toggle the controller bar.
        findViewById<FrameLayout>(R.id.playerFrame)
            .setOnClickListener {
                playerViewModel.toggleControllerVisibility()
            }
        findViewById<SurfaceView>(R.id.surfaceView)
                .setOnClickListener {
                    playerViewModel.toggleControllerVisibility()
                }
        findViewById<ImageView>(R.id.ivPlay).setOnClickListener {
            sendFlag = false
            TimeUnit.MILLISECONDS.sleep(300)
            playerViewModel.togglePlayerStatus()
        }

        // isInit lives in the ViewModel, which outlives a configuration change, so the video is
        // loaded only on the first creation. A recreated activity restarts the existing player
        // instead of loading again.
        if(playerViewModel.isInit){
            playerViewModel.isInit = false
            playerViewModel.loadVideo(this)
        }else
            playerViewModel.mediaPlayer.start()


        findViewById<SurfaceView>(R.id.surfaceView).run {
            holder.addCallback(object: SurfaceHolder.Callback{
                override fun surfaceChanged(
                        holder: SurfaceHolder,
                        format: Int,
                        width: Int,
                        height: Int
                ) {
                    // The player is attached to the holder on every surfaceChanged, so it draws
                    // again after the surface's size or format changes. Creation and destruction
                    // need no action here.
                    playerViewModel.mediaPlayer.setDisplay(holder)
                    playerViewModel.mediaPlayer.setScreenOnWhilePlaying(true)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {

                }

                override fun surfaceCreated(holder: SurfaceHolder)  {

                }

            })
        }

        findViewById<AppCompatSeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                ) {
                    // The polling loop sets progress in code, which arrives here with fromUser
                    // false. Only user drags seek, so the loop never seeks the player to where it
                    // already is.
                    if(fromUser){
                        playerViewModel.playerSeekToProgress(progress)
                    }
                }

                // A drag toggles the play state as it starts and again as it ends, so it leaves
                // a playing or paused player as it found it.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    playerViewModel.togglePlayerStatus()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    playerViewModel.togglePlayerStatus()
                }

            })

        findViewById<TextView>(R.id.tvIsLoop).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(v != null) {
                    // The tag is compared with 1 (set on switching to loop play), so the first tap
                    // on the untagged label switches to loop play, and each later tap toggles back
                    // and forth.
                    if(v.tag != 1){
                        (v as TextView).text="循环播放"
                        v.tag = 1
                        // Looping is set on the player itself. When a loop returns to zero, the
                        // polling loop sees second 0 again and resends the opening cue.
                        playerViewModel.mediaPlayer.isLooping = true
                    }else{
                        (v as TextView).text="单次播放"
                        v.tag = 0
                        playerViewModel.mediaPlayer.isLooping = false
                    }
                }
            }
        })
    }

    private fun updatePlayerProgress() {
        lifecycleScope.launch {
            delay(1000)
            // The loop has no exit of its own. It stops when lifecycleScope is cancelled as the
            // activity is destroyed.
            while (true) {
                // Cues are fired only when the whole second of the position has changed, so a
                // paused player does not resend the command for the current second. Polls come
                // five times a second, so no second of a playing video is skipped or seen twice.
                val position = playerViewModel.mediaPlayer.currentPosition
                if(currentPosition != position/1000) {
                    currentPosition = position/1000
                    findViewById<AppCompatSeekBar>(R.id.seekBar).apply {
                        // Progress is set in milliseconds, the same unit playerSeekToProgress
                        // receives from drags. The seek bar's max must use that unit for the thumb
                        // to track.
                        progress = position
                    }
                    setAction(currentPosition)
                }
                delay(200)
            }
        }
    }

    /**
     * Builds a frame in the byte array held by BleUtil.instance(). Bytes 0 to 2 are fixed values,
     * byte 3 is the first byte decoded from the hex string, and byte 4 is a sum over the whole
     * array.
     */
    private fun calcBytes(string: String):ByteArray{
        BleUtil.instance().bytes[0] = 110
        BleUtil.instance().bytes[1] = 1
        BleUtil.instance().bytes[2] = 0
        BleUtil.instance().bytes[3] = ByteUtils.hexStr2Bytes(string)[0]
        // Byte 4 is zeroed before the sum so that a checksum left from an earlier call is not
        // counted.
        BleUtil.instance().bytes[4] = 0



        // Worked example: a five-byte array and input "31" sum to 110 + 1 + 0 + 49 + 0 = 160.
        // toByte keeps the low eight bits, which is 0xA0.
        BleUtil.instance().totalByte = 0
        for( b in BleUtil.instance().bytes ){
            BleUtil.instance().totalByte +=b
        }
        BleUtil.instance().bytes[4]=BleUtil.instance().totalByte.toByte()
        // The caller receives the array held by BleUtil.instance() itself.
        return BleUtil.instance().bytes

    }

    /**
     *
     * 视频播放文件发送不同指令API
     * @param second
     */
    private fun setAction(second:Int) {
        LogUtil.e("$second"+"时间")
        // Only exact matches fire, so a seek that jumps over a listed second skips its cue. For
        // example, seeking from 10 s to 120 s sends nothing for 32, 65, 104, 105 or 116.
        when (second) {
            0 -> {
                LogUtil.e("0秒 6e")

                // Each send is handed to ThreadUtils.submit, so the string lookup, hex conversion
                // and sendData run in the submitted task, not in the polling coroutine.
                ThreadUtils.submit(Callable<Any> {
                    // Both branches send com_end with first argument 0. Only the log line differs
                    // for Z2RM.
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(0, Utils.hexStringToBytes(getString(R.string.com_end)))
                    } else {
                        Utils.getInstance().sendData(0, Utils.hexStringToBytes(getString(R.string.com_end)))
                    }
                })

            }
            1 -> {
                LogUtil.e("1秒 31")

                // Every cue after this one passes 2 as the first sendData argument, except the
                // last cue, which passes 0 like this opening cue.
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_flat)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_flat)))
                    }

                })

            }
            // Here the model matters: Z2RM gets com_tv_return, and every other prefix gets
            // com_m1_return.
            32 -> {
                LogUtil.e("32秒 2e")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_tv_return)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_m1_return)))
                    }
                })

            }
            65 -> {
                LogUtil.e("65秒 59")

                // Both branches send com_lounge_return.
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm2")
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_lounge_return)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_lounge_return)))
                    }
                })

            }
            // Other models get com_m3_return at both 104 and 105, so it is sent twice, one second
            // apart. Z2RM gets com_snore_return once at 104.
            104 -> {
                LogUtil.e("104秒 30")

                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_snore_return)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_m3_return)))
                    }
                })

            }
            105 -> {
                LogUtil.e("105秒 30")

                ThreadUtils.submit(Callable<Any> {
                    // The Z2RM branch is empty, so Z2RM sends nothing at this second.
                    if (surfaceNo == "Z2RM") {

                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_m3_return)))
                    }
                })

            }
            116 -> {
                LogUtil.e("116秒 45")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_zg_return)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_zg_return)))
                    }
                })
            }

            // This cue sends com_flat with no model check.
            155 -> {
                LogUtil.e("155秒 31")
                ThreadUtils.submit(Callable<Any> {
                    Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_flat)))
                })
            }
            190 -> {
                LogUtil.e("190秒 48")
                ThreadUtils.submit(Callable<Any> {
                    // Z2RM gets two commands with a 150 ms pause between them, both inside the
                    // same submitted task. Other models get com_msg_mode once.
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_first_intensity_inc)))
                        TimeUnit.MILLISECONDS.sleep(150)
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_second_intensity_inc)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    }

                })
            }
            // Seconds 198, 208 and 216 send com_msg_mode whatever the model.
            198 -> {
                LogUtil.e("198秒 48")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    }

                })
            }
            208 -> {
                LogUtil.e("208秒 48")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    }

                })
            }
            216 -> {
                LogUtil.e("216秒 48")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_mode)))
                    }

                })
            }
            // Z2RM gets com_msg_off, and other models get com_msg_10min.
            225 -> {
                LogUtil.e("225秒 5f")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_off)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_msg_10min)))
                    }

                })
            }
            232 -> {
                LogUtil.e("232秒 31")
                ThreadUtils.submit(Callable<Any> {
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_flat)))
                    } else {
                        Utils.getInstance().sendData(2, Utils.hexStringToBytes(getString(R.string.com_flat)))
                    }
                })
            }
            // The last cue sends com_end with first argument 0, as the second-0 cue and the back
            // key do.
            254 -> {
                LogUtil.e("254秒 6e")
                ThreadUtils.submit(Callable<Any> {
                    Utils.getInstance().sendData(0, Utils.hexStringToBytes(getString(R.string.com_end)))
                    })
            }

        }
    }


    fun resizePlayer(videoWidth:Int,videoHeight:Int) {

        // This is called from the videoResolution observer. A zero width or height leaves the
        // surface at its inflated layout size.
        if(videoWidth!=0&&videoHeight!=0){
            // The surface is sized to the screen minus one pixel on each axis.
            findViewById<SurfaceView>(R.id.surfaceView).layoutParams=
                    FrameLayout.LayoutParams(
                            ScreenUtils.getScreenSize(this)[0] -1,
                            ScreenUtils.getScreenSize(this)[1] -1,
                            Gravity.CENTER
                    )
        }
    }

    private fun hideSystemUI() {
        // Sticky immersive mode lets a swipe show the bars briefly before they hide again. The
        // layout flags keep content placed as if the bars were absent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing only when finishing keeps the ViewModel's player alive across a configuration
        // change, where init starts it again.
        if (isFinishing) playerViewModel.mediaPlayer.release()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first event of a held back key sends com_end. It is sent directly on this call,
        // not through ThreadUtils.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            sendFlag = false
            TimeUnit.MILLISECONDS.sleep(300)
            Utils.getInstance().sendData(0, Utils.hexStringToBytes(getString(R.string.com_end)))
            LogUtil.e("取消发送了")
        }

        // The key event is always passed on, so back still closes the activity after the end
        // command is sent.
        return super.onKeyDown(keyCode, event)
    }
}
