package u7;

/** A row of the wallet list. */
public class WalletEntry {

    /** The kind of wallet, with the name shown for it. */
    public enum Type {
        /**
         * The display name is a fixed literal, not a string resource, so it is not translated.
         */
        XMR("Monero");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public final String id;
    public final String label;
    public final Type type;

    public WalletEntry(String id, String label, Type type) {
        this.id = id;
        this.label = label;
        this.type = type;
    }
}
