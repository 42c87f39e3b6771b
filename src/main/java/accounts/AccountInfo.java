/*
 * Holds an immutable account name and type that compare by value, and builds one from a channel
 * map through the Companion's from method, which returns null instead of throwing when either
 * value is absent or is not a string.
 */
package accounts;

import java.util.Map;

/** A contacts account: the account_name / account_type pair of a raw contact. */
public final class AccountInfo {
    public static final Companion Companion = new Companion();

    private final String name;
    private final String type;

    public AccountInfo(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountInfo)) {
            return false;
        }
        final AccountInfo other = (AccountInfo) o;
        // Both fields must be non-null for equals and hashCode to work; from ensures this by
        // accepting only String values.
        return name.equals(other.name) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return "AccountInfo(name=" + name + ", type=" + type + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        /** Reads {"name": ..., "type": ...}; null when the map or either value is missing. */
        public final AccountInfo from(final Map<String, Object> map) {
            if (map == null) {
                return null;
            }
            final Object name = map.get("name");
            final Object type = map.get("type");
            // instanceof is false for null, so a missing key and a value of another type both lead
            // to a null result.
            if (!(name instanceof String) || !(type instanceof String)) {
                return null;
            }
            return new AccountInfo((String) name, (String) type);
        }
    }
}
