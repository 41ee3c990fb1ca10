/*
 * IOException for an NTP response that failed a check; it records the property checked and the
 * expected and actual float values.
 */
package com.jaltavio.util.ntp;

import java.io.IOException;
import java.util.Locale;

/**
 * Thrown when a response from an NTP server couldn't be interpreted.
 */
public class InvalidNtpServerResponseException extends IOException {

    public final String property;
    public final float expectedValue;
    public final float actualValue;

    public InvalidNtpServerResponseException(String message) {
        super(message);
        // The message-only form sets property to "na" and both values to 0.
        property = "na";
        actualValue = 0f;
        expectedValue = 0f;
    }

    public InvalidNtpServerResponseException(String message, String property, float expected, float actual) {
        // message is a format string that receives property, expected and actual in that order;
        // the default locale decides the decimal separator.
        super(String.format(Locale.getDefault(), message, property, expected, actual));
        this.property = property;
        this.expectedValue = expected;
        this.actualValue = actual;
    }
}
