/*
 * Runs end-to-end tests against databases from newDatabase. Records are written with apply or
 * TargetDataStoreImpl and read back as map messages through JNDI lookups, sessions and durable
 * subscribers. The tests cover topic configuration, bookmark files, synchronous and listener
 * delivery, DDL messages, acknowledge modes, start, stop and close, unsubscribe, and manual and
 * flagged commits. They also cover the XMLConfig and DateTime helpers. Bookmarks persist as files
 * named from the database path plus the bookmark, which several tests check directly.
 */
package com.zensavik.dataserver.jmsxla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.Test;

import example.ChangeRecords;

/**
 * One test for each job the library offers, through JNDI, the connection, the session, the
 * subscriber and TargetDataStoreImpl as an application uses them.
 */
public class JobsTest extends XlaTestCase {

  @Test
  public void topicsConfiguredInJmsxlaXmlOpenThroughJndi() throws Exception {
    String db = newDatabase();
    // Two topics on two fresh databases, so lookups must pick the right entry rather than the only
    // one.
    Context ctx = new InitialContext(environment(topic("orders", db) + topic("items", newDatabase())));
    Topic looked = (Topic) ctx.lookup("orders");
    assertEquals("orders", looked.getTopicName());
    try {
      // Names outside the topic map and ConnectionFactory raise NameNotFoundException.
      ctx.lookup("unknown");
      fail("unknown name");
    } catch (NameNotFoundException expected) {
    }
    Connection c = ((javax.jms.ConnectionFactory) ctx.lookup("ConnectionFactory")).createConnection();
    connections.add(c);
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // createTopic resolves the configured name to its database's connection string.
    assertEquals(db, ((DestinationImpl) s.createTopic("orders")).getConnStr());
    try {
      s.createTopic("unknown");
      fail("unknown topic");
    } catch (JMSException expected) {
    }
    try {
      // Transacted sessions are refused with JMSException.
      c.createSession(true, Session.AUTO_ACKNOWLEDGE);
      fail("transacted session");
    } catch (JMSException expected) {
    }

    // a jmsxla.xml that could not be read is read again on the next call
    File file = new File("jmsxla.xml");
    SimpleInitialContextFactory factory = new SimpleInitialContextFactory();
    try {
      // No jmsxla.xml exists in the working directory yet, so building the context fails.
      factory.getInitialContext(new Hashtable());
      fail("no jmsxla.xml yet");
    } catch (NamingException expected) {
    }
    writeConfig(file, topic("late", db));
    try {
      Topic late = (Topic) factory.getInitialContext(new Hashtable()).lookup("late");
      assertEquals("late", late.getTopicName());
    } finally {
      // Removed in finally so later tests again find no file.
      file.delete();
    }
  }

  @Test
  public void durableSubscriberNameIsABookmark() throws Exception {
    String db1 = newDatabase(), db2 = newDatabase();
    Connection c = connectConfig(topic("A", db1) + topic("B", db2));
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    String bm = newBookmark();
    TopicSubscriber first = s.createDurableSubscriber(s.createTopic("A"), bm);
    try {
      // A bookmark may back only one open subscriber at a time.
      s.createDurableSubscriber(s.createTopic("A"), bm);
      fail("second live subscriber with the same bookmark");
    } catch (JMSException expected) {
    }
    // reused for topic B: the bookmark of A is dropped
    TopicSubscriber second = s.createDurableSubscriber(s.createTopic("B"), bm);
    // substring(10) strips the 10-character DataStore= prefix, leaving the database path; the
    // bookmark file is that path, a dot, the bookmark and .bm.
    assertFalse(new File(db1.substring(10) + "." + bm + ".bm").exists());
    assertTrue(new File(db2.substring(10) + "." + bm + ".bm").exists());
    // The connection is not started yet, so nothing is delivered.
    assertNull(first.receiveNoWait());
    c.start();
    apply(db2, new byte[][] { createPeople(PEOPLE) });
    // Only the subscriber on B, whose database got the record, sees CREATE_TABLE.
    assertEquals("CREATE_TABLE", next(second).getString("__mtyp"));
  }

