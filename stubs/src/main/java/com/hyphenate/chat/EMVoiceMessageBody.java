// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): the content of a voice
// message (its length; the sound file stays with the message).
package com.hyphenate.chat;

public class EMVoiceMessageBody extends EMMessageBody {

    private final int length;

    EMVoiceMessageBody(int length) {
        this.length = length;
    }

    /** Length of the recording in seconds. */
    public int getLength() {
        return length;
    }
}
