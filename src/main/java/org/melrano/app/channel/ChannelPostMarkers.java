/*
 * Builds and parses the texts that mark a channel post as deleted ("ZRN_TOMBSTONE:<hex
 * id>:<post>:D") or edited ("ZRN_EDIT:<hex id>:<post>:<text>"). The parsers match only markers for
 * the given hex channel id and return null for anything else.
 */
package org.melrano.app.channel;

final class ChannelPostMarkers {

	static final class Edit {

		final long target;
		final String text;

		Edit(long target, String text) {
			this.target = target;
			this.text = text;
		}
	}

	static String deletion(byte[] channelId, long post) {
		return "ZRN_TOMBSTONE:" + ChannelStore.hex(channelId) + ":" + post + ":D";
	}

	static String edit(byte[] channelId, long post, String text) {
		return "ZRN_EDIT:" + ChannelStore.hex(channelId) + ":" + post + ":" + text;
	}

	/**
	 * For "ZRN_EDIT:ab:12:hi:there" with id "ab" this gives target 12 and body "hi:there", since
	 * only the first colon is split on; a non-digit or overflowing number, or a blank body, gives
	 * null.
	 */
	static Edit edit(String text, String channelIdHex) {
		String prefix = "ZRN_EDIT:" + channelIdHex + ":";
		if (!text.startsWith(prefix))
			return null;
		String rest = text.substring(prefix.length());
		int colon = rest.indexOf(':');
		if (colon <= 0 || !rest.substring(0, colon).matches("[0-9]+"))
			return null;
		long target;
		try {
			target = Long.parseLong(rest.substring(0, colon));
		} catch (NumberFormatException e) {
			return null;
		}
		String body = rest.substring(colon + 1);
		if (body.trim().isEmpty())
			return null;
		return new Edit(target, body);
	}

	private ChannelPostMarkers() {
	}

	/**
	 * Only the text between the prefix and the next colon is parsed, and a colon must follow it;
	 * what comes after is not checked.
	 */
	static Long deletionTarget(String text, String channelIdHex) {
		String prefix = "ZRN_TOMBSTONE:" + channelIdHex + ":";
		if (!text.startsWith(prefix))
			return null;
		String rest = text.substring(prefix.length());
		int colon = rest.indexOf(':');
		if (colon <= 0)
			return null;
		try {
			return Long.parseLong(rest.substring(0, colon));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Checks only the prefixes, for any channel, unlike isMarker.
	 */
	static boolean hasReservedShape(String text) {
		return text.startsWith("ZRN_TOMBSTONE:") || text.startsWith("ZRN_EDIT:");
	}

	static boolean isMarker(String text, String channelIdHex) {
		return deletionTarget(text, channelIdHex) != null
				|| edit(text, channelIdHex) != null;
	}
}
