/*
 * Names the numbers needed to read change-log records as raw bytes: bit flags, record-type and
 * data-type codes, single-character node and index kinds, and, for each record struct, its total
 * size plus an offset, a C type name and a width for every field. A reader learns a record's kind
 * from a node header or type field, then slices SIZE bytes starting at OFF within that record; a
 * nested struct such as the node header or the LSN adds its own offsets to the offset of the field
 * that holds it. The TYPE strings only name the C type, and nothing here parses them. The fields
 * are interface constants, so any class can implement the interface and use them unqualified. As
 * compile-time constants they are copied into each class that uses them, so a changed value takes
 * effect only after those classes are recompiled.
 */
package com.zensavik.utils;

/**
 * This is the interface to hold all the TTXLA constants.
 */
public interface XLAconsts {

	/**
	 * Every name field below (table, owner, index, column, synonym, sequence, view) is exactly
	 * this many bytes; e.g. tblName starts at 8 and 8 + 31 = 39, where tblOwner begins. Decoding a
	 * name must therefore stay within these 31 bytes.
	 */
	static final int TTXLA_tt_NameLenMax      = 31;
	/**
	 * Column-number arrays hold this many four-byte entries: 16 × 4 = 64, which is the SIZE of
	 * primColsSys, primColsUser, ixColsSys and ixColsUser.
	 */
	static final int TTXLA_tt_ixColsMax       = 16;

	// Common flags for update records
	static final int TTXLA_TT_UPDCOMMIT   = 0x1;
	/**
	 * The update flags, from UPDCOMMIT above through UPDINT3, are single bits from 0x1 to 0x80, so
	 * they combine with OR and are tested with AND; e.g. a flags value of 0x9 has UPDCOMMIT and
	 * UPDCOLS set, and UPDFIRST clear because 0x9 & 0x2 is 0.
	 */
	static final int TTXLA_TT_UPDFIRST    = 0x2;
	static final int TTXLA_TT_UPDREPL     = 0x4;
	static final int TTXLA_TT_UPDCOLS     = 0x8;
	static final int TTXLA_TT_UPDINT1     = 0x10;  // no meaning for any update
	static final int TTXLA_TT_UPDINT2     = 0x20;  // no meaning for any update
	static final int TTXLA_TT_UPDDEFAULT  = 0x40;  // no meaning for any update
	static final int TTXLA_TT_UPDINT3     = 0x80;  // no meaning for any update

	// Flag for table/index deletion records
	static final int TTXLA_TT_CASCDEL     = 0x100;
	/**
	 * CASCDEL and AGING sit at 0x100 and 0x200, above the eight update bits, so both kinds can
	 * share one flags word without overlapping; 0x200 still fits a two-byte field such as the
	 * update record's flags.
	 */
	static final int TTXLA_TT_AGING       = 0x200;

	// Update record types
	static final int TTXLA_CREATAB        = 1;    // create table
	/**
	 * These codes run from 1 to 20 with no gaps and are whole values, not bits: CREATAB | DROPTAB
	 * gives 3, which is CREAIND, so a code must be matched as a whole number and never masked.
	 */
	static final int TTXLA_DROPTAB        = 2;    // drop table
	static final int TTXLA_CREAIND        = 3;    // create index
	static final int TTXLA_DROPIND        = 4;    // drop index
	static final int TTXLA_ADDCOLS        = 5;    // add column
	static final int TTXLA_DRPCOLS        = 6;    // drop column
	static final int TTXLA_SETREPL        = 7;    // set replication enabled/disabled
	static final int TTXLA_SETTBLI        = 8;    // set table ids
	static final int TTXLA_SETCOLI        = 9;    // set column ids
	/**
	 * INSERTTUP is 10, and so is TTXLA_TIME further down, while DATE_TT is 9 and DELETETUP is 12;
	 * a code's meaning comes from the field it was read from, not from the number alone.
	 */
	static final int TTXLA_INSERTTUP      = 10;   // insert records
	static final int TTXLA_UPDATETUP      = 11;   // update records
	static final int TTXLA_DELETETUP      = 12;   // delete records
	static final int TTXLA_COMMITONLY     = 13;   // commit only records
	static final int TTXLA_CREATVIEW      = 14;   // create view
	static final int TTXLA_DROPVIEW       = 15;   // drop view
	static final int TTXLA_CREATSEQ       = 16;   // create sequence
	static final int TTXLA_DROPSEQ        = 17;   // drop sequence
	static final int TTXLA_TRUNCATE       = 18;   // truncate table
	static final int TTXLA_CREATSYN       = 19;   // create synonym
	static final int TTXLA_DROPSYN        = 20;   // drop synonym

	/*
	 * The updRecFlags for ttXlaUpdateDesc_t records
	 */
	static final int TTXLA_XLANONE        = 1;    // dummy value
	/**
	 * These are powers of two (1, 2, 4, 8, 0x10), so they combine with OR. XLANONE is 1, a set bit
	 * and not zero, so a flags word of 0 and one holding XLANONE differ.
	 */
	static final int TTXLA_XLACREAT       = 2;    // should be created
	static final int TTXLA_XLAREUSE       = 4;    // reuse variables across calls
	static final int TTXLA_XLAREPL        = 8;    // if set replicate this op
	static final int TTXLA_XLAINT1        = 0x10; // internal usage only

	/* The following are for the columns flags in the 
	 * ttXlaColDesc_t record
	 */

	static final int TTXLA_TT_COLPRIMKEY   = 0x0001;  // is part of primary key
	/**
	 * COLOUTOFLINE and COLVARYING share the bit 0x0002, so a test for either one is true for both,
	 * and the flags word alone cannot tell them apart.
	 */
	static final int TTXLA_TT_COLOUTOFLINE = 0x0002;  // is an out of line column
	static final int TTXLA_TT_COLVARYING   = 0x0002;  // is a varying length col
	static final int TTXLA_TT_COLNULLABLE  = 0x0004;  // values can be null
	static final int TTXLA_TT_COLUNIQUE    = 0x0008;  // part of unique constraint
	/**
	 * CHARLEN and BYTELEN are separate bits in the second byte, so a clear CHARLEN bit does not
	 * imply that BYTELEN is set; each must be tested on its own.
	 */
	static final int TTXLA_TT_COLCHARLEN   = 0x0100;  // column defined in chars (not bytes)
	static final int TTXLA_TT_COLBYTELEN   = 0x0200;  // column defined in bytes

	/*
	 * Value of ttXlaStatus_t flags
	 */
	static final int TTXLA_TTXLASTAT_STALLED = 1;   // flag indicating log has stalled

