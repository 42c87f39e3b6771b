package properties;

import java.util.LinkedHashMap;
import java.util.Map;

/** A contact's photo: the small thumbnail and the full-size (primary) image, both optional. */
public final class ContactPhoto {
    private final byte[] thumbnail;
    private final byte[] primary;

    public ContactPhoto(final byte[] thumbnail, final byte[] primary) {
        this.thumbnail = thumbnail;
        this.primary = primary;
    }

    public final byte[] getThumbnail() {
        return thumbnail;
    }

    public final byte[] getPrimary() {
        return primary;
    }

    /** Reads {"thumbnail": bytes, "primary": bytes}; null for a null map. */
    public static ContactPhoto fromMap(final Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        final Object thumbnail = map.get("thumbnail");
        final Object primary = map.get("primary");
        return new ContactPhoto(thumbnail instanceof byte[] ? (byte[]) thumbnail : null,
                primary instanceof byte[] ? (byte[]) primary : null);
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("thumbnail", thumbnail);
        map.put("primary", primary);
        return map;
    }
}
