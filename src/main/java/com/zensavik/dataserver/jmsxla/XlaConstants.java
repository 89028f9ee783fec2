package com.zensavik.dataserver.jmsxla;

/**
 * Codes 1–6 and 14–20 are DDL kinds, 10–12 row changes and 13 a commit point. Codes 7–9 are
 * unassigned.
 */
public interface XlaConstants
{
 /** Indicates that the update is a CREATE TABLE DDL statement. */
    public static final int CREATE_TABLE = 1;

    /** Indicates that the update is a DROP TABLE DDL statement. */
    public static final int DROP_TABLE = 2;

    /** Indicates that the update is a CREATE INDEX DDL statement. */
    public static final int CREATE_INDEX = 3;

    /** Indicates that the update is a DROP INDEX DDL statement. */
    public static final int DROP_INDEX = 4;

    /** Indicates that the update is an ALTER TABLE ADD COLUMNS DDL statement. */
    public static final int ADD_COLUMNS = 5;

    /** Indicates that the update is an ALTER TABLE DROP COLUMNS DDL statement. */
    public static final int DROP_COLUMNS = 6;

    /** Indicates that the update has been an insertion. */
    public static final int INSERT = 10;

    /** Indicates that the update has been a modification. */
    public static final int UPDATE = 11;

    /** Indicates that the update has been a deletion. */
    public static final int DELETE = 12;

    /** Indicates a commit point. */
    public static final int COMMIT_ONLY = 13;

    /** Indicates that the update is a CREATE_VIEW message. */
    public static final int CREATE_VIEW = 14;

    /** Indicates that the update is a DROP_VIEW message. */
    public static final int DROP_VIEW = 15;

    /** Indicates that the update is a CREATE_SEQUENCE message. */
    public static final int CREATE_SEQ = 16;

    /** Indicates that the update is a DROP_SEQUENCE message. */
    public static final int DROP_SEQ = 17;

    /** Indicates that the update is a TRUNCATE TABLE DDL statement. */
    public static final int TRUNCATE = 18;

    /** Indicates that the update is a CREATE SYNONYM DDL statement. */
    public static final int CREATE_SYNONYM = 19;

    /** Indicates that the update is a DROP SYNONYM DDL statement. */
    public static final int DROP_SYNONYM = 20;

    /**
     * The name of the Map field in the JMSMessage containing the operation type.
     */
    public static final String TYPE_FIELD             = "__TYPE";
    /**
     * Further MapMessage field names. JMS map names are case-sensitive, so "__mtyp" and "__MTYP"
     * would be different fields.
     */
    public static final String COMMIT_FIELD           = "__COMMIT";
    public static final String FIRST_FIELD            = "__FIRST";
    public static final String REPL_FIELD             = "__REPL";

    /** The name of the Map field in the JMSMessage containing the updated
     * columns encoded within a String. */
    public static final String UPDATED_COLUMNS_FIELD  = "__UPDCOLS";

   /**
    * The name of the Map field in the JMSMessage containing an AGING delete.
    */
    public static final String AGING_DELETE_FIELD    = "__AGING_DELETE";

   /**
    * The name of the Map field in the JMSMessage containing a cascading delete.
    */
    public static final String CASCADING_DELETE_FIELD = "__CASCADING_DELETE";

    /**
     * The name of the Map field in the JMSMessage containing the nulls information.
     */
    public static final String NULLS_FIELD  = "__NULLS";
    /**
     * The context field follows the same double-underscore naming as the other message fields.
     */
    public static final String CONTEXT_FIELD = "__CONTEXT";
    public static final String MTYP_FIELD  = "__mtyp";
    public static final String MVER_FIELD  = "__mver";

    /**
     * Together these name the target table: the owner and the table name.
     */
    public static final String TBLOWNER_FIELD     = "__TBLOWNER";
    public static final String TBLNAME_FIELD      = "__TBLNAME";

    /*
    * used in mapMessage
    */
    public static final String UPDATE_DESCRIPTOR_FIELD =  "__UPDATE_DESCRIPTOR";

   /**
    * Interface fields are implicitly public, static and final, so this constant is public despite
    * lacking the modifier. Unlike the others it is dotted, not a message field name.
    */
   static final String CONFIG_FILE_NAME = "com.zensavik.dataserver.jmsxla.configFileName";
}