	// Possible values for the ttXlaColDesc_t type field
	static final int TTXLA_NUMBER         = 13;
	/**
	 * The type-field codes 13–20, starting with NUMBER above, lie above every positive internal
	 * code (the highest is VARCHAR_TT at 12), and the internal list's other codes are negative, so
	 * the two lists never share a value.
	 */
	static final int TTXLA_DATE           = 14;
	static final int TTXLA_TIMESTAMP      = 15;
	static final int TTXLA_CHAR           = 16;
	static final int TTXLA_NCHAR          = 17;
	static final int TTXLA_VARCHAR        = 18;
	static final int TTXLA_NVARCHAR       = 19;
	static final int TTXLA_FLOAT          = 20;

	// internal data types
	static final int TTXLA_CHAR_TT        = 1;
	/**
	 * Internal codes go down to -101 (ROWID), so they must be read and compared as signed ints.
	 * The column descriptor's dataType field is a signed four-byte int (sb_int4). The _TT suffix
	 * separates same-named codes: CHAR is 16 here but CHAR_TT is 1.
	 */
	static final int TTXLA_NCHAR_TT       = (-8);
	static final int TTXLA_VARCHAR_TT     = 12;
	static final int TTXLA_NVARCHAR_TT    = (-9);
	/**
	 * The positive internal codes skip 2 and 8, and the negative ones skip -7 and jump to -101, so
	 * mapping a code to a type needs a switch or a map, not an array index.
	 */
	static final int TTXLA_TINYINT        = (-6);
	static final int TTXLA_SMALLINT       = 5;
	static final int TTXLA_INTEGER        = 4;
	static final int TTXLA_BIGINT         = (-5);
	static final int TTXLA_BINARY_FLOAT   = 7;
	static final int TTXLA_BINARY_DOUBLE  = 6;
	static final int TTXLA_DECIMAL_TT     = 3;
	static final int TTXLA_TIME           = 10;
	static final int TTXLA_DATE_TT        = 9;
	static final int TTXLA_TIMESTAMP_TT   = 11;
	static final int TTXLA_BINARY         = (-2);
	static final int TTXLA_VARBINARY      = (-3);
	static final int TTXLA_ROWID          = (-101);
	static final int TTXLA_CLOB           = (-1);
	static final int TTXLA_NCLOB          = (-10);
	static final int TTXLA_BLOB           = (-4);

	/*
	 * Distinct types for holders of data
	 */
	static final char TTXLA_TTXLANHVERSION_CH = 'V';
	/**
	 * Each node type is held both as a char and as an int made by casting it, so the int is the
	 * character's code and can be compared directly with the byte read from nodeType at offset 0
	 * of a node header. All six letters are below 128, so a signed Java byte compares equal
	 * without masking.
	 */
	static final int TTXLA_TTXLANHVERSION = (int)(TTXLA_TTXLANHVERSION_CH);
	static final char TTXLA_TTXLANHUPDATE_CH = 'U';
	static final int TTXLA_TTXLANHUPDATE = (int)(TTXLA_TTXLANHUPDATE_CH);
	static final char TTXLA_TTXLANHTABLEDESC_CH = 'T';
	static final int TTXLA_TTXLANHTABLEDESC = (int)(TTXLA_TTXLANHTABLEDESC_CH);
	static final char TTXLA_TTXLANHCOLDESC_CH = 'C';
	static final int TTXLA_TTXLANHCOLDESC = (int)(TTXLA_TTXLANHCOLDESC_CH);
	static final char TTXLA_TTXLANHSTATUS_CH = 'S';
	static final int TTXLA_TTXLANHSTATUS = (int)(TTXLA_TTXLANHSTATUS_CH);
	static final char TTXLA_TTXLANHINVALID_CH = 'X';
	static final int TTXLA_TTXLANHINVALID = (int)(TTXLA_TTXLANHINVALID_CH);

	/**
	 * Index kinds follow the same pattern of a char plus an int cast from it, and like the node
	 * types they fit in one byte.
	 */
	static final char TTXLA_TTXLAPRIMINDEX_CH	 = 'P';
	static final int TTXLA_TTXLAPRIMINDEX        = (int)(TTXLA_TTXLAPRIMINDEX_CH);
	static final char TTXLA_TTXLAFORINDEX_CH     = 'F';
	static final int TTXLA_TTXLAFORINDEX         = (int)(TTXLA_TTXLAFORINDEX_CH);
	static final char TTXLA_TTREGULARINDEX_CH    = 'R';
	static final int TTXLA_TTREGULARINDEX        = (int)(TTXLA_TTREGULARINDEX_CH);
	/**
	 * 'C' here is also the column-descriptor node letter (TTXLANHCOLDESC), so the field it was
	 * read from decides which one is meant.
	 */
	static final char TTXLA_TTUNICONSTINDEX_CH     = 'C';
	static final int TTXLA_TTUNICONSTINDEX         = (int)(TTXLA_TTUNICONSTINDEX_CH);
	static final char TTXLA_TTPRIMKEYCONSTINDEX_CH = 'K';
	static final int TTXLA_TTPRIMKEYCONSTINDEX     = (int)(TTXLA_TTPRIMKEYCONSTINDEX_CH);
	static final char TTXLA_TTBITMAPINDEX_CH       = 'B';
	static final int TTXLA_TTBITMAPINDEX           = (int)(TTXLA_TTBITMAPINDEX_CH);

	/*
	 * The node header and the version record
	 */

	static final int TTXLA_ttXlaNodeHdr_t_SIZE = 8;

	/**
	 * nodeType is the first byte of the header. The header takes 1 + 1 + 2 + 4 = 8 bytes, which is
	 * why every struct that starts with a header puts its next field at offset 8.
	 */
	static final int TTXLA_ttXlaNodeHdr_t_nodeType_OFF = 0;
	static final String TTXLA_ttXlaNodeHdr_t_nodeType_TYPE = "char";
	static final int TTXLA_ttXlaNodeHdr_t_nodeType_SIZE = 1;

	/**
	 * These constants give only offsets and widths, not the byte order inside multi-byte fields,
	 * so a reader that wraps the bytes in a ByteBuffer must set that buffer's order before reading
	 * length or any later field.
	 */
	static final int TTXLA_ttXlaNodeHdr_t_byteOrder_OFF = 1;
	static final String TTXLA_ttXlaNodeHdr_t_byteOrder_TYPE = "char";
	static final int TTXLA_ttXlaNodeHdr_t_byteOrder_SIZE = 1;