  @Test
  public void rowChangesAreReceivedSynchronously() throws Exception {
    String db = newDatabase();
    MessageConsumer sub = startedSubscriber(db);
    apply(db, new byte[][] { createPeople(PEOPLE),
        insert(ChangeRecords.COMMIT, 1, "Ann", null),
        ChangeRecords.update(ChangeRecords.COMMIT, PEOPLE, person(1, "Ann", null), person(1, "Anna", 30)),
        ChangeRecords.row(ChangeRecords.DELETE, ChangeRecords.COMMIT, PEOPLE, person(1, "Anna", 30)) });

    // receive() without a timeout waits until the create-table message arrives.
    assertEquals(ChangeRecords.CREATE_TABLE, ((MapMessage) sub.receive()).getInt("__TYPE"));
    MapMessage ins = (MapMessage) sub.receive(3000);
    assertEquals("INSERT", ins.getString("__mtyp"));
    assertEquals("APP", ins.getString("__TBLOWNER"));
    assertEquals("PEOPLE", ins.getString("__TBLNAME"));
    assertEquals(1, ins.getInt("ID"));
    assertEquals("Ann", ins.getString("NAME"));
    // A null column is present as null and is named in __NULLS.
    assertNull(ins.getObject("AGE"));
    assertEquals("AGE", ins.getString("__NULLS"));
    assertTrue(ins.getBoolean("__COMMIT"));

    MapMessage upd = next(sub);
    assertEquals("UPDATE", upd.getString("__mtyp"));
    // Update messages carry before-images under an underscore prefix and after-images under the
    // plain name; the old AGE was null, so __NULLS is _AGE and no _AGE entry exists.
    assertEquals("Ann", upd.getString("_NAME"));
    assertEquals("Anna", upd.getString("NAME"));
    assertEquals(30, upd.getShort("AGE"));
    assertEquals("_AGE", upd.getString("__NULLS"));
    List names = Collections.list(upd.getMapNames());
    assertTrue(names.contains("_NAME") && names.contains("NAME") && names.contains("AGE"));
    assertFalse(names.contains("_AGE"));

    // The delete is already committed, so a no-wait receive still finds it.
    MapMessage del = (MapMessage) sub.receiveNoWait();
    assertEquals("DELETE", del.getString("__mtyp"));
    assertEquals("Anna", del.getString("NAME"));
    assertNull(sub.receiveNoWait());
  }

  @Test
  public void changesReachAMessageListenerAndErrorsTheExceptionListener() throws Exception {
    String db = newDatabase();
    Connection c = connect(db);
    final List received = Collections.synchronizedList(new ArrayList());
    // Separate latches: three messages before the failure, one error, and four messages across the
    // restart.
    final CountDownLatch gotThree = new CountDownLatch(3);
    final CountDownLatch gotError = new CountDownLatch(1);
    final CountDownLatch gotFour = new CountDownLatch(4);
    c.setExceptionListener(new ExceptionListener() {
      public void onException(JMSException e) {
        gotError.countDown();
      }
    });
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber sub = s.createDurableSubscriber(s.createTopic("T"), newBookmark());
    sub.setMessageListener(new MessageListener() {
      public void onMessage(Message m) {
        try {
          received.add(((MapMessage) m).getString("__mtyp"));
        } catch (JMSException e) {
          throw new RuntimeException(e);
        }
        gotThree.countDown();
        gotFour.countDown();
        // The third message makes the listener throw, which must reach the connection's
        // ExceptionListener.
        if (received.size() == 3) {
          throw new RuntimeException("listener failed");
        }
      }
    });
    c.start();
    apply(db, new byte[][] { createPeople(PEOPLE), insert(ChangeRecords.COMMIT, 1, "Ann", 5),
        insert(ChangeRecords.COMMIT, 2, "Bob", 6) });
    assertTrue(gotThree.await(5, TimeUnit.SECONDS));
    assertEquals("[CREATE_TABLE, INSERT, INSERT]", received.toString());
    assertTrue(gotError.await(5, TimeUnit.SECONDS));

    // the error ended the listener thread: restarting the connection starts a new one
    for (int i = 0; i < 500 && ((MessageConsumerImpl) sub).subscriberThread != null; i++) {
      Thread.sleep(10);
    }
    // stop then start must launch a fresh listener thread that delivers the fourth message, Cy.
    c.stop();
    c.start();
    apply(db, new byte[][] { insert(ChangeRecords.COMMIT, 3, "Cy", 7) });
    // gotFour started at 4 and was counted down three times, so one more message releases it.
    assertTrue(gotFour.await(5, TimeUnit.SECONDS));
  }

