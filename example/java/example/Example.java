/*
 * Looks up a JMS connection factory through a JNDI context and creates a durable subscriber on
 * topic "example" before the database is changed. It then writes a CREATE TABLE record and four
 * row changes through TargetDataStoreImpl and closes it. Finally it prints every message received
 * until two seconds pass with none, then removes the subscription.
 */
package example;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import com.zensavik.dataserver.jmsxla.TargetDataStore;
import com.zensavik.dataserver.jmsxla.TargetDataStoreImpl;

/**
 * Subscribes to the topic of jmsxla.xml, changes the database through TargetDataStoreImpl the way
 * an application would, then receives and prints the changes.
 */
public class Example {
  static final String DATABASE = "DataStore=../target/exampledb";
  static final long TABLE_ID = 1001;

  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zensavik.dataserver.jmsxla.SimpleInitialContextFactory");
    Context context = new InitialContext(env);
    ConnectionFactory factory = (ConnectionFactory) context.lookup("ConnectionFactory");
    Connection connection = factory.createConnection();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = session.createTopic("example");
    // The durable name "exampleBookmark" is unsubscribed by name once all messages are read.
    TopicSubscriber subscriber = session.createDurableSubscriber(topic, "exampleBookmark");
    connection.start();

    // The database's part: ITEMS (ID INTEGER primary key, NAME VARCHAR(20)), three transactions.
    TargetDataStore db = new TargetDataStoreImpl(DATABASE);
    // Primary key { 1 } is ID, being 1-based. ID is 4 bytes at offset 0 with nullOffset 0, so it
    // is not nullable. NAME starts at offset 8, with its null byte at 36, matching the layout item
    // writes.
    db.apply(ChangeRecords.createTable(ChangeRecords.COMMIT, TABLE_ID, "APP", "ITEMS", new int[] { 1 },
        new byte[][] { ChangeRecords.column("ID", 4, 4, 0, 0, 10, 0, 1),
            ChangeRecords.column("NAME", 12, 20, 8, 36, 0, 0, 0) }));
    // FIRST here and COMMIT on the next insert put both inserts in one transaction. The update and
    // the delete each commit alone.
    db.apply(ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.FIRST, TABLE_ID, item(1, "apple")));
    db.apply(ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.COMMIT, TABLE_ID, item(2, "pear")));
    db.apply(ChangeRecords.update(ChangeRecords.COMMIT, TABLE_ID, item(2, "pear"), item(2, "plum")));
    db.apply(ChangeRecords.row(ChangeRecords.DELETE, ChangeRecords.COMMIT, TABLE_ID, item(1, "apple")));
    db.close();

    MapMessage m;
    // receive(2000) returns null after 2000 ms without a message, which ends the loop.
    while ((m = (MapMessage) subscriber.receive(2000)) != null) {
      System.out.println(m.getString("__mtyp") + ":");
      for (Enumeration names = m.getMapNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        Object value = m.getObject(name);
        // Binary fields such as the update descriptor print as their length only.
        if (value instanceof byte[]) {
          value = ((byte[]) value).length + " bytes";
        }
        System.out.println("  " + name + " = " + value);
      }
    }
    session.unsubscribe("exampleBookmark");
    connection.close();
  }

  /** A row of ITEMS: ID at 0, NAME (8-byte length and up to 20 bytes) at 8, its null byte at 36. */
  static byte[] item(int id, String name) {
    // For "pear": length 4 is written at 8, and the bytes fill 16 to 19. Byte 36 stays 0.
    ByteBuffer row = ChangeRecords.buffer(40);
    row.putInt(0, id);
    row.putLong(8, name.length());
    row.position(16);
    row.put(name.getBytes());
    return row.array();
  }
}
