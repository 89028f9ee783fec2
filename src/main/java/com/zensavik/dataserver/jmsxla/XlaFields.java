package com.zensavik.dataserver.jmsxla;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Describes the fixed fields of a DDL record: each name with its type (see SQLExtendedTypes) and
 * its offset from the start of the record's data. The names keep the order they were added in.
 */
public class XlaFields {
  private Vector names = new Vector();
  private Map fields = new HashMap(); // name -> int[] { type, offset }

  public void add(String name, int type, int offset) {
    // Re-adding a name replaces its type and offset but keeps its first place in getNames.
    if (!fields.containsKey(name)) {
      names.add(name);
    }
    fields.put(name, new int[] { type, offset });
  }

  /**
   * -1 for an unknown name.
   */
  public int getType(String name) {
    int[] field = (int[]) fields.get(name);
    // -1 cannot clash with a type code (1000 and up) or, for offsets, with OFFSET_COMPUTED (-2).
    return (field == null) ? -1 : field[0];
  }

  /**
   * -1 for an unknown name.
   */
  public int getOffset(String name) {
    int[] field = (int[]) fields.get(name);
    return (field == null) ? -1 : field[1];
  }

  /**
   * A new Vector, so callers may add to it.
   */
  public Vector getNames() {
    // Callers may change the copy without touching this table.
    return new Vector(names);
  }
}