	/**
	 * The two pad bytes move length to offset 4, a multiple of its own four-byte width.
	 */
	static final int TTXLA_ttXlaNodeHdr_t_pad0_OFF = 2;
	static final String TTXLA_ttXlaNodeHdr_t_pad0_TYPE = "char";
	static final int TTXLA_ttXlaNodeHdr_t_pad0_SIZE = 2;

	/**
	 * length is an unsigned four-byte value; read into a Java int it turns negative above
	 * 0x7FFFFFFF, and Integer.toUnsignedLong recovers the true value.
	 */
	static final int TTXLA_ttXlaNodeHdr_t_length_OFF = 4;
	static final String TTXLA_ttXlaNodeHdr_t_length_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaNodeHdr_t_length_SIZE = 4;

	/**
	 * The version fields fill exactly 64 bytes: the header at 0–8, hardware at 8–24, four-byte
	 * words at 24, 28, 32 and 36, OS at 40–56, then OSMajor at 56 and OSMinor at 60, ending at 64.
	 */
	static final int TTXLA_ttXlaVersion_t_SIZE = 64;

	static final int TTXLA_ttXlaVersion_t_header_OFF = 0;
	static final String TTXLA_ttXlaVersion_t_header_TYPE = "ttXlaNodeHdr_t";
	static final int TTXLA_ttXlaVersion_t_header_SIZE = 8;

	/**
	 * hardware and OS are 16-byte character arrays holding text rather than numbers, so they are
	 * decoded as characters and never read past 16 bytes.
	 */
	static final int TTXLA_ttXlaVersion_t_hardware_OFF = 8;
	static final String TTXLA_ttXlaVersion_t_hardware_TYPE = "sb_char";
	static final int TTXLA_ttXlaVersion_t_hardware_SIZE = 16;

	static final int TTXLA_ttXlaVersion_t_wordSize_OFF = 24;
	static final String TTXLA_ttXlaVersion_t_wordSize_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_wordSize_SIZE = 4;

	static final int TTXLA_ttXlaVersion_t_TTMajor_OFF = 28;
	static final String TTXLA_ttXlaVersion_t_TTMajor_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_TTMajor_SIZE = 4;

	static final int TTXLA_ttXlaVersion_t_TTMinor_OFF = 32;
	static final String TTXLA_ttXlaVersion_t_TTMinor_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_TTMinor_SIZE = 4;

	static final int TTXLA_ttXlaVersion_t_TTPatch_OFF = 36;
	static final String TTXLA_ttXlaVersion_t_TTPatch_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_TTPatch_SIZE = 4;

	static final int TTXLA_ttXlaVersion_t_OS_OFF = 40;
	static final String TTXLA_ttXlaVersion_t_OS_TYPE = "sb_char";
	static final int TTXLA_ttXlaVersion_t_OS_SIZE = 16;

	static final int TTXLA_ttXlaVersion_t_OSMajor_OFF = 56;
	static final String TTXLA_ttXlaVersion_t_OSMajor_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_OSMajor_SIZE = 4;

	static final int TTXLA_ttXlaVersion_t_OSMinor_OFF = 60;
	static final String TTXLA_ttXlaVersion_t_OSMinor_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaVersion_t_OSMinor_SIZE = 4;

	/*
	 * tt_LSN_t
	 */

	static final int TTXLA_tt_LSN_t_SIZE = 16;

	/**
	 * tt_LSN_t is two unsigned eight-byte values, 16 bytes in all. In a Java long such a value
	 * reads negative above Long.MAX_VALUE, so ordering or printing it needs Long.compareUnsigned
	 * or Long.toUnsignedString.
	 */
	static final int TTXLA_tt_LSN_t_logFile_OFF = 0;
	static final String TTXLA_tt_LSN_t_logFile_TYPE = "sb_uint8";
	static final int TTXLA_tt_LSN_t_logFile_SIZE = 8;

	/**
	 * Where this struct sits inside the update record at offset 48, logOffset lands at 48 + 8 =
	 * 56.
	 */
	static final int TTXLA_tt_LSN_t_logOffset_OFF = 8;
	static final String TTXLA_tt_LSN_t_logOffset_TYPE = "sb_uint8";
	static final int TTXLA_tt_LSN_t_logOffset_SIZE = 8;

	/*
	 * tt_XlaLsn_t
	 */

	static final int TTXLA_tt_XlaLsn_t_SIZE = 32;

	/**
	 * tt_XlaLsn_t has checksum at 0–4 and xid at 4–6, then two unnamed bytes, so logFile starts at
	 * 8. Reading fields one after another from xid would land two bytes short.
	 */
	static final int TTXLA_tt_XlaLsn_t_checksum_OFF = 0;
	static final String TTXLA_tt_XlaLsn_t_checksum_TYPE = "sb_uint4";
	static final int TTXLA_tt_XlaLsn_t_checksum_SIZE = 4;

	static final int TTXLA_tt_XlaLsn_t_xid_OFF = 4;
	static final String TTXLA_tt_XlaLsn_t_xid_TYPE = "sb_uint2";
	static final int TTXLA_tt_XlaLsn_t_xid_SIZE = 2;

	static final int TTXLA_tt_XlaLsn_t_logFile_OFF = 8;
	static final String TTXLA_tt_XlaLsn_t_logFile_TYPE = "sb_uint8";
	static final int TTXLA_tt_XlaLsn_t_logFile_SIZE = 8;

	static final int TTXLA_tt_XlaLsn_t_logOffset_OFF = 16;
	static final String TTXLA_tt_XlaLsn_t_logOffset_TYPE = "sb_uint8";
	static final int TTXLA_tt_XlaLsn_t_logOffset_SIZE = 8;

	/**
	 * counter is signed (sb_int8), unlike logFile and logOffset, so it reads as an ordinary long;
	 * 24 + 8 = 32 closes the struct at its SIZE.
	 */
	static final int TTXLA_tt_XlaLsn_t_counter_OFF = 24;
	static final String TTXLA_tt_XlaLsn_t_counter_TYPE = "sb_int8";
	static final int TTXLA_tt_XlaLsn_t_counter_SIZE = 8;

	/*
	 * The update record
	 */

	static final int TTXLA_ttXlaUpdateDesc_t_SIZE = 72;

