package com.zensavik.dataserver.jmsxla;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * The XMLConfig class is a positional, rather than tag-based, XML data access infrastructure.
 * Configuration information is retrieved from known locations within the XML data by means of XPath
 * expression specifications.
 *
 * The user instantiates this class by passing the text of the XML as a string to the constructor.
 * Accessor methods then can be invoked to retrieve data based on an XPath expression.
 */
public class XMLConfig{

    /**
     * Parsed once in the constructor. Every XPath query runs against this same document.
     */
    Document doc;

    /**
     * The XPath API class, accessed through reflection: Apache Xalan's XPathAPI if it is on the
     * class path, otherwise the copy inside the JDK.
     */

    static Class xpathAPIClass;
    static {
      // Xalan is tried first, then the JDK's internal copy. If neither loads, class initialization
      // fails and no XMLConfig can be created.
      try {
          xpathAPIClass = Class.forName("org.apache.xpath.XPathAPI");
      } catch (Exception xalanMissing) {
          try {
              xpathAPIClass = Class.forName("com.sun.org.apache.xpath.internal.XPathAPI");
          } catch (ClassNotFoundException jdkMissing) {
            throw new RuntimeException("Internal error: unable to get Apache XPath class (org.apache.xpath.XPathAPI - try adding xalan.jar to the CLASSPATH. Error: " + jdkMissing);
          }
      }
    }
    /**
     * XPathAPI methods are invoked on this instance by reflection. One is created for each
     * XMLConfig.
     */
    Object xpathAPI;

    /*
      CONSTRUCTORS
    */
   /**
    * Instantiates an instance of this class from the string passed, which is presumed to be an XML
    * document.
    * @param s a string containing a well-formed XML
    * @exception java.lang.Exception in case of a parsing problem
    */
    public XMLConfig(String s) throws java.lang.Exception{
      doc = parseXML(s);
      // Requires the XPath class to have an accessible no-argument constructor.
      xpathAPI = xpathAPIClass.newInstance();
      if (xpathAPI == null){
        String message = "Error creating Apache XPath API object";
        System.err.println(message);
        throw new Exception(message);
      }
    }

    /****************************************************************************************************************************
     *    PROTECTED METHODS
     ***************************************************************************************************************************/

    /**
     * Parses an XML document given as a string and returns an instance of an org.w3c.dom.Document object.
     * @param xml the text of the XML document
     * @return a handle to the DOM object for the parsed XML
     */
    protected org.w3c.dom.Document parseXML(String xml)throws java.lang.Exception{
      InputSource is = new InputSource(new StringReader(xml));
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // With namespace awareness, getLocalName() returns the local name for attributes. For text
      // nodes it returns null.
      dbf.setNamespaceAware(true);
      // Do not load external entities or DTDs referenced by the XML text.
      try {
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException unsupported) {
      }
      // Entity references remain as separate nodes. The sibling loops below stop at them, because
      // they are not text nodes.
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // Throws SAXException on malformed text. A null string fails earlier, in the StringReader
      // constructor.
      return db.parse(is);
    }


  /**
   * CDATA sections count as text, so their contents join adjacent text values.
   */
  static boolean isTextNode (org.w3c.dom.Node aNode)
  {
    if (aNode == null)
      {
        return false;
      }

    short nodeType = aNode.getNodeType();
    return (   nodeType == org.w3c.dom.Node.CDATA_SECTION_NODE
            || nodeType == org.w3c.dom.Node.TEXT_NODE);
  }

  static boolean isAttributeNode (org.w3c.dom.Node aNode)
  {
    if (aNode == null)
      {
        return false;
      }
    short nodeType = aNode.getNodeType();
    return (nodeType == org.w3c.dom.Node.ATTRIBUTE_NODE);
  }


  /**
   * Calls selectNodeIterator() on the XPath API class found by reflection.
   */
   NodeIterator callSelectNodeIterator (org.w3c.dom.Document document, String xpath) throws Exception {
    NodeIterator it = null;
    try {
        Class[] sig = new Class[] {
          Node.class,
          String.class,
        };
        Method meth = xpathAPIClass.getMethod("selectNodeIterator", sig);
        Object args[] = new Object[] {document, xpath};
        it = (NodeIterator) meth.invoke(xpathAPI, args );
    } catch (Exception xpex) {
        throw (xpex);
    }
    return it;
  }


