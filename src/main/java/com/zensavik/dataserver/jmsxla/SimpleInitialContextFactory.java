package com.zensavik.dataserver.jmsxla;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.i18n.util.GDKOracleMetaData;

/**
 * JNDI factory that loads administered topic definitions once per factory instance and hands the
 * same map to every context it creates.
 */
public class SimpleInitialContextFactory implements InitialContextFactory {
  String configFileName = "jmsxla.xml";
  static final String JMSConfigSubject = "jms";
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");
  
  static {
    // Defaults the shared package logger to SEVERE only when nothing else has set a level.
    if (log.getLevel() == null) {
      log.setLevel(Level.SEVERE);
    }
  }
  
  // map topic name to properties
  Map administeredTopics = null;
  
  public SimpleInitialContextFactory() {
  }
  
  /**
   * Creates and returns a new initial context
   * @param environment may optionally include the following property:
   * com.zensavik.dataserver.jmsxla.configFileName=<name of file containing administered object configuration>
   * By default, the configuration file name is jmsxla.xml
   * @return an initial context that supports topic administered objects.
   */
  public Context getInitialContext(Hashtable environment)
  throws NamingException {
    log.finer("getInitialContext");
    // Runs on every call, and throws NamingException if gdkversion.properties is missing; a
    // version mismatch is only logged.
    checkGDKversion();
    // The config is read on the first successful call only; a later environment naming another
    // file is ignored.
    if (administeredTopics == null) {
      try {
        String configFileName = (String)environment.get("com.zensavik.dataserver.jmsxla.configFileName");
        if (configFileName != null) {
          this.configFileName = configFileName;
        }
        log.info("Using JMS/XLA configuration file: " + this.configFileName);
        // Assigned before loading; if loading fails it is cleared again, so the next call loads
        // anew.
        administeredTopics = new HashMap();
        
        boolean isUseConfigFile = true;
        
        String isUse = System.getProperty("zensavik.jmsxla.UseConfigFile");
        if (isUse != null) {
          // Any value other than "true" (case-insensitive) disables the file, leaving an empty
          // topic table.
          isUseConfigFile = Boolean.parseBoolean(isUse);
        }
        
        if (isUseConfigFile) {
          log.info("Using configuration file " + this.configFileName);
          initializeAdministeredObjects();
        }
        else {
          log.info("Not using configuration file");
        }

      }
      catch (Exception ex) {
        administeredTopics = null;
        if (log.isLoggable(java.util.logging.Level.SEVERE)) {
          log.severe("Error getting initial context: " + ex);
        }
        NamingException nex = new NamingException(ex.getMessage());
        nex.setRootCause(ex);
        throw nex;
      }
    }
    
    // create JNDI context
    SimpleContext context = new SimpleContext(administeredTopics);
    
    return context;
  }                                                                                             
  
  void initializeAdministeredObjects() throws Exception {
    // read configuration file
    StringBuffer xmlConfigBuffer = new StringBuffer();
    // Each line keeps its line break, so names and attributes on separate lines stay apart.
    BufferedReader br = getConfigFileReader();
    String line;
    while ((line = br.readLine()) != null) {
      xmlConfigBuffer.append(line).append('\n');
    }
    br.close();
    
    XMLConfig config = new XMLConfig(xmlConfigBuffer.toString());
    
    // get list of topics and their attributes
    List topicList = config.getListValue("//xlaconfig/topics/topic/@name");
    
    for (Iterator i = topicList.iterator(); i.hasNext();) {
      String topicName = (String)i.next();
      
      Properties topic = new Properties();
      // The topic name is pasted into the XPath in single quotes, so a name containing a quote
      // would break the query.
      List topicProps = config.getNamesAndValues("//xlaconfig/topics/topic[@name='" + topicName + "']/@*");
      for (Iterator j = topicProps.iterator(); j.hasNext();) {
        NameValuePair nvp = (NameValuePair)j.next();
        topic.put(nvp.getName(), nvp.getValue());
      }
      // add topic to topic table
      administeredTopics.put(topicName, topic);
      log.finer("Got administered topics entry: topic=" + topicName + ", properties=" + topic);
    }
  }

  private BufferedReader getConfigFileReader() throws Exception
  {
    // try to open as a file
    if (new File(configFileName).exists()) {
      FileReader fr = new FileReader(configFileName);
      return new BufferedReader(fr);
    }

    // try to find as resource in CLASSPATH
    log.info("Searching for JMS/XLA configuration file " + configFileName + " in CLASSPATH: ");
    // Class.getResourceAsStream treats a leading '/' as absolute. The rewritten name is also what
    // the system class loader is asked for next; configFileName itself stays as given, for the
    // file check of a later call. An empty name throws here.
    String resourceName = configFileName;
    if (resourceName.charAt(0) != '/') {
      resourceName = "/" + resourceName;
    }

    InputStream is = this.getClass().getResourceAsStream(resourceName);
    if (is == null) {
      log.info("Cannot load with ContextFactory class loader");
      is = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);
      if (is == null) {
        throw new Exception("Cannot find JMS/XLA configuration file " + resourceName + " in CLASSPATH");
      }
    }

    BufferedInputStream bis = new BufferedInputStream(is);
    InputStreamReader isr = new InputStreamReader(bis);
    return new BufferedReader(isr);
  }

  private void checkGDKversion() throws NamingException {
    InputStream prop = null;
    try {
      // make sure we loaded the appropriate version of the Oracle GDK
      String gdkFileVersion = GDKOracleMetaData.getNameVersion();
      prop = this.getClass().getResourceAsStream("/gdkversion.properties");
      if (prop != null) {
        Properties gdkProperties = new Properties();
        gdkProperties.load(prop);
        String gdkRequiredVersion = gdkProperties.getProperty("com.zensavik.dataserver.jmsxla.gdkversion");
        log.info("Expected version=<" + gdkRequiredVersion + ">;loaded version=<" + gdkFileVersion + ">");
        if (gdkFileVersion.equals(gdkRequiredVersion)) {
          log.info("Loaded appropriate GDK version.");
        }
        else {
          String errString = "Expected version=<" + gdkRequiredVersion + ">;loaded version=<" + gdkFileVersion + ">";
          log.severe(errString);
        }
      }
      else {
        throw new NamingException("Cannot load gdkversion.properties file.");
      }
    } catch (Exception ex) {
      NamingException nex = new NamingException(ex.toString());
      nex.setStackTrace(ex.getStackTrace());
      throw nex;
    } finally {
      if (prop != null)
      try {
        prop.close();
      } catch (Exception ignore) { }
    }
  }
}