	/**
	 * The update record takes 72 bytes: a header, two two-byte fields at 8 and 10, a four-byte
	 * contextOffset at 12, four eight-byte ids from 16 to 48, a 16-byte LSN at 48–64, and two
	 * four-byte tuple fields.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_header_OFF = 0;
	static final String TTXLA_ttXlaUpdateDesc_t_header_TYPE = "ttXlaNodeHdr_t";
	static final int TTXLA_ttXlaUpdateDesc_t_header_SIZE = 8;

	/**
	 * Two unsigned bytes hold any of the record-type codes 1–20 with room to spare.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_type_OFF = 8;
	static final String TTXLA_ttXlaUpdateDesc_t_type_TYPE = "sb_uint2";
	static final int TTXLA_ttXlaUpdateDesc_t_type_SIZE = 2;

	/**
	 * A Java short read of this unsigned two-byte field turns negative above 0x7FFF, so it is
	 * masked with 0xFFFF before the flag bits are tested.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_flags_OFF = 10;
	static final String TTXLA_ttXlaUpdateDesc_t_flags_TYPE = "sb_uint2";
	static final int TTXLA_ttXlaUpdateDesc_t_flags_SIZE = 2;

	static final int TTXLA_ttXlaUpdateDesc_t_contextOffset_OFF = 12;
	static final String TTXLA_ttXlaUpdateDesc_t_contextOffset_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaUpdateDesc_t_contextOffset_SIZE = 4;

	static final int TTXLA_ttXlaUpdateDesc_t_connID_OFF = 16;
	static final String TTXLA_ttXlaUpdateDesc_t_connID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaUpdateDesc_t_connID_SIZE = 8;

	/**
	 * sysTableID and userTableID appear at 24 and 32 here but at 72 and 80 in the table
	 * descriptor, so the same field name needs the constant of the struct being read.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_sysTableID_OFF = 24;
	static final String TTXLA_ttXlaUpdateDesc_t_sysTableID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaUpdateDesc_t_sysTableID_SIZE = 8;

	static final int TTXLA_ttXlaUpdateDesc_t_userTableID_OFF = 32;
	static final String TTXLA_ttXlaUpdateDesc_t_userTableID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaUpdateDesc_t_userTableID_SIZE = 8;

	static final int TTXLA_ttXlaUpdateDesc_t_tranID_OFF = 40;
	static final String TTXLA_ttXlaUpdateDesc_t_tranID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaUpdateDesc_t_tranID_SIZE = 8;

	/**
	 * LSN embeds a tt_LSN_t, so its logFile is at 48 + 0 and its logOffset at 48 + 8 = 56, and 48
	 * + 16 = 64 is where tuple1 begins.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_LSN_OFF = 48;
	static final String TTXLA_ttXlaUpdateDesc_t_LSN_TYPE = "tt_LSN_t";
	static final int TTXLA_ttXlaUpdateDesc_t_LSN_SIZE = 16;

	/**
	 * tuple1 at 64 and tuple2 at 68 are four bytes each, closing the record at 64 + 4 + 4 = 72,
	 * matching SIZE.
	 */
	static final int TTXLA_ttXlaUpdateDesc_t_tuple1_OFF = 64;
	static final String TTXLA_ttXlaUpdateDesc_t_tuple1_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaUpdateDesc_t_tuple1_SIZE = 4;

	static final int TTXLA_ttXlaUpdateDesc_t_tuple2_OFF = 68;
	static final String TTXLA_ttXlaUpdateDesc_t_tuple2_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaUpdateDesc_t_tuple2_SIZE = 4;


	/*
	 * The table descriptor
	 */

	static final int TTXLA_ttXlaTblDesc_t_SIZE = 232;

	/**
	 * The table descriptor takes 232 bytes and opens with the same eight-byte node header as the
	 * update record.
	 */
	static final int TTXLA_ttXlaTblDesc_t_header_OFF = 0;
	static final String TTXLA_ttXlaTblDesc_t_header_TYPE = "ttXlaNodeHdr_t";
	static final int TTXLA_ttXlaTblDesc_t_header_SIZE = 8;

	/**
	 * tblName (8–39) and tblOwner (39–70) run back to back, so tblOwner starts at the odd offset
	 * 39. pad0 at 70–72 then moves sysTableID to 72, a multiple of 8.
	 */
	static final int TTXLA_ttXlaTblDesc_t_tblName_OFF = 8;
	static final String TTXLA_ttXlaTblDesc_t_tblName_TYPE = "char";
	static final int TTXLA_ttXlaTblDesc_t_tblName_SIZE = 31;

	static final int TTXLA_ttXlaTblDesc_t_tblOwner_OFF = 39;
	static final String TTXLA_ttXlaTblDesc_t_tblOwner_TYPE = "char";
	static final int TTXLA_ttXlaTblDesc_t_tblOwner_SIZE = 31;

	static final int TTXLA_ttXlaTblDesc_t_pad0_OFF = 70;
	static final String TTXLA_ttXlaTblDesc_t_pad0_TYPE = "char";
	static final int TTXLA_ttXlaTblDesc_t_pad0_SIZE = 2;

	static final int TTXLA_ttXlaTblDesc_t_sysTableID_OFF = 72;
	static final String TTXLA_ttXlaTblDesc_t_sysTableID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaTblDesc_t_sysTableID_SIZE = 8;

	static final int TTXLA_ttXlaTblDesc_t_userTableID_OFF = 80;
	static final String TTXLA_ttXlaTblDesc_t_userTableID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaTblDesc_t_userTableID_SIZE = 8;

	/**
	 * columns, width and nPrimCols are three unsigned four-byte values at 88, 92 and 96.
	 */
	static final int TTXLA_ttXlaTblDesc_t_columns_OFF = 88;
	static final String TTXLA_ttXlaTblDesc_t_columns_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaTblDesc_t_columns_SIZE = 4;

	static final int TTXLA_ttXlaTblDesc_t_width_OFF = 92;
	static final String TTXLA_ttXlaTblDesc_t_width_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaTblDesc_t_width_SIZE = 4;

	static final int TTXLA_ttXlaTblDesc_t_nPrimCols_OFF = 96;
	static final String TTXLA_ttXlaTblDesc_t_nPrimCols_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaTblDesc_t_nPrimCols_SIZE = 4;

	/**
	 * primColsSys (100–164) and primColsUser (164–228) each hold tt_ixColsMax (16) four-byte
	 * entries, so entry i of primColsSys is at 100 + 4 × i; e.g. entry 3 is at 112 and entry 15 at
	 * 160. The TYPE string names the element type, not the array. Bytes 228–232 have no named
	 * field.
	 */
	static final int TTXLA_ttXlaTblDesc_t_primColsSys_OFF = 100;
	static final String TTXLA_ttXlaTblDesc_t_primColsSys_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaTblDesc_t_primColsSys_SIZE = 64;

	static final int TTXLA_ttXlaTblDesc_t_primColsUser_OFF = 164;
	static final String TTXLA_ttXlaTblDesc_t_primColsUser_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaTblDesc_t_primColsUser_SIZE = 64;