  /**
   * Retrieves text data or attribute value from a known location within the XML data by means of
   * an XPath expression specification.
   * @param namePath String representing Xpath from root of flow to 'key' and corresponding value to access
   * @return String value of the last matching node, or null if none matched
   */
  public String getStringValue(String namePath)
    throws Exception
  {
    StringBuffer rc = null ;// return code is null until text is found

    NodeIterator it = null;

    // Selected nodes, i.e. the ones selected from the XPath API, are
    // Text or attribute nodes of an element. Since text may be be splatted into
    // multiple overlapping & contiguous Text Nodes, we have to concat the
    // node value of all Text Nodes immediately following the selected ones.

    it = callSelectNodeIterator(doc, namePath);
    Node n;
    // Each matching node replaces rc, so only the last match is returned. If nothing matches, the
    // result is null.
    while ((n = it.nextNode()) != null){
      if (isTextNode(n) || isAttributeNode(n)) {
        // Attributes have no siblings, so only text nodes are extended. Text nodes "ab" and "c"
        // give "abc".
        rc = new StringBuffer(n.getNodeValue());
        Node nsib = n.getNextSibling();
        while (isTextNode(nsib)) {
          rc.append(nsib.getNodeValue());
          nsib = nsib.getNextSibling();
        }
      }
    }
    return (rc != null)?rc.toString():null;
  }


  /**
   * Retrieves data from a known location within the XML by means of an XPath expression specification.
   * @param groupNamePath an XPath expression specifying the node path in the XML containing zero or
   *        many 'features' or 'fields' of data
   * @return List containing the text data or attribute values from the node specified
   */
   public List getListValue(String groupNamePath)
    throws Exception
  {
    List rc = new LinkedList();

    NodeIterator it = null;

    // Selected nodes are Text or attribute nodes of an element. The values of
    // Text Nodes immediately following a selected text node are added as
    // separate entries.

    it = callSelectNodeIterator(doc, groupNamePath);
    Node n;
    while ((n = it.nextNode()) != null){
      // Split text yields one entry per node. If the XPath selects both a node and its following
      // text sibling, that sibling is listed twice.
      if (isTextNode(n)) {
        rc.add(n.getNodeValue());
        Node nsib = n.getNextSibling();
        while (isTextNode(nsib)) {
          rc.add(nsib.getNodeValue());
          nsib = nsib.getNextSibling();
        }
      } else if (isAttributeNode(n)) {
        rc.add(n.getNodeValue());
      }
    }
    return (rc);
  }


  /**
   * Retrieves data from a known location within the XML by means of an XPath expression specification,
   * for group of name:value pairs. This is a simple utility method, as the semantics and structure
   * of the underlying data have to be known up front.
   *
   * @param groupNamePath an XPath expression specifying the node path in the XML containing zero or
   *        many 'features' or 'fields' of data
   * @return List containing the text data or name:value pairs from the node specified
   */
   public List getNamesAndValues(String groupNamePath)
    throws Exception
  {
    List rc = new LinkedList();

    NodeIterator it = null;

    // Selected nodes are Text or attribute nodes of an element. Text Nodes
    // immediately following a selected text node are added as name:value pairs.

    it = callSelectNodeIterator(doc, groupNamePath);
    Node n;
    while ((n = it.nextNode()) != null){
      if (isTextNode(n)) {
        // The first text node is added as a plain String. Its text siblings become NameValuePairs
        // with a null name, so the list mixes both types.
        rc.add(n.getNodeValue());
        Node nsib = n.getNextSibling();
        while (isTextNode(nsib)) {
          rc.add(new NameValuePair(nsib.getLocalName(), nsib.getNodeValue()));
          nsib = nsib.getNextSibling();
        }
      } else if (isAttributeNode(n)) {
        rc.add(new NameValuePair(n.getLocalName(), n.getNodeValue()));
      }
    }
    return (rc);
  }
}
