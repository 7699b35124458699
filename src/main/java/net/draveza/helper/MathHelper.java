/*
 * One shared Random serves every call.
 */
package net.draveza.helper;

import java.util.Random;

public class MathHelper {

    private static final Random sRandom = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        // min 3, max 5 gives nextInt(3), i.e. 0 to 2, so 3 to 5; min greater than max throws
        // IllegalArgumentException.
        return min + sRandom.nextInt(max - min + 1);
    }
}
