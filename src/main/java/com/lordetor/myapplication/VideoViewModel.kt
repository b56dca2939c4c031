/*
 * Keeps a media player and the UI state around it in LiveData, so a screen can observe it.
 * loadVideo points the player at the bundled clip and prepares it asynchronously. When preparation
 * finishes, the progress bar hides, the video size is published and playback starts.
 * togglePlayerStatus then switches between playing and paused, and the completion listener sets
 * Complted so the next toggle plays again. LifecycleMediaPlayer pauses and resumes itself with any
 * lifecycle it is added to as an observer, and onCleared releases it.
 */
package com.lordetor.myapplication

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.lordetor.rmcontrol.R

/**
 * Holds VideoActivity's player and its state, so both outlive a recreated activity.
 */
class VideoViewModel : ViewModel() {
    val progressBarVisibility = MutableLiveData(View.VISIBLE)
    val videoResolution = MutableLiveData<Pair<Int, Int>>()
    val controllerFragmeVisibility = MutableLiveData(View.VISIBLE)
    val bufferPercent = MutableLiveData(0)
    val playerStatus = MutableLiveData(PlayerStatus.NotReady)
    var isInit = true
    val mediaPlayer = LifecycleMediaPlayer()

    fun toggleControllerVisibility() {
        controllerFragmeVisibility.value =
            if (controllerFragmeVisibility.value == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    fun togglePlayerStatus() {
        // Only Playing, Paused and Complted change anything; while NotReady, before the prepared
        // callback, a tap does nothing, so start is never called here on a player that is still
        // preparing.
        when (playerStatus.value) {
            PlayerStatus.Playing -> {
                mediaPlayer.pause()
                playerStatus.value = PlayerStatus.Paused
            }
            PlayerStatus.Paused, PlayerStatus.Complted -> {
                // After completion, start plays the clip again from its beginning.
                mediaPlayer.start()
                playerStatus.value = PlayerStatus.Playing
            }
            else -> {}
        }
    }

    // Plays the clip in res/raw once it is prepared.
    fun loadVideo(context: Context) {
        mediaPlayer.run {
            setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.video_clip}"))
            setOnBufferingUpdateListener { _, percent -> bufferPercent.value = percent }
            // These listeners are attached before prepareAsync, so the prepared and completion
            // callbacks cannot be missed.
            setOnPreparedListener {
                progressBarVisibility.value = View.GONE
                videoResolution.value = Pair(it.videoWidth, it.videoHeight)
                it.start()
                playerStatus.value = PlayerStatus.Playing
            }
            setOnCompletionListener { playerStatus.value = PlayerStatus.Complted }
            prepareAsync()
        }
    }

    fun playerSeekToProgress(ms: Int) {
        mediaPlayer.seekTo(ms)
    }

    override fun onCleared() {
        mediaPlayer.release()
    }
}

/**
 * A MediaPlayer that follows its owner's lifecycle: it pauses with the screen and plays on when the
 * screen comes back if it was playing.
 */
class LifecycleMediaPlayer : MediaPlayer(), LifecycleObserver {
    private var wasPlaying = false

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseWithOwner() {
        // Recorded before pausing, because after pause isPlaying reads false and resumeWithOwner
        // could not tell whether to restart.
        wasPlaying = isPlaying
        if (wasPlaying) pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeWithOwner() {
        if (wasPlaying) start()
    }
}
