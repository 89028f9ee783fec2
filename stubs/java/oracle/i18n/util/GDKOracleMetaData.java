/*
 * Stand-in for the version query of the database maker's GDK library, which this project does
 * not use. Its version string matches src/main/resources/gdkversion.properties.
 */
package oracle.i18n.util;

public class GDKOracleMetaData {
  /**
   * Always this fixed string, not the GDK library's own version.
   */
  public static String getNameVersion() {
    return "ZensaVik GDK stand-in 1.0";
  }
}
