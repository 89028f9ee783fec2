package com.zensavik.dataserver.jmsxla;

import java.util.Calendar;
import java.util.TimeZone;

import javax.jms.JMSException;

/**
 * Conversions for engine date and time values. Dates count days from the year MIN_YEAR_VAL, times
 * count seconds since midnight, and timestamps count microseconds.
 */
public class DateTime {
  public static final int TIME_STR_LEN = 8;
  public static final int MIN_TIME_VAL = 0;
  public static final int MAX_TIME_VAL = 86399;
  public static final int MAX_HOUR_VAL = 23;
  public static final int MIN_HOUR_VAL = 0;
  public static final int MAX_MIN_VAL = 59;
  public static final int MIN_MIN_VAL = 0;
  public static final int MAX_SEC_VAL = 59;
  public static final int MIN_SEC_VAL = 0;

  public static final int DATE_STR_LEN = 10;
  public static final int MIN_YEAR_VAL = 1753;
  public static final int MAX_YEAR_VAL = 9999;
  public static final int MIN_MONTH_VAL = 1;
  public static final int MAX_MONTH_VAL = 12;
  public static final int MAX_DAY_VAL = 31;
  public static final int MIN_DAY_VAL = 1;
  public static final char DATE_SEPARATOR = '-';
  public static final int MIN_DATE_VAL = 0;
  public static final int MAX_DATE_VAL = 3012153;

  public static final int MAX_TIMESTAMP_STR_LEN = 26; // DATE_STR_LEN + 1 (for
  // space) + 8 (for time) +
  // 1 (for period) + 6 (for
  // fraction)
  public static final int MIN_TIMESTAMP_STR_LEN = 19; // DATE_STR_LEN + 1 (for
  // space) + 8 (for time)
  public static final int MAX_FRAC_DIGITS = 6;
  public static final int MAX_FRAC_VAL = 999999;
  public static final int MIN_FRAC_VAL = 0;

  public static final int MIN_TIMESTAMP_VAL = 0;
  /**
   * The product is about 2.6e17, well inside the long range.
   */
  public static final long MAX_TIMESTAMP_VAL = (MAX_DATE_VAL * 86400000000L) + (MAX_TIME_VAL * 1000000L)
      + MAX_FRAC_VAL;

  public static final long NUM_MICROSECS_IN_HOUR = 3600000000L;
  public static final long NUM_MICROSECS_IN_DAY = 86400000000L;
  // NUM_MICROSECS_IN_YEAR ignores leap years
  public static final long NUM_MICROSECS_IN_YEAR = 31536000000000L;
  public static final long NUM_MICROSECS_IN_MINUTE = 60000000;
  public static final long NUM_MICROSECS_IN_SECOND = 1000000;

  // Number of days passed at the start of each month in a non-leap year
  static short[] CompleteMonthsToNumDaysPassed = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

  // Offset between ZensaVik time and Java time, in milliseconds
  public static final long TT_JAVA_TIME_DIFFERENCE = 6847804800000L;

  // Offset between ZensaVik days and Java days
  public static final long TT_JAVA_DAY_DIFFERENCE = 79257;

  static final Calendar THE_DEFAULT_CALENDAR = Calendar.getInstance();
  static final TimeZone THE_DEFAULT_TIMEZONE = THE_DEFAULT_CALENDAR.getTimeZone();
  /**
   * Indexed by the number of digits in the fraction, to left-pad it to six digits. A fraction of
   * 5000 has 4 digits, so "00" is added, giving ".005000".
   */
  static String[] zeroStrArray = { "000000", "00000", "0000", "000", "00", "0", "" };