	/**
	 * This struct wraps a whole table descriptor at offset 0, so every table-descriptor offset
	 * stays valid inside it, and it adds an eight-byte signed tblVer: 232 + 8 = 240.
	 */
	static final int TTXLA_ttXlaTblVerDesc_t_SIZE = 240;

	static final int TTXLA_ttXlaTblVerDesc_t_tblDesc_OFF = 0;
	static final String TTXLA_ttXlaTblVerDesc_t_tblDesc_TYPE = "ttXlaTblDesc_t";
	static final int TTXLA_ttXlaTblVerDesc_t_tblDesc_SIZE = 232;

	static final int TTXLA_ttXlaTblVerDesc_t_tblVer_OFF = 232;
	static final String TTXLA_ttXlaTblVerDesc_t_tblVer_TYPE = "sb_int8";
	static final int TTXLA_ttXlaTblVerDesc_t_tblVer_SIZE = 8;

	/*
	 * The column descriptor
	 */

	static final int TTXLA_ttXlaColDesc_t_SIZE = 72;

	/**
	 * The column descriptor takes 72 bytes: the header, colName at 8–39, one pad byte that moves
	 * sysColNum to 40, then four-byte fields up to precision.
	 */
	static final int TTXLA_ttXlaColDesc_t_header_OFF = 0;
	static final String TTXLA_ttXlaColDesc_t_header_TYPE = "ttXlaNodeHdr_t";
	static final int TTXLA_ttXlaColDesc_t_header_SIZE = 8;

	static final int TTXLA_ttXlaColDesc_t_colName_OFF = 8;
	static final String TTXLA_ttXlaColDesc_t_colName_TYPE = "char";
	static final int TTXLA_ttXlaColDesc_t_colName_SIZE = 31;

	static final int TTXLA_ttXlaColDesc_t_pad0_OFF = 39;
	static final String TTXLA_ttXlaColDesc_t_pad0_TYPE = "char";
	static final int TTXLA_ttXlaColDesc_t_pad0_SIZE = 1;

	static final int TTXLA_ttXlaColDesc_t_sysColNum_OFF = 40;
	static final String TTXLA_ttXlaColDesc_t_sysColNum_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_sysColNum_SIZE = 4;

	static final int TTXLA_ttXlaColDesc_t_userColNum_OFF = 44;
	static final String TTXLA_ttXlaColDesc_t_userColNum_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_userColNum_SIZE = 4;

	/**
	 * dataType is signed (sb_int4) while the fields around it are unsigned, so it is read as a
	 * plain int with no unsigned conversion.
	 */
	static final int TTXLA_ttXlaColDesc_t_dataType_OFF = 48;
	static final String TTXLA_ttXlaColDesc_t_dataType_TYPE = "sb_int4";
	static final int TTXLA_ttXlaColDesc_t_dataType_SIZE = 4;

	static final int TTXLA_ttXlaColDesc_t_size_OFF = 52;
	static final String TTXLA_ttXlaColDesc_t_size_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_size_SIZE = 4;

	static final int TTXLA_ttXlaColDesc_t_offset_OFF = 56;
	static final String TTXLA_ttXlaColDesc_t_offset_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_offset_SIZE = 4;

	static final int TTXLA_ttXlaColDesc_t_nullOffset_OFF = 60;
	static final String TTXLA_ttXlaColDesc_t_nullOffset_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_nullOffset_SIZE = 4;

	/**
	 * precision and scale are signed two-byte values at 64 and 66, so they read as Java shorts and
	 * may be negative.
	 */
	static final int TTXLA_ttXlaColDesc_t_precision_OFF = 64;
	static final String TTXLA_ttXlaColDesc_t_precision_TYPE = "sb_int2";
	static final int TTXLA_ttXlaColDesc_t_precision_SIZE = 2;

	static final int TTXLA_ttXlaColDesc_t_scale_OFF = 66;
	static final String TTXLA_ttXlaColDesc_t_scale_TYPE = "sb_int2";
	static final int TTXLA_ttXlaColDesc_t_scale_SIZE = 2;

	/**
	 * flags at 68–72 closes the struct; the TTXLA_TT_COL* bits are tested against this word with
	 * AND.
	 */
	static final int TTXLA_ttXlaColDesc_t_flags_OFF = 68;
	static final String TTXLA_ttXlaColDesc_t_flags_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaColDesc_t_flags_SIZE = 4;

	/*
	 * Status information description 
	 */

	static final int TTXLA_ttXlaStatus_t_SIZE = 80;

	/**
	 * The status record takes 80 bytes: the header, eight unsigned eight-byte counters at offsets
	 * 8 to 64, flags at 72–76, and four unnamed bytes at 76–80.
	 */
	static final int TTXLA_ttXlaStatus_t_header_OFF = 0;
	static final String TTXLA_ttXlaStatus_t_header_TYPE = "ttXlaNodeHdr_t";
	static final int TTXLA_ttXlaStatus_t_header_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_xlabuffree_OFF = 8;
	static final String TTXLA_ttXlaStatus_t_xlabuffree_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_xlabuffree_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_xlabufminfree_OFF = 16;
	static final String TTXLA_ttXlaStatus_t_xlabufminfree_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_xlabufminfree_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_xlabufalloc_OFF = 24;
	static final String TTXLA_ttXlaStatus_t_xlabufalloc_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_xlabufalloc_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_xlabuftran_OFF = 32;
	static final String TTXLA_ttXlaStatus_t_xlabuftran_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_xlabuftran_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_xlabufrec_OFF = 40;
	static final String TTXLA_ttXlaStatus_t_xlabufrec_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_xlabufrec_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_logbuffree_OFF = 48;
	static final String TTXLA_ttXlaStatus_t_logbuffree_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_logbuffree_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_logbufminfree_OFF = 56;
	static final String TTXLA_ttXlaStatus_t_logbufminfree_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_logbufminfree_SIZE = 8;

	static final int TTXLA_ttXlaStatus_t_logbufalloc_OFF = 64;
	static final String TTXLA_ttXlaStatus_t_logbufalloc_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaStatus_t_logbufalloc_SIZE = 8;

	/**
	 * STALLED is 1, bit 0 of this word; e.g. a flags value of 0x3 gives 0x3 & 1 = 1, so the flag
	 * is set.
	 */
	static final int TTXLA_ttXlaStatus_t_flags_OFF = 72;
	static final String TTXLA_ttXlaStatus_t_flags_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaStatus_t_flags_SIZE = 4;

	/*
	 * Tuple descriptions 
	 */

