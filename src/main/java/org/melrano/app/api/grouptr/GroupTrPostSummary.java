package org.melrano.app.api.grouptr;

/**
 * Engine view over one received post.
 */
public class GroupTrPostSummary {

    /**
     * Display-layer limit: text longer than this is shown shortened.
     */
    public static final int MAX_TEXT_CHARS = 120;

	public enum Kind { TEXT, VOICE, IMAGE, VIDEO, MEDIA }

	private final byte[] senderPubKey;
	private final String senderName;
	private final Kind kind;
	private final String text;
	private final long timestamp;
	private final long expiryTime;

	public GroupTrPostSummary(byte[] senderPubKey, String senderName, Kind kind,
			String text, long timestamp, long expiryTime) {
		// The key is copied on the way in and again in the getter, so no caller can change the
		// stored key; a null key throws here.
		this.senderPubKey = senderPubKey.clone();
		this.senderName = senderName;
		this.kind = kind;
		// A null text throws inside shorten, since its length is read first.
		this.text = shorten(text);
		this.timestamp = timestamp;
		this.expiryTime = expiryTime;
	}

    // Display shortening: whole under the limit, else a prefix — never
    // splitting a surrogate pair.
    static String shorten(String full) {
        if (full.length() <= MAX_TEXT_CHARS) return full;
        int end = MAX_TEXT_CHARS;
        // If the last kept char is a high surrogate, its low half would fall just past the cut, so
        // one char is dropped and the result has 119 chars.
        if (Character.isHighSurrogate(full.charAt(end - 1))) {
            end = end - 1;
        }
        return full.substring(0, end);
    }

	public long getExpiryTime() {
		return expiryTime;
	}

	public Kind getKind() {
		return kind;
	}

	/** The sender's stated name. */
	public String getSenderName() {
		return senderName;
	}

	public byte[] getSenderPubKey() {
		return senderPubKey.clone();
	}

	/** Displayable, possibly shortened text. */
	public String getText() {
		return text;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isExpiredAt(long now) {
		// Expiry is inclusive: at exactly expiryTime the post already counts as expired.
		return now >= expiryTime;
	}
}
