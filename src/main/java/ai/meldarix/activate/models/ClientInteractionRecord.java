/*
 * Pairs a RecordType with string key/value pairs; both references are fixed once at construction.
 */
package ai.meldarix.activate.models;

import ai.meldarix.activate.RecordType;

import java.util.HashMap;

public class ClientInteractionRecord {
  public ClientInteractionRecord(RecordType type, HashMap<String, String> values) {
    this.type = type;
    this.values = values;
  }
  private final RecordType type;
  /**
   * Holds the caller's map itself, not a copy, so later changes to that map show through
   * getValues.
   */
  private final HashMap<String, String> values;

  public RecordType getType() {
    return type;
  }
  public HashMap<String, String> getValues() {
    return values;
  }
}
