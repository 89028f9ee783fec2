package com.zensavik.dataserver.jmsxla;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;

import org.junit.After;

import example.ChangeRecords;

/**
 * Shared setup: fresh databases of the native stand-in under test-db/, topics configured in a
 * jmsxla.xml written per test, connections opened through JNDI and closed after each test.
 */
public abstract class XlaTestCase {
  static int counter = 0;
  List connections = new ArrayList();

  /** A connection string of a new, empty database. */
  static String newDatabase() {
    new File("test-db").mkdirs();
    // nanoTime alone could repeat between two calls, so the counter keeps every name new.
    return "DataStore=test-db/db" + System.nanoTime() + "-" + (++counter);
  }

  static String newBookmark() {
    return "bm" + System.nanoTime() + "_" + (++counter);
  }

  /**
   * A context over a configuration of its own. The JDK keeps one InitialContextFactory per class
   * loader, and that factory reads its file once, so each test asks a new factory.
   */
  static Context context(String config) throws Exception {
    return new SimpleInitialContextFactory().getInitialContext(environment(config));
  }

  /** The JNDI environment of a jmsxla.xml holding the given topics. */
  static Hashtable environment(String config) throws Exception {
    new File("test-config").mkdirs();
    // Every config gets its own file, so no test reads the topics of another test.
    File file = new File("test-config/jmsxla" + (++counter) + ".xml");
    writeConfig(file, config);
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, SimpleInitialContextFactory.class.getName());
    env.put(XlaConstants.CONFIG_FILE_NAME, file.getPath());
    return env;
  }

  /** Writes a jmsxla.xml holding the given topics. */
  static void writeConfig(File file, String config) throws Exception {
    FileWriter w = new FileWriter(file);
    w.write("<xlaconfig><topics>" + config + "</topics></xlaconfig>");
    w.close();
  }

  static String topic(String name, String connStr) {
    return "<topic name=\"" + name + "\" connectionString=\"" + connStr + "\" xlaPrefetch=\"3\"/>";
  }

  /** A connection whose configuration has one topic, "T", over connStr. */
  Connection connect(String connStr) throws Exception {
    return connectConfig(topic("T", connStr));
  }

  Connection connectConfig(String config) throws Exception {
    ConnectionFactory factory = (ConnectionFactory) context(config).lookup("ConnectionFactory");
    Connection c = factory.createConnection();
    // Kept so that closeConnections closes it after the test, even when the test fails.
    connections.add(c);
    return c;
  }

  @After
  public void closeConnections() throws Exception {
    for (int i = 0; i < connections.size(); i++) {
      ((Connection) connections.get(i)).close();
    }
  }

  /** Applies records to a database, each committed by its own commit flag. */
  static void apply(String connStr, byte[][] records) throws Exception {
    TargetDataStore db = new TargetDataStoreImpl(connStr);
    for (int i = 0; i < records.length; i++) {
      db.apply(records[i]);
    }
    db.close();
  }

  /** A new durable subscriber of topic "T" over connStr, on a started connection. */
  MessageConsumer startedSubscriber(String connStr) throws Exception {
    Connection c = connect(connStr);
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // A new bookmark per subscriber, so no earlier subscription's position carries over.
    MessageConsumer sub = s.createDurableSubscriber(s.createTopic("T"), newBookmark());
    c.start();
    return sub;
  }

  /** Subscribes to a new database with connStrOptions, applies the records, receives count messages. */
  MapMessage[] changes(String connStrOptions, int count, byte[][] records) throws Exception {
    String db = newDatabase() + connStrOptions;
    // The subscriber is made before the records are applied, so its bookmark precedes them and
    // every record reaches it.
    MessageConsumer sub = startedSubscriber(db);
    apply(db, records);
    MapMessage[] result = new MapMessage[count];
    for (int i = 0; i < count; i++) {
      // receive waits up to 3 s, and a message that never comes leaves null in the array.
      result[i] = next(sub);
    }
    return result;
  }

  static MapMessage next(MessageConsumer c) throws Exception {
    return (MapMessage) c.receive(3000);
  }

  // Table PEOPLE (ID INTEGER primary key, NAME VARCHAR(20) nullable, AGE SMALLINT nullable)
  static final long PEOPLE = 501;

  static byte[] createPeople(long tableId) {
    return ChangeRecords.createTable(ChangeRecords.COMMIT, tableId, "APP", "PEOPLE", new int[] { 1 },
        new byte[][] { ChangeRecords.column("ID", 4, 4, 0, 0, 10, 0, 1),
            ChangeRecords.column("NAME", 12, 20, 8, 36, 0, 0, 0),
            ChangeRecords.column("AGE", 5, 2, 38, 40, 5, 0, 0) });
  }

  /** A PEOPLE row; a null name or age is written as a null. */
  static byte[] person(int id, String name, Integer age) {
    // 48 bytes cover the layout: ID at 0, NAME's length at 8 and text at 16, NAME's null flag at
    // 36, AGE at 38 and AGE's null flag at 40.
    ByteBuffer row = ChangeRecords.buffer(48);
    row.putInt(0, id);
    if (name == null) {
      row.put(36, (byte) 1);
    } else {
      // The length is in characters, so it equals the byte count only where each character encodes
      // to one byte.
      row.putLong(8, name.length());
      row.position(16);
      row.put(name.getBytes());
    }
    if (age == null) {
      row.put(40, (byte) 1);
    } else {
      row.putShort(38, age.shortValue());
    }
    return row.array();
  }

  static byte[] insert(int flags, int id, String name, Integer age) {
    return ChangeRecords.row(ChangeRecords.INSERT, flags, PEOPLE, person(id, name, age));
  }
}
