package com.zensavik.dataserver.jmsxla;

/**
 * One attribute read from the configuration file: its local name and its value.
 */
public class NameValuePair {
  private String name;
  private String value;

  /**
   * Both values are stored exactly as given; nothing is checked, trimmed or defaulted here.
   */
  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