  @Test
  public void ddlAndCommitRecordsBecomeMessages() throws Exception {
    String db = newDatabase();
    MessageConsumer sub = startedSubscriber(db);
    apply(db, DdlRecords.all());
    // Same order as DdlRecords.all, one message per record.
    String[] expected = { "CREATE_TABLE", "CREATE_INDEX", "ADD_COLUMNS", "DROP_COLUMNS", "DROP_INDEX",
        "CREATE_VIEW", "DROP_VIEW", "CREATE_SEQ", "DROP_SEQ", "TRUNCATE", "CREATE_SYNONYM", "DROP_SYNONYM",
        "DROP_TABLE", "COMMIT_ONLY" };
    for (int i = 0; i < expected.length; i++) {
      MapMessage m = next(sub);
      assertEquals(expected[i], m.getString("__mtyp"));
      DdlRecords.check(m);
    }
    // No message arrives beyond the fourteen records.
    assertNull(sub.receiveNoWait());
  }

  @Test
  public void unacknowledgedMessagesComeAgainOnlyUnderClientAcknowledge() throws Exception {
    String db = newDatabase();
    String clientBm = newBookmark(), autoBm = newBookmark();
    Connection c = connect(db);
    Session client = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    Session auto = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber cs = client.createDurableSubscriber(client.createTopic("T"), clientBm);
    TopicSubscriber as = auto.createDurableSubscriber(auto.createTopic("T"), autoBm);
    c.start();
    apply(db, new byte[][] { createPeople(PEOPLE), insert(ChangeRecords.COMMIT, 1, "Ann", 1),
        insert(ChangeRecords.COMMIT, 2, "Bob", 2) });
    // Only the client subscriber's first message, CREATE_TABLE, is acknowledged; the two inserts
    // are left unacknowledged.
    next(cs).acknowledge();
    assertEquals(1, next(cs).getInt("ID"));
    assertEquals(2, next(cs).getInt("ID"));
    for (int i = 0; i < 3; i++) {
      assertNotNull(next(as));
    }
    // Closing both subscribers keeps their bookmarks for the reopen below.
    cs.close();
    as.close();

    cs = client.createDurableSubscriber(client.createTopic("T"), clientBm);
    as = auto.createDurableSubscriber(auto.createTopic("T"), autoBm);
    // Under CLIENT_ACKNOWLEDGE the unacknowledged inserts are delivered again.
    assertEquals(1, next(cs).getInt("ID"));
    assertEquals(2, next(cs).getInt("ID"));
    // Under AUTO_ACKNOWLEDGE all three were consumed, so nothing comes back within 300 ms.
    assertNull(as.receive(300));
  }

  @Test
  public void startStopAndCloseControlDelivery() throws Exception {
    String db = newDatabase();
    String bm = newBookmark();
    Connection c = connect(db);
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber sub = s.createDurableSubscriber(s.createTopic("T"), bm);
    apply(db, new byte[][] { createPeople(PEOPLE) });
    // Records applied before start are held until the connection starts.
    assertNull("not started", sub.receive(300));
    c.start();
    assertNotNull(next(sub));
    c.stop();
    apply(db, new byte[][] { insert(ChangeRecords.COMMIT, 1, "Ann", 1) });
    // While the connection is stopped the insert is not delivered; the restart below releases it.
    assertNull("stopped", sub.receive(300));
    c.start();
    assertEquals(1, next(sub).getInt("ID"));
    sub.close();
    // A closed subscriber returns null instead of throwing.
    assertNull(sub.receive(100));

    // Applied while no subscriber is open; reopening with the same bookmark picks it up after the
    // last message received.
    apply(db, new byte[][] { insert(ChangeRecords.COMMIT, 2, "Bob", 2) });
    sub = s.createDurableSubscriber(s.createTopic("T"), bm);
    assertEquals("resumes at the bookmark", 2, next(sub).getInt("ID"));
    c.close();
    // Closing the connection closes its subscribers, so receiveNoWait returns null.
    assertNull(sub.receiveNoWait());
  }