  // //////////////////////////////////////////////////////////////////////////////////////////
  //
  // Helper functions
  //
  // //////////////////////////////////////////////////////////////////////////////////////////
  static boolean leapYear(int year) {
    // Gregorian rule: 1900 is not a leap year, 2000 is.
    return (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0)));
  }

  static boolean timeValid(long time) {
    return ((time >= MIN_TIME_VAL) && (time <= MAX_TIME_VAL));
  }

  static boolean dateValid(int date) {
    return ((date >= MIN_DATE_VAL) && (date <= MAX_DATE_VAL));
  }

  static boolean timestampValid(long timestamp) {
    return ((timestamp >= MIN_TIMESTAMP_VAL) && (timestamp <= MAX_TIMESTAMP_VAL));
  }

  /**
   * Each part is padded to two digits. Values of 100 or more are not truncated.
   */
  static void appendTimeToStringBuffer(StringBuffer buf, short hour, short min, short sec) {
    if (hour < 10) {
      buf.append('0');
    }

    buf.append(hour);
    buf.append(':');

    if (min < 10) {
      buf.append('0');
    }

    buf.append(min);
    buf.append(':');

    if (sec < 10) {
      buf.append('0');
    }

    buf.append(sec);
  }

  // //////////////////////////////////////////////////////////////////////////////////////////
  //
  // Public API
  //
  // //////////////////////////////////////////////////////////////////////////////////////////

  public static String convertDateToString(int date) throws Exception {
    // Date 0 gives year index 0 with no leap corrections, so cur_day is 0 and the result is
    // "1753-01-01".
    int year, where, cur_day, leap_years, leap100_years, leap400_years, distance, month = 0, day = 0;

    if (!dateValid(date)) {
      throw new Exception("Invalid date value: " + date);
    }

    // First approximation
    year = date / 365; // Start point to look for actual year
    where = date % 365; // Where to search within a year for the day
    leap_years = year / 4;
    // 1753+47 is 1800 and 1753+247 is 2000, so those century years are corrected only for the
    // years after them.
    leap100_years = ((year / 100) + ((year % 100) > 47 ? 1 : 0));
    leap400_years = ((year / 400) + ((year % 400) > 247 ? 1 : 0));
    cur_day = where - leap_years - leap400_years + leap100_years;

    // Now adjust year either up or down until in the right ballpark
    while ((cur_day < 0) || (cur_day > 365)) {
      if (cur_day < 0) {
        where += 365;
        year--;
      }

      if (cur_day > 365) {
        where -= cur_day;
        year++;
      }

      leap_years = year / 4;
      leap100_years = ((year / 100) + ((year % 100) > 47 ? 1 : 0));
      leap400_years = ((year / 400) + ((year % 400) > 247 ? 1 : 0));
      cur_day = where - leap_years - leap400_years + leap100_years;
    }

    year += DateTime.MIN_YEAR_VAL;

    distance = cur_day + 1;

    boolean thisYearIsLeapYear = leapYear(year);

    for (int i = 1; i < 13 + 1; i++) {
      // In a leap year, every month from February on ends one day later. February then takes day =
      // distance - 31.
      if (thisYearIsLeapYear && i >= 2) {
        if (distance <= CompleteMonthsToNumDaysPassed[i] + 1) {
          month = i;
          day = distance - (CompleteMonthsToNumDaysPassed[i - 1] + 1);

          if (month == 2) {
            day++;
          }

          break; // Found our month
        }
      } else if (distance <= CompleteMonthsToNumDaysPassed[i]) {
        month = i;
        day = distance - CompleteMonthsToNumDaysPassed[i - 1];
        break; // Found our month
      }
    }

    StringBuffer sb = new StringBuffer();

    sb.append(year);
    sb.append(DateTime.DATE_SEPARATOR);

    if (month < 10) {
      sb.append('0');
    }

    sb.append(month);
    sb.append(DateTime.DATE_SEPARATOR);

    if (day < 10) {
      sb.append('0');
    }

    sb.append(day);

    return sb.toString();
  }

  public static long convertDateToLong(int date) {
    // Not validated. A date equal to TT_JAVA_DAY_DIFFERENCE gives 0.
    return ((date - TT_JAVA_DAY_DIFFERENCE) * NUM_MICROSECS_IN_DAY);
  }

  /**
   * Valid input is 0..86399. For example, 3725 gives "01:02:05".
   */
  public static String convertTimeToString(long time) throws Exception {
    if (!timeValid(time)) {
      throw new Exception("Invalid time value: " + time);
    }

    short hour = (short) (time / 3600L);
    time = time % 3600L;
    short min = (short) (time / 60L);
    short sec = (short) (time % 60L);

    StringBuffer sb = new StringBuffer();

    appendTimeToStringBuffer(sb, hour, min, sec);

    return sb.toString();
  }

  // Routine assumes that timestamp is between MIN_TIMESTAMP_VAL and
  // MAX_TIMESTAMP_VAL
  // *** It is the responsibility of calling routine to perform the check ***
  public static String convertTimestampToString(long timestamp) throws Exception {
    // The fraction part is always printed. A fraction of 0 gives ".000000", and 5000 gives
    // ".005000".
    long time;

    // Stores number of days (in *ENGINE* dates)
    String datePart = DateTime.convertDateToString((int) (timestamp / NUM_MICROSECS_IN_DAY));
    time = timestamp % NUM_MICROSECS_IN_DAY;

    short hour = (short) (time / NUM_MICROSECS_IN_HOUR);
    time = time % NUM_MICROSECS_IN_HOUR;
    short min = (short) (time / NUM_MICROSECS_IN_MINUTE);
    time = time % NUM_MICROSECS_IN_MINUTE;
    short sec = (short) (time / NUM_MICROSECS_IN_SECOND);
    int frac = (int) (time % NUM_MICROSECS_IN_SECOND);

    String fracPart;

    if (frac > 0) {
      fracPart = Integer.toString(frac); // No leading 0s. Must be 1-6
      // numbers
    } else {
      fracPart = "";
    }

    StringBuffer sb = new StringBuffer();

    sb.append(datePart);
    sb.append(' ');
    appendTimeToStringBuffer(sb, hour, min, sec);

    sb.append('.');
    sb.append(zeroStrArray[fracPart.length()]);
    sb.append(fracPart);

    return sb.toString();
  }

  public static long convertTimestampToLong(long timestamp) throws JMSException {
    // The argument is an engine timestamp, in microseconds (see MapMessageImpl.getLong): the
    // sub-millisecond remainder is set aside and added back after the milliseconds are shifted.
    short frac = (short) (timestamp % 1000L);
    long millis = (timestamp / 1000L) - TT_JAVA_TIME_DIFFERENCE;

    // Adjust java time based on time zone
    millis -= THE_DEFAULT_TIMEZONE.getOffset(millis);
    return (millis * 1000L) + frac;
  }
} // DateTime
