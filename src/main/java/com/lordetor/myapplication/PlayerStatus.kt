package com.lordetor.myapplication

/**
 * States of the video player, shown by VideoActivity's play button.
 */
enum class PlayerStatus {
    NotReady, Playing, Paused, Complted
}
