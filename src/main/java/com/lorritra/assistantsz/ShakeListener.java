/*
 * Callback that receives the shake time, the jerk sum that crossed the threshold and the previous
 * sum.
 */
package com.lorritra.assistantsz;

public interface ShakeListener {
    void onShake(long timestamp, float jerk, float lastJerk);
}
