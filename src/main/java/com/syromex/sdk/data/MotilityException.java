/*
 * Checked exception for ad errors that carries only a message.
 */
package com.syromex.sdk.data;

public class MotilityException extends Exception {

    public MotilityException(String message) {
        super(message);
    }
}
