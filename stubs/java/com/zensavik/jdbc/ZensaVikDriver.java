/*
 * Stand-in for the ZensaVik JDBC driver. It accepts "jdbc:zensavik:direct:<connection string>"
 * and knows one statement, "call ttXlaBookmarkDelete(?)", which deletes a bookmark of the
 * file-backed database stand-in (stubs/native): the file <database>.<bookmark>.bm.
 * Connections and statements are java.lang.reflect.Proxy objects that answer only the calls the
 * project makes; every other call throws SQLException.
 */
package com.zensavik.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ZensaVikDriver implements Driver {
  static final String URL_PREFIX = "jdbc:zensavik:direct:";
  static final String BOOKMARK_DELETE = "call ttXlaBookmarkDelete(?)";

  static {
    try {
      DriverManager.registerDriver(new ZensaVikDriver());
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    final String database = databasePath(url.substring(URL_PREFIX.length()));
    return (Connection) proxy(Connection.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (name.equals("prepareStatement") && args.length == 1) {
          if (!BOOKMARK_DELETE.equals(args[0])) {
            throw new SQLException("Statement not supported: " + args[0]);
          }
          return bookmarkDelete(database);
        }
        // Here commit and close do nothing, and execute already deleted the bookmark file, whereas
        // a JDBC commit ends a transaction and close releases the connection.
        if (name.equals("commit") || name.equals("close")) {
          return null;
        }
        // Every other Connection method, isClosed and toString included, throws SQLException in
        // this stub, where a JDBC driver answers them.
        return unsupported(m);
      }
    });
  }

  static PreparedStatement bookmarkDelete(final String database) {
    final String[] bookmark = new String[1];
    return (PreparedStatement) proxy(PreparedStatement.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (name.equals("setString") && ((Integer) args[0]).intValue() == 1) {
          bookmark[0] = (String) args[1];
          return null;
        }
        if (name.equals("execute") && args == null) {
          File bm = new File(database + "." + bookmark[0] + ".bm");
          if (bookmark[0] == null || !bm.delete()) {
            throw new SQLException("Bookmark " + bookmark[0] + " does not exist in " + database);
          }
          return Boolean.FALSE;
        }
        if (name.equals("close")) {
          return null;
        }
        return unsupported(m);
      }
    });
  }

  /** The database is the DataStore= attribute, else DSN=, else the whole string. */
  static String databasePath(String connStr) {
    String dsn = null;
    String[] attrs = connStr.split(";");
    for (int i = 0; i < attrs.length; i++) {
      int eq = attrs[i].indexOf('=');
      if (eq < 0) {
        continue;
      }
      String key = attrs[i].substring(0, eq).trim();
      String value = attrs[i].substring(eq + 1).trim();
      if (key.equalsIgnoreCase("DataStore")) {
        return value;
      }
      if (key.equalsIgnoreCase("DSN")) {
        dsn = value;
      }
    }
    return dsn != null ? dsn : connStr.trim();
  }

  static Object proxy(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(ZensaVikDriver.class.getClassLoader(), new Class[] { type }, handler);
  }

  static Object unsupported(Method m) throws SQLException {
    throw new SQLException(m.getName() + " not supported by this driver");
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