	static final int TTXLA_ttXlaDropTableTup_t_SIZE = 64;

	/**
	 * The tuple structs have no node header, so their fields start at 0. The drop-table tuple
	 * places two names at 0–31 and 31–62 and pads 62–64.
	 */
	static final int TTXLA_ttXlaDropTableTup_t_tblName_OFF = 0;
	static final String TTXLA_ttXlaDropTableTup_t_tblName_TYPE = "char";
	static final int TTXLA_ttXlaDropTableTup_t_tblName_SIZE = 31;

	static final int TTXLA_ttXlaDropTableTup_t_tblOwner_OFF = 31;
	static final String TTXLA_ttXlaDropTableTup_t_tblOwner_TYPE = "char";
	static final int TTXLA_ttXlaDropTableTup_t_tblOwner_SIZE = 31;

	static final int TTXLA_ttXlaDropTableTup_t_align_OFF = 62;
	static final String TTXLA_ttXlaDropTableTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaDropTableTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaTruncateTableTup_t_SIZE = 64;

	/**
	 * The truncate tuple uses the same offsets and sizes as the drop-table tuple, so code for one
	 * layout applies unchanged to the other.
	 */
	static final int TTXLA_ttXlaTruncateTableTup_t_tblName_OFF = 0;
	static final String TTXLA_ttXlaTruncateTableTup_t_tblName_TYPE = "char";
	static final int TTXLA_ttXlaTruncateTableTup_t_tblName_SIZE = 31;

	static final int TTXLA_ttXlaTruncateTableTup_t_tblOwner_OFF = 31;
	static final String TTXLA_ttXlaTruncateTableTup_t_tblOwner_TYPE = "char";
	static final int TTXLA_ttXlaTruncateTableTup_t_tblOwner_SIZE = 31;

	static final int TTXLA_ttXlaTruncateTableTup_t_align_OFF = 62;
	static final String TTXLA_ttXlaTruncateTableTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaTruncateTableTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaCreateIndexTup_t_SIZE = 236;

	/**
	 * The create-index tuple puts three names at 0, 31 and 62, ending at 93, then the one-byte
	 * flag at 93. Bytes 94–95 have no named field, so nixcols begins at 96.
	 */
	static final int TTXLA_ttXlaCreateIndexTup_t_tblName_OFF = 0;
	static final String TTXLA_ttXlaCreateIndexTup_t_tblName_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_tblName_SIZE = 31;

	static final int TTXLA_ttXlaCreateIndexTup_t_tblOwner_OFF = 31;
	static final String TTXLA_ttXlaCreateIndexTup_t_tblOwner_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_tblOwner_SIZE = 31;

	static final int TTXLA_ttXlaCreateIndexTup_t_ixName_OFF = 62;
	static final String TTXLA_ttXlaCreateIndexTup_t_ixName_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_ixName_SIZE = 31;

	static final int TTXLA_ttXlaCreateIndexTup_t_flag_OFF = 93;
	static final String TTXLA_ttXlaCreateIndexTup_t_flag_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_flag_SIZE = 1;

	static final int TTXLA_ttXlaCreateIndexTup_t_nixcols_OFF = 96;
	static final String TTXLA_ttXlaCreateIndexTup_t_nixcols_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaCreateIndexTup_t_nixcols_SIZE = 4;

	/**
	 * ixColsSys (100–164) and ixColsUser (164–228) each hold 16 four-byte entries; entry i of
	 * ixColsUser is at 164 + 4 × i.
	 */
	static final int TTXLA_ttXlaCreateIndexTup_t_ixColsSys_OFF = 100;
	static final String TTXLA_ttXlaCreateIndexTup_t_ixColsSys_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaCreateIndexTup_t_ixColsSys_SIZE = 64;

	static final int TTXLA_ttXlaCreateIndexTup_t_ixColsUser_OFF = 164;
	static final String TTXLA_ttXlaCreateIndexTup_t_ixColsUser_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaCreateIndexTup_t_ixColsUser_SIZE = 64;

	/**
	 * ixType and ixUnique are single bytes at 228 and 229. Bytes 230–231 are unnamed, so pages
	 * lands at 232 and ends at 236, the SIZE.
	 */
	static final int TTXLA_ttXlaCreateIndexTup_t_ixType_OFF = 228;
	static final String TTXLA_ttXlaCreateIndexTup_t_ixType_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_ixType_SIZE = 1;

	static final int TTXLA_ttXlaCreateIndexTup_t_ixUnique_OFF = 229;
	static final String TTXLA_ttXlaCreateIndexTup_t_ixUnique_TYPE = "char";
	static final int TTXLA_ttXlaCreateIndexTup_t_ixUnique_SIZE = 1;

	static final int TTXLA_ttXlaCreateIndexTup_t_pages_OFF = 232;
	static final String TTXLA_ttXlaCreateIndexTup_t_pages_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaCreateIndexTup_t_pages_SIZE = 4;

	static final int TTXLA_ttXlaDropIndexTup_t_SIZE = 96;

	/**
	 * The drop-index tuple puts the same three names at 0–93, then uniqConstIdx at 93 and two
	 * align bytes, ending at 96.
	 */
	static final int TTXLA_ttXlaDropIndexTup_t_tblName_OFF = 0;
	static final String TTXLA_ttXlaDropIndexTup_t_tblName_TYPE = "char";
	static final int TTXLA_ttXlaDropIndexTup_t_tblName_SIZE = 31;

	static final int TTXLA_ttXlaDropIndexTup_t_tblOwner_OFF = 31;
	static final String TTXLA_ttXlaDropIndexTup_t_tblOwner_TYPE = "char";
	static final int TTXLA_ttXlaDropIndexTup_t_tblOwner_SIZE = 31;

	static final int TTXLA_ttXlaDropIndexTup_t_ixName_OFF = 62;
	static final String TTXLA_ttXlaDropIndexTup_t_ixName_TYPE = "char";
	static final int TTXLA_ttXlaDropIndexTup_t_ixName_SIZE = 31;

	static final int TTXLA_ttXlaDropIndexTup_t_uniqConstIdx_OFF = 93;
	static final String TTXLA_ttXlaDropIndexTup_t_uniqConstIdx_TYPE = "char";
	static final int TTXLA_ttXlaDropIndexTup_t_uniqConstIdx_SIZE = 1;

	static final int TTXLA_ttXlaDropIndexTup_t_align_OFF = 94;
	static final String TTXLA_ttXlaDropIndexTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaDropIndexTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaCreateSynTup_t_SIZE = 128;

