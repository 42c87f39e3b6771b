/*
 * Holds the three per-contact settings, each possibly null for a value not given;
 * ContactRecord.fromMap creates one when at least one arrives with the right type, and toMap
 * writes each back under its own key.
 */
package models;

/** Per-contact settings kept in the Contacts table (starred, custom_ringtone, send_to_voicemail). */
public final class ContactSettings {
    private final Boolean favorite;
    private final String ringtone;
    private final Boolean sendToVoicemail;

    public ContactSettings(final Boolean favorite, final String ringtone, final Boolean sendToVoicemail) {
        this.favorite = favorite;
        this.ringtone = ringtone;
        this.sendToVoicemail = sendToVoicemail;
    }

    public final Boolean getFavorite() {
        return favorite;
    }

    public final String getRingtone() {
        return ringtone;
    }

    public final Boolean getSendToVoicemail() {
        return sendToVoicemail;
    }
}
