/*
 * Serves a read-only JNDI namespace over the configured topic map. lookup turns
 * "ConnectionFactory" into a new ConnectionFactoryImpl and any configured topic name into a new
 * DestinationImpl, and both share the same map. Every other name raises NameNotFoundException.
 * Each binding, listing, parsing and environment method goes through notSupported, which throws
 * OperationNotSupportedException. Nothing is cached, so each lookup yields a new object.
 */
package com.zensavik.dataserver.jmsxla;

import java.util.Hashtable;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Read-only JNDI context: "ConnectionFactory" and the configured topic names are the only names.
 */
public class SimpleContext implements Context {
  static final String CONNECTION_FACTORY = "ConnectionFactory";

  /**
   * May be null, in which case only ConnectionFactory can be looked up.
   */
  Map administeredTopics;

  public SimpleContext(Map administeredTopics) {
    this.administeredTopics = administeredTopics;
  }

  public Object lookup(String name) throws NamingException {
    // Checked before the topic map, so a topic configured under the name ConnectionFactory is
    // never returned.
    if (CONNECTION_FACTORY.equals(name)) {
      return new ConnectionFactoryImpl(administeredTopics);
    }
    if (administeredTopics != null && administeredTopics.containsKey(name)) {
      try {
        // DestinationImpl can throw JMSException, which lookup cannot declare; it is wrapped with
        // the original as root cause so callers can still reach it.
        return new DestinationImpl(name, administeredTopics);
      } catch (JMSException e) {
        NamingException nex = new NamingException(e.getMessage());
        nex.setRootCause(e);
        throw nex;
      }
    }
    // Also reached for every topic name when no topics are configured.
    throw new NameNotFoundException(name);
  }

  /**
   * The whole Name is flattened by toString, so a compound name only matches a key equal to its
   * string form.
   */
  public Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  /**
   * Declared to return Object so the typed methods can write a return with a cast; it always
   * throws, so no cast ever runs.
   */
  private Object notSupported() throws NamingException {
    throw new OperationNotSupportedException("Not supported by this read-only context");
  }

  public void bind(Name name, Object obj) throws NamingException {
    notSupported();
  }

  public void bind(String name, Object obj) throws NamingException {
    notSupported();
  }

  public void rebind(Name name, Object obj) throws NamingException {
    notSupported();
  }

  public void rebind(String name, Object obj) throws NamingException {
    notSupported();
  }

  public void unbind(Name name) throws NamingException {
    notSupported();
  }

  public void unbind(String name) throws NamingException {
    notSupported();
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    notSupported();
  }

  public void rename(String oldName, String newName) throws NamingException {
    notSupported();
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return (NamingEnumeration) notSupported();
  }

  public NamingEnumeration list(String name) throws NamingException {
    return (NamingEnumeration) notSupported();
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return (NamingEnumeration) notSupported();
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return (NamingEnumeration) notSupported();
  }

  public void destroySubcontext(Name name) throws NamingException {
    notSupported();
  }

  public void destroySubcontext(String name) throws NamingException {
    notSupported();
  }

  public Context createSubcontext(Name name) throws NamingException {
    return (Context) notSupported();
  }

  public Context createSubcontext(String name) throws NamingException {
    return (Context) notSupported();
  }

  public Object lookupLink(Name name) throws NamingException {
    return notSupported();
  }

  public Object lookupLink(String name) throws NamingException {
    return notSupported();
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return (NameParser) notSupported();
  }

  public NameParser getNameParser(String name) throws NamingException {
    return (NameParser) notSupported();
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    return (Name) notSupported();
  }

  public String composeName(String name, String prefix) throws NamingException {
    return (String) notSupported();
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    return notSupported();
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    return notSupported();
  }

  public Hashtable getEnvironment() throws NamingException {
    return (Hashtable) notSupported();
  }

  public String getNameInNamespace() throws NamingException {
    return (String) notSupported();
  }

  /**
   * Nothing to release: the context holds only the map reference.
   */
  public void close() throws NamingException {
  }
}
