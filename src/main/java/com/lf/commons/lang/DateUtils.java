/*
 * Parses dates described by pattern and locale properties, counts whole calendar days between two
 * dates and cuts a date back to local midnight. getDate, calculateDays and normalizeDateMidnight
 * catch failures and return null or -1 instead of throwing.
 */
package com.lf.commons.lang;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

/**
 * This class is thread-safe
 */

public class DateUtils
 {
  public static Date getDescriptorDate(Properties props)
   {
    // If any of these properties is missing, the parse fails and the result is null.
    String date    = props.getProperty("DATE");
    String pattern = props.getProperty("DATE_PATTERN");
    String locale  = props.getProperty("DATE_LOCALE");

    return getDate(date, pattern, locale);
   }

  public static Date getDate(String date, String pattern, String locale)
   {
    try
     {
      SimpleDateFormat formatter = new SimpleDateFormat(pattern, new Locale(locale));

      // This parse form returns null instead of throwing when the text does not match.
      return formatter.parse(date, new ParsePosition(0));
     }
    catch (Exception exc)
     {
      return null;
     }
   }

  public static int calculateDays(Date first, Date second)
   {
    try
     {
      GregorianCalendar cal1 = new GregorianCalendar();

      cal1.clear();
      // Formatting to yyyyMMdd and parsing back drops the time of day, so only calendar days are
      // compared.
      cal1.setTime(new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(first)));

      GregorianCalendar cal2 = new GregorianCalendar();

      cal2.clear();
      cal2.setTime(new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(second)));

      long time1 = cal1.getTimeInMillis();
      long time2 = cal2.getTimeInMillis();

      // Rounding absorbs days of 23 or 25 hours at daylight saving changes; two dates one day
      // apart across such a change still give 1. Argument order does not matter.
      return Math.abs((int) Math.round((time1 - time2) / 86400000D));
     }
    catch (Exception exc)
     {
      return -1;
     }
   }

  /**
   * Returns a new date instance normalizing the provided parameter as midnight date regarding the current timezone.
   */

  public static Date normalizeDateMidnight(Date date)
   {
    try
     {
      return new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(date));
     }
    catch (Exception exc)
     {
      return null;
     }
   }
 }