  @Test
  public void unsubscribeDeletesTheBookmark() throws Exception {
    String db = newDatabase();
    String path = db.substring("DataStore=".length());
    Connection c = connect(db);
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    String live = newBookmark(), closed = newBookmark();
    s.createDurableSubscriber(s.createTopic("T"), live);
    // Closing a subscriber leaves its bookmark file in place.
    s.createDurableSubscriber(s.createTopic("T"), closed).close();
    assertTrue(new File(path + "." + closed + ".bm").exists());

    // Unsubscribe works for both the open and the closed subscription and deletes each file.
    s.unsubscribe(live);
    s.unsubscribe(closed);
    assertFalse(new File(path + "." + live + ".bm").exists());
    assertFalse(new File(path + "." + closed + ".bm").exists());
    try {
      // A second unsubscribe finds no bookmark and throws.
      s.unsubscribe(live);
      fail("unknown subscription");
    } catch (JMSException expected) {
    }
  }

  @Test
  public void targetDataStoreCommitsByFlagOrByHand() throws Exception {
    String db = newDatabase();
    MessageConsumer sub = startedSubscriber(db);
    TargetDataStore target = new TargetDataStoreImpl(db);
    assertTrue(target.isDataStoreValid());
    assertEquals(db, target.getConnectionString());
    target.apply(createPeople(PEOPLE));
    // With commit flag 0 the insert stays in an open transaction.
    target.apply(insert(0, 1, "Ann", 1));
    assertEquals("CREATE_TABLE", next(sub).getString("__mtyp"));
    // The insert is not visible until commit.
    assertNull("not committed yet", sub.receive(200));
    target.commit();
    assertEquals(1, next(sub).getInt("ID"));

    // With commitFlag false the record's commit flag is not used, so rollback discards Bob.
    target.apply(insert(ChangeRecords.COMMIT, 2, "Bob", 2), false);
    target.rollback();
    target.apply(insert(ChangeRecords.COMMIT, 3, "Cy", 3), false);
    target.commit();
    // Bob was rolled back, so the next message is Cy with ID 3.
    assertEquals(3, next(sub).getInt("ID"));
    target.close();
    assertTrue(target.isClosed());
  }

  @Test
  public void helpersReadConfigurationAndConvertDates() throws Exception {
    XMLConfig config = new XMLConfig("<a><b x=\"1\" y=\"2\">text</b><b x=\"3\"/></a>");
    assertEquals("text", config.getStringValue("/a/b/text()"));
    // The descendant axis collects x from both b elements.
    assertEquals("[1, 3]", config.getListValue("//b/@x").toString());
    List pairs = config.getNamesAndValues("//b[@x='1']/@*");
    assertEquals("y", ((NameValuePair) pairs.get(1)).getName());
    assertEquals("2", ((NameValuePair) pairs.get(1)).getValue());

    // Day 0 is 1753-01-01; 90273 lands on a leap day, 2000-02-29.
    assertEquals("1753-01-01", DateTime.convertDateToString(0));
    assertEquals("1900-03-01", DateTime.convertDateToString(53749));
    assertEquals("2000-02-29", DateTime.convertDateToString(90273));
    // 3725 s is 1 h, 2 min and 5 s.
    assertEquals("01:02:05", DateTime.convertTimeToString(3725));
    // 86400000000 microseconds is one day and 1005000 microseconds is 1.005 s, printed with six
    // fractional digits.
    assertEquals("1753-01-02 00:00:01.005000", DateTime.convertTimestampToString(86400000000L + 1005000L));
    // 1970-01-01 is day 79257: the Java epoch
    assertEquals("1970-01-01", DateTime.convertDateToString(79257));
    assertEquals(0L, DateTime.convertDateToLong(79257));
    // engine timestamps count microseconds: 1970-01-01 00:00 local time, as microseconds since the epoch
    assertEquals(DateTime.THE_DEFAULT_TIMEZONE.getOffset(0L) * -1000L,
        DateTime.convertTimestampToLong(79257L * 86400000000L));
    try {
      // 86400 s is a full day, one past the last valid time of day.
      DateTime.convertTimeToString(86400);
      fail("invalid time");
    } catch (Exception expected) {
    }
  }
}
