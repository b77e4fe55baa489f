/*
 * Small float helpers for the three-axis vectors used by the shake detector.
 */
package com.lorritra.assistantsz;

public class VectorMath {

    public static float sum(float[] array) {
        // A null array throws inside the try, the exception is caught, and the method returns 0.
        float result = 0;
        try {
            for (int i = 0; i < array.length; i++)
                result += array[i];
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public static float dot(float[] array1, float[] array2) {
        // Uses only the first three elements, so a shorter array throws.
        return array1[0]*array2[0] + array1[1]*array2[1] + array1[2]*array2[2];
    }

    public static float magnitude(float[] array) {
        // Euclidean length: (3, 4, 0) gives sqrt(9 + 16) = 5, and a null array gives 0.
        float result = 0;
        try {
            for (int i = 0; i < array.length; i++) {
                result += array[i] * array[i];
            }
        } catch (Exception ex) {
        }
        return (float) Math.sqrt(result);
    }

}