	/**
	 * The create-synonym tuple puts four 31-byte names at 0, 31, 62 and 93, ending at 124, then
	 * two flag bytes at 124 and 125 and align at 126–128.
	 */
	static final int TTXLA_ttXlaCreateSynTup_t_synName_OFF = 0;
	static final String TTXLA_ttXlaCreateSynTup_t_synName_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_synName_SIZE = 31;

	static final int TTXLA_ttXlaCreateSynTup_t_synOwner_OFF = 31;
	static final String TTXLA_ttXlaCreateSynTup_t_synOwner_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_synOwner_SIZE = 31;

	static final int TTXLA_ttXlaCreateSynTup_t_objName_OFF = 62;
	static final String TTXLA_ttXlaCreateSynTup_t_objName_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_objName_SIZE = 31;

	static final int TTXLA_ttXlaCreateSynTup_t_objOwner_OFF = 93;
	static final String TTXLA_ttXlaCreateSynTup_t_objOwner_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_objOwner_SIZE = 31;

	static final int TTXLA_ttXlaCreateSynTup_t_isPublic_OFF = 124;
	static final String TTXLA_ttXlaCreateSynTup_t_isPublic_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_isPublic_SIZE = 1;

	static final int TTXLA_ttXlaCreateSynTup_t_isReplace_OFF = 125;
	static final String TTXLA_ttXlaCreateSynTup_t_isReplace_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_isReplace_SIZE = 1;

	static final int TTXLA_ttXlaCreateSynTup_t_align_OFF = 126;
	static final String TTXLA_ttXlaCreateSynTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaCreateSynTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaDropSynTup_t_SIZE = 64;

	/**
	 * In the drop-synonym tuple, isPublic takes byte 62, so align is a single byte at 63, not two
	 * bytes as in the other drop tuples; the total is still 64.
	 */
	static final int TTXLA_ttXlaDropSynTup_t_synName_OFF = 0;
	static final String TTXLA_ttXlaDropSynTup_t_synName_TYPE = "char";
	static final int TTXLA_ttXlaDropSynTup_t_synName_SIZE = 31;

	static final int TTXLA_ttXlaDropSynTup_t_synOwner_OFF = 31;
	static final String TTXLA_ttXlaDropSynTup_t_synOwner_TYPE = "char";
	static final int TTXLA_ttXlaDropSynTup_t_synOwner_SIZE = 31;

	static final int TTXLA_ttXlaDropSynTup_t_isPublic_OFF = 62;
	static final String TTXLA_ttXlaDropSynTup_t_isPublic_TYPE = "char";
	static final int TTXLA_ttXlaDropSynTup_t_isPublic_SIZE = 1;

	static final int TTXLA_ttXlaDropSynTup_t_align_OFF = 63;
	static final String TTXLA_ttXlaDropSynTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaDropSynTup_t_align_SIZE = 1;

	static final int TTXLA_ttXlaCreateSeqTup_t_SIZE = 88;

	/**
	 * The create-sequence tuple puts two names at 0–62 and cycle at 62. Byte 63 is unnamed, so
	 * minval, maxval and incr start at 64, 72 and 80, ending at 88.
	 */
	static final int TTXLA_ttXlaCreateSeqTup_t_sqName_OFF = 0;
	static final String TTXLA_ttXlaCreateSeqTup_t_sqName_TYPE = "char";
	static final int TTXLA_ttXlaCreateSeqTup_t_sqName_SIZE = 31;

	static final int TTXLA_ttXlaCreateSeqTup_t_sqOwner_OFF = 31;
	static final String TTXLA_ttXlaCreateSeqTup_t_sqOwner_TYPE = "char";
	static final int TTXLA_ttXlaCreateSeqTup_t_sqOwner_SIZE = 31;

	static final int TTXLA_ttXlaCreateSeqTup_t_cycle_OFF = 62;
	static final String TTXLA_ttXlaCreateSeqTup_t_cycle_TYPE = "char";
	static final int TTXLA_ttXlaCreateSeqTup_t_cycle_SIZE = 1;

	/**
	 * minval, maxval and incr are signed eight-byte values (sb_int8), so they read directly as
	 * Java longs.
	 */
	static final int TTXLA_ttXlaCreateSeqTup_t_minval_OFF = 64;
	static final String TTXLA_ttXlaCreateSeqTup_t_minval_TYPE = "sb_int8";
	static final int TTXLA_ttXlaCreateSeqTup_t_minval_SIZE = 8;

	static final int TTXLA_ttXlaCreateSeqTup_t_maxval_OFF = 72;
	static final String TTXLA_ttXlaCreateSeqTup_t_maxval_TYPE = "sb_int8";
	static final int TTXLA_ttXlaCreateSeqTup_t_maxval_SIZE = 8;

	static final int TTXLA_ttXlaCreateSeqTup_t_incr_OFF = 80;
	static final String TTXLA_ttXlaCreateSeqTup_t_incr_TYPE = "sb_int8";
	static final int TTXLA_ttXlaCreateSeqTup_t_incr_SIZE = 8;

	static final int TTXLA_ttXlaDropSeqTup_t_SIZE = 64;

	/**
	 * The drop-sequence tuple repeats the drop-table layout: two names and two align bytes in 64.
	 */
	static final int TTXLA_ttXlaDropSeqTup_t_sqName_OFF = 0;
	static final String TTXLA_ttXlaDropSeqTup_t_sqName_TYPE = "char";
	static final int TTXLA_ttXlaDropSeqTup_t_sqName_SIZE = 31;

	static final int TTXLA_ttXlaDropSeqTup_t_sqOwner_OFF = 31;
	static final String TTXLA_ttXlaDropSeqTup_t_sqOwner_TYPE = "char";
	static final int TTXLA_ttXlaDropSeqTup_t_sqOwner_SIZE = 31;

	static final int TTXLA_ttXlaDropSeqTup_t_align_OFF = 62;
	static final String TTXLA_ttXlaDropSeqTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaDropSeqTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaViewDesc_t_SIZE = 72;

	/**
	 * Unlike the table and column descriptors, the view descriptor has no node header. The names
	 * fill 0–62, bytes 62–64 are unnamed, and sysTableID lies at 64–72.
	 */
	static final int TTXLA_ttXlaViewDesc_t_vwName_OFF = 0;
	static final String TTXLA_ttXlaViewDesc_t_vwName_TYPE = "char";
	static final int TTXLA_ttXlaViewDesc_t_vwName_SIZE = 31;

	static final int TTXLA_ttXlaViewDesc_t_vwOwner_OFF = 31;
	static final String TTXLA_ttXlaViewDesc_t_vwOwner_TYPE = "char";
	static final int TTXLA_ttXlaViewDesc_t_vwOwner_SIZE = 31;

