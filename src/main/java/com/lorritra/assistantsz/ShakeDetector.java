/*
 * Turns a stream of accelerometer readings into shake events. Each sample is compared with the
 * running mean vector, the deviations are summed over a short window, and the listener is called
 * when that sum rises past a threshold. State carries across calls, so samples should come in time
 * order from one sensor.
 */
package com.lorritra.assistantsz;

public class ShakeDetector {

    private ShakeListener listener;

    private int sampleCount = 0;

    private float[] xSamples = new float[50];
    private float[] ySamples = new float[50];
    private float[] zSamples = new float[50];

    private int jerkCount = 0;
    private float[] jerkSamples = new float[10];
    private long lastShakeTimestamp = 0;
    private float lastJerk = 0f;

    public void setOnShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void addSample(long timestamp, float x, float y, float z) {

        try {
            float[] sample = new float[] { x, y, z};

            // Counting first means the first sample fills slot 1 and slot 0 is filled last. Until
            // 50 samples arrive, the empty slots hold zero, so dividing by min(count, 50) averages
            // only the filled ones.
            sampleCount++;

            // Store the sample in the ring buffers.
            xSamples[sampleCount % xSamples.length] = sample[0];
            ySamples[sampleCount % ySamples.length] = sample[1];
            zSamples[sampleCount % zSamples.length] = sample[2];

            // Get mean vector from samples.
            float[] mean = new float[] {
                    VectorMath.sum(xSamples) / Math.min(sampleCount, xSamples.length),
                    VectorMath.sum(ySamples) / Math.min(sampleCount, ySamples.length),
                    VectorMath.sum(zSamples) / Math.min(sampleCount, zSamples.length) };

            // Normalize the mean vector.
            float magnitude = VectorMath.magnitude(mean);
            mean[0] /= magnitude;
            mean[1] /= magnitude;
            mean[2] /= magnitude;

            // Project sample onto mean to get scalar displacement.
            float jerk = VectorMath.dot(mean, sample) - magnitude;

            // Keep last 10 jerk values
            jerkCount++;
            jerkSamples[jerkCount % jerkSamples.length] = jerk;
            float jerkSum = VectorMath.sum(jerkSamples);

            // Fires only when the sum of the last ten jerks crosses 10 upward; lastJerk holds the
            // previous sum, not a single jerk.
            if (jerkSum > 10f && lastJerk <= 10f) {
                if (timestamp - lastShakeTimestamp > 250000000) { // 250ms
                    listener.onShake(timestamp, jerkSum, lastJerk);
                    lastShakeTimestamp = timestamp;
                }
            }

            lastJerk = jerkSum;
        }
        catch (Exception ex){
        }
    }
}
