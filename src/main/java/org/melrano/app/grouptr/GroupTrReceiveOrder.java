package org.melrano.app.grouptr;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.util.StringUtils;

/**
 * The per-group receive-ordering state, stored under two keys in the group's settings namespace.
 */
final class GroupTrReceiveOrder {
  /** The key of the held commits. */
  static final String KEY_COMMITS = "commits";

  /** The key of the highest departure epoch recorded per identity. */
  static final String KEY_DEPARTED = "departed";

  static final String NAMESPACE_PREFIX = "grouptr-order:";

  private final SettingsManager settingsManager;

  /** @param settingsManager the settings store */
  GroupTrReceiveOrder(SettingsManager settingsManager) {
    this.settingsManager = settingsManager;
  }

  /** The receive-ordering namespace of a group. */
  static String namespace(byte[] groupKey) {
    return NAMESPACE_PREFIX + StringUtils.toHexString(groupKey);
  }

  private static Map<String, Long> parseDepartures(String field) {
    Map<String, Long> departures = new LinkedHashMap<>();
    if (field == null || field.isEmpty()) return departures;
    // The stored form is identity.epoch with entries separated by commas, as storeDepartures
    // writes it. Example: "ab.3,cd.7".
    for (String entry : field.split(",")) {
      String[] parts = entry.split("\\.");
      // An entry that does not split into exactly two parts is skipped, like one with a bad
      // number.
      if (parts.length != 2) continue;
      try {
        departures.put(parts[0], Long.parseLong(parts[1]));
      } catch (NumberFormatException e) {
        // skip the one entry, not the set
      }
    }
    return departures;
  }

  private void storeDepartures(
      Transaction txn, String namespace, String current, Map<String, Long> departures) {
    StringBuilder field = new StringBuilder();
    for (Map.Entry<String, Long> entry : departures.entrySet()) {
      if (field.length() > 0) field.append(',');
      field.append(entry.getKey()).append('.').append(entry.getValue());
    }
    String value = field.toString();
    // An unchanged value is not written, which saves a settings merge in the same transaction.
    if (value.equals(current)) return;
    Settings settings = new Settings();
    settings.put(KEY_DEPARTED, value);
    settingsManager.mergeSettings(txn, settings, namespace);
  }

  /**
   * Forgets a sender's departure if it was recorded at an epoch below the given one.
   *
   * @param txn an open transaction
   * @param groupKey the group
   * @param sender the sender
   * @param epoch the epoch to compare against
   */
  void clearDepartureBelow(
      Transaction txn, byte[] groupKey, byte[] sender, long epoch) {
    String namespace = namespace(groupKey);
    String current = settingsManager.getSettings(txn, namespace).get(KEY_DEPARTED);
    Map<String, Long> departures = parseDepartures(current);
    String identity = StringUtils.toHexString(sender);
    Long departedAt = departures.get(identity);
    // A departure at or above the epoch stands, so only a post from a later epoch clears it.
    if (departedAt == null || departedAt >= epoch) return;
    departures.remove(identity);
    storeDepartures(txn, namespace, current, departures);
  }

  /**
   * Reads a group's remembered departures.
   *
   * @param groupKey the group
   * @return each departed member's identity hex mapped to the highest epoch it departed at
   */
  Map<String, Long> departures(byte[] groupKey) {
    return parseDepartures(settingsManager.getSettings(namespace(groupKey)).get(KEY_DEPARTED));
  }

  /** Deletes the held commits of every group; failures are ignored. */
  void dropHeldCommits() {
    try {
      for (String namespace : settingsManager.getNamespaces(NAMESPACE_PREFIX)) {
        // Namespaces with no held commits are skipped, so nothing is deleted there needlessly.
        if (settingsManager.getSettings(namespace).get(KEY_COMMITS) == null) continue;
        settingsManager.deleteSettings(namespace, Collections.singletonList(KEY_COMMITS));
      }
    } catch (RuntimeException ignored) {
      // best effort
    }
  }

  /**
   * Records a departure, keeping the highest epoch per identity and bounding the entry count.
   *
   * @param txn an open transaction
   * @param groupKey the group
   * @param sender the departed identity's pubkey
   * @param epoch the epoch of the departure
   */
  void noteDeparture(Transaction txn, byte[] groupKey, byte[] sender, long epoch) {
    String namespace = namespace(groupKey);
    String current = settingsManager.getSettings(txn, namespace).get(KEY_DEPARTED);
    Map<String, Long> departures = parseDepartures(current);
    String identity = StringUtils.toHexString(sender);
    // Removing the entry before putting it back moves the identity to the newest place in
    // insertion order, so it is the last one evicted.
    Long known = departures.remove(identity);
    departures.put(identity, known != null ? Math.max(known, epoch) : epoch);
    while (departures.size() > 256) departures.remove(departures.keySet().iterator().next());
    storeDepartures(txn, namespace, current, departures);
  }
}