	static final int TTXLA_ttXlaViewDesc_t_sysTableID_OFF = 64;
	static final String TTXLA_ttXlaViewDesc_t_sysTableID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaViewDesc_t_sysTableID_SIZE = 8;

	static final int TTXLA_ttXlaDropViewTup_t_SIZE = 64;

	/**
	 * The drop-view tuple repeats the drop-table layout offset for offset.
	 */
	static final int TTXLA_ttXlaDropViewTup_t_vwName_OFF = 0;
	static final String TTXLA_ttXlaDropViewTup_t_vwName_TYPE = "char";
	static final int TTXLA_ttXlaDropViewTup_t_vwName_SIZE = 31;

	static final int TTXLA_ttXlaDropViewTup_t_vwOwner_OFF = 31;
	static final String TTXLA_ttXlaDropViewTup_t_vwOwner_TYPE = "char";
	static final int TTXLA_ttXlaDropViewTup_t_vwOwner_SIZE = 31;

	static final int TTXLA_ttXlaDropViewTup_t_align_OFF = 62;
	static final String TTXLA_ttXlaDropViewTup_t_align_TYPE = "char";
	static final int TTXLA_ttXlaDropViewTup_t_align_SIZE = 2;

	static final int TTXLA_ttXlaAddColumnTup_t_SIZE = 4;

	/**
	 * The add-column and drop-column tuples are each a single four-byte count at offset 0.
	 */
	static final int TTXLA_ttXlaAddColumnTup_t_ncols_OFF = 0;
	static final String TTXLA_ttXlaAddColumnTup_t_ncols_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaAddColumnTup_t_ncols_SIZE = 4;

	static final int TTXLA_ttXlaDropColumnTup_t_SIZE = 4;

	static final int TTXLA_ttXlaDropColumnTup_t_ncols_OFF = 0;
	static final String TTXLA_ttXlaDropColumnTup_t_ncols_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaDropColumnTup_t_ncols_SIZE = 4;

	static final int TTXLA_ttXlaSetTableTup_t_SIZE = 8;

	/**
	 * The set-table tuple is one unsigned eight-byte id, so reading it into a Java long has the
	 * same sign concern as the LSN fields.
	 */
	static final int TTXLA_ttXlaSetTableTup_t_newID_OFF = 0;
	static final String TTXLA_ttXlaSetTableTup_t_newID_TYPE = "sb_uint8";
	static final int TTXLA_ttXlaSetTableTup_t_newID_SIZE = 8;

	static final int TTXLA_ttXlaSetColumnTup_t_SIZE = 12;

	/**
	 * The set-column tuple holds three unsigned four-byte ids at 0, 4 and 8, and its SIZE of 12
	 * leaves no trailing pad.
	 */
	static final int TTXLA_ttXlaSetColumnTup_t_oldUserColID_OFF = 0;
	static final String TTXLA_ttXlaSetColumnTup_t_oldUserColID_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaSetColumnTup_t_oldUserColID_SIZE = 4;

	static final int TTXLA_ttXlaSetColumnTup_t_newUserColID_OFF = 4;
	static final String TTXLA_ttXlaSetColumnTup_t_newUserColID_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaSetColumnTup_t_newUserColID_SIZE = 4;

	static final int TTXLA_ttXlaSetColumnTup_t_sysColID_OFF = 8;
	static final String TTXLA_ttXlaSetColumnTup_t_sysColID_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaSetColumnTup_t_sysColID_SIZE = 4;

	static final int TTXLA_ttXlaSetStatusTup_t_SIZE = 8;

	/**
	 * The set-status tuple holds an old and a new status, four unsigned bytes each, at 0 and 4.
	 */
	static final int TTXLA_ttXlaSetStatusTup_t_oldStatus_OFF = 0;
	static final String TTXLA_ttXlaSetStatusTup_t_oldStatus_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaSetStatusTup_t_oldStatus_SIZE = 4;

	static final int TTXLA_ttXlaSetStatusTup_t_newStatus_OFF = 4;
	static final String TTXLA_ttXlaSetStatusTup_t_newStatus_TYPE = "sb_uint4";
	static final int TTXLA_ttXlaSetStatusTup_t_newStatus_SIZE = 4;

	/*
	 * External data type sizes
	 */

	static final int TT_TYPE_SQLBIGINT_SIZE = 8;
	/**
	 * These are byte widths of the ODBC types named; handles, pointers, SQLLEN, SQLULEN and the
	 * row counts are 8, the widths of a 64-bit layout. SQLWCHAR is 2, so a wide string of n
	 * characters takes 2n bytes, while SQLCHAR text takes n.
	 */
	static final int TT_TYPE_SQLCHAR_SIZE = 1;
	static final int TT_TYPE_SQLDOUBLE_SIZE = 8;
	static final int TT_TYPE_SQLFLOAT_SIZE = 8;
	static final int TT_TYPE_SQLHDBC_SIZE = 8;
	static final int TT_TYPE_SQLHENV_SIZE = 8;
	static final int TT_TYPE_SQLHSTMT_SIZE = 8;
	static final int TT_TYPE_SQLHWND_SIZE = 8;
	static final int TT_TYPE_SQLINTEGER_SIZE = 4;
	static final int TT_TYPE_SQLLEN_SIZE = 8;
	static final int TT_TYPE_SQLPOINTER_SIZE = 8;
	static final int TT_TYPE_SQLREAL_SIZE = 4;
	/**
	 * SQLRETURN is only two bytes, narrower than SQLINTEGER, so a buffer laid out with these sizes
	 * must give it 2 bytes, not 4.
	 */
	static final int TT_TYPE_SQLRETURN_SIZE = 2;
	static final int TT_TYPE_SQLROWCOUNT_SIZE = 8;
	static final int TT_TYPE_SQLROWOFFSET_SIZE = 8;
	static final int TT_TYPE_SQLROWSETSIZE_SIZE = 8;
	static final int TT_TYPE_SQLSCHAR_SIZE = 1;
	static final int TT_TYPE_SQLSETPOSIROW_SIZE = 8;
	static final int TT_TYPE_SQLSMALLINT_SIZE = 2;
	static final int TT_TYPE_SQLUBIGINT_SIZE = 8;
	static final int TT_TYPE_SQLUINTEGER_SIZE = 4;
	static final int TT_TYPE_SQLULEN_SIZE = 8;
	static final int TT_TYPE_SQLUSMALLINT_SIZE = 2;
	static final int TT_TYPE_SQLWCHAR_SIZE = 2;

}
