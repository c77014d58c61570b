/*
 * Stand-in for the phone's messaging (WMA 2.0, javax.wireless.messaging): thrown when a message
 * part or a message is larger than the phone allows. The stand-in never limits sizes.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {

    public SizeExceededException(String reason) {
        super(reason);
    }
}
