/*
 * Stand-in for the character-set provider of the database maker's GDK library, which this project
 * does not use. It hands the common database character sets, named "X-ORACLE-<database set>",
 * on to the JDK's own charsets.
 */
package oracle.i18n.text;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OraCharsetProvider extends CharsetProvider {
  static final String PREFIX = "X-ORACLE-";

  // database character set, JDK charset
  private static final String[][] SETS = {
    { "AL32UTF8", "UTF-8" },
    { "UTF8", "UTF-8" },
    { "WE8ISO8859P1", "ISO-8859-1" },
    { "WE8MSWIN1252", "windows-1252" },
    { "US7ASCII", "US-ASCII" },
    { "JA16SJIS", "Shift_JIS" },
    { "AL16UTF16", "UTF-16BE" },
  };

  public Charset charsetForName(String name) {
    if (name == null || !name.toUpperCase().startsWith(PREFIX)) {
      return null;
    }
    String dbSet = name.substring(PREFIX.length());
    for (int i = 0; i < SETS.length; i++) {
      // Only seven sets resolve, as JDK charsets; the GDK library supports many more.
      if (SETS[i][0].equalsIgnoreCase(dbSet) && Charset.isSupported(SETS[i][1])) {
        return Charset.forName(SETS[i][1]);
      }
    }
    return null;
  }

  public Iterator charsets() {
    List list = new ArrayList();
    for (int i = 0; i < SETS.length; i++) {
      Charset cs = charsetForName(PREFIX + SETS[i][0]);
      if (cs != null) {
        list.add(cs);
      }
    }
    return list.iterator();
  }
}
