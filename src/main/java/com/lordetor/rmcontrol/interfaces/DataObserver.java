/*
 * A single-method callback; implementers get each reply as one string.
 */
package com.lordetor.rmcontrol.interfaces;

/**
 * 接收控制盒回复的数据 (小写十六进制字符串)
 */
public interface DataObserver {
    void onUpdate(String hexData);
}
