/*
 * Turns stored timestamp strings in "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" form into locale-styled
 * dates and times, relative "ago" text, expiry checks and epoch milliseconds. Every formatter
 * builds a fresh SimpleDateFormat per call in the default locale. Parse failures are swallowed:
 * the string methods return "" and getEventTime returns null. getTimeElapsed relies on
 * convertCalendar to move the current instant onto Pacific wall-clock time, so it can be compared
 * with a stored string that was parsed with the default time zone.
 */
package com.zalralor.helpers;

import android.content.pm.PackageInfo;

import com.actionbarsherlock.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    
    /**
     * Only getEventTime logs with this tag; the other methods pass an empty tag.
     */
    public static final String TAG = DateUtil.class.getName();

    public static String getDateTimeFormatted(String date) {
        
        return getDateTimeFormatted(date, DateFormat.MEDIUM, DateFormat.MEDIUM);
    }
    
    public static String getDateTimeFormatted(String date, int dateType, int timeType) {
        // Parsing and formatting both use the default time zone, so the same wall-clock time comes
        // back in a new style rather than being shifted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String s = "";
        try {
            Date d = sdf.parse(date);
            DateFormat formatter = DateFormat.getDateTimeInstance(dateType, timeType, Locale.getDefault());

            s = formatter.format(d);
            
        } catch (ParseException pe) {
            // A malformed string is logged and the method returns "".
            Logger.logd("", pe.getMessage());
        }
        
        return s;
    }
    
    public static String getDateTimeFormatted(String date, int style) {
        // Only the leading date is read; DateFormat.parse(String) stops there, so text after the
        // date, such as a time, is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String s = "";
        try {
        Date d = sdf.parse(date);
            
            DateFormat formatter = DateFormat.getDateInstance(style, Locale.getDefault());
            
            s = formatter.format(d);
            
        } catch (ParseException pe) {
            Logger.logd("", pe.getMessage());
        }
        
        return s;
    }
    
    public static String getTimeFormatted(String date, int style) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String s = "";
        try {
        Date d = sdf.parse(date);
        
            // Only the time of day is kept, even though the input must also carry a date.
            DateFormat formatter = DateFormat.getTimeInstance(style, Locale.getDefault());
            
            s = formatter.format(d);
            
        } catch (ParseException pe) {
            Logger.logd("", pe.getMessage());
        }
        
        return s;
    }
    
   public static Calendar convertCalendar(final Calendar calendar, final TimeZone timeZone) 
   {
      // The returned millis equal the source instant plus the target zone offset minus the default
      // zone offset. With a default of UTC+2 and a target of UTC-8, that is t - 10h, so reading
      // the millis in the default zone shows the target's wall time.
      Calendar ret = new GregorianCalendar(timeZone);
    
      ret.setTimeInMillis(calendar.getTimeInMillis() + 
                          timeZone.getOffset(calendar.getTimeInMillis()) -
                          TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
      //this is need to "trigger" the Calender to calculate the time.
      ret.getTime();

      return ret;
   }
    
    public static String getApplicationLastUpdated() {
        
        String s = "";
        try {
            // This reads the install or update time of this app's own package; any failure yields
            // "".
            PackageInfo pkgInfo = AppContext.get().getPackageManager()
                    .getPackageInfo( AppContext.get().getPackageName(), 0);
            Date d = new Date(pkgInfo.lastUpdateTime);
            
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            
            s = formatter.format(d);
            
        } catch (Exception e) {}
        
        return s;
    }
    
    public static String getTimeElapsed(String date) {
        
        if (Utils.isEmpty(date)) {
            return "";
        }
        String s = "";
        try {
            SimpleDateFormat sdf = 
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date dbDate = sdf.parse(date);
            Calendar dbCal = Calendar.getInstance();
            dbCal.setTime(dbDate);
            //Get date now set as California times as database time
            Calendar nowLocalCal = Calendar.getInstance();
            nowLocalCal.setTime(new Date());
            Calendar nowPacificCal =
                convertCalendar(nowLocalCal, TimeZone.getTimeZone("America/Los_Angeles"));
                
            // For example, 90061 seconds splits into sec 1, min 1, hrs 1, days 1 through the
            // cascading divisions below.
            long diffInSeconds = (nowPacificCal.getTimeInMillis() - dbCal.getTimeInMillis()) / 1000;
            long sec = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
            long min = (diffInSeconds = (diffInSeconds / 60)) >= 60 
                            ? diffInSeconds % 60 
                            : diffInSeconds;
            long hrs = (diffInSeconds = (diffInSeconds / 60)) >= 24 
                            ? diffInSeconds % 24 
                            : diffInSeconds;
            // Months are counted as fixed 30-day blocks and years as 12 such months, so these are
            // approximations.
            long days = (diffInSeconds = (diffInSeconds / 24)) >= 30 
                            ? diffInSeconds % 30 
                            : diffInSeconds;
            long months = (diffInSeconds = (diffInSeconds / 30)) >= 12 
                            ? diffInSeconds % 12 
                            : diffInSeconds;
            long years = (diffInSeconds / 12);

            // When days is non-zero, 12 or more leftover hours round it up, so 1 day 13 h reads as
            // 2 days. hrs is left as is, but the days branch wins below.
            if (days != 0 && hrs >= 12) {
                days++;
            }
       
            // Anything past 7 days after rounding, or with any month or year, shows the stored
            // date instead of relative text.
            if (years > 0
                    || months > 0
                    || days > 7) {
                
                DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                s = formatter.format(dbDate);
                
            } else {
                
                StringBuffer sb = new StringBuffer();
                
                if (days > 0) {
                    if (days == 1) {
                        sb.append(String.format(AppContext.get().getString(R.string.n_day_ago), days));
                    } else {
                        sb.append(String.format(AppContext.get().getString(R.string.n_days_ago), days));
                    }
                }
                else if (hrs > 0) {
                    if (hrs == 1) {
                       sb.append(String.format(AppContext.get().getString(R.string.n_hour_ago),hrs));
                    } else {
                       sb.append(String.format(AppContext.get().getString(R.string.n_hours_ago),hrs));
                    }
                } else if (min > 0) {
                    if (min == 1) {
                        sb.append(String.format(AppContext.get().getString(R.string.n_minute_ago), min));
                    } else {
                        sb.append(String.format(AppContext.get().getString(R.string.n_minutes_ago), min));
                    }
                } else if (sec <= 1) {
                    sb.append(String.format(AppContext.get().getString(R.string.n_second_ago), 1));
                } else {
                    sb.append(String.format(AppContext.get().getString(R.string.n_seconds_ago), sec));
                }
                
                return sb.toString();
            }
            
        } catch (ParseException pe) {}
      
        // Only a parse failure or the absolute-date branch reaches here.
        return s;
    }
    
    public static boolean hasExpired(Long expTimestamp) {
        
        boolean result = false;
        // Null or 0 means no expiry, so the result is false. Because after() is strict, an expiry
        // equal to now is not expired.
        if (expTimestamp != null && expTimestamp != 0) {
            Date now = new Date();
            Date expDate = new Date(expTimestamp);
            result = now.after(expDate);
        }
        return result;
    }
    
    public static Long getEventTime(String startDate) {
        Long startTime = null;
        try {
            // Empty strings and strings containing the zero date placeholder are skipped and give
            // null.
            if (!Utils.isEmpty(startDate) && startDate.indexOf("0000-00-00") <= -1)  { 
                SimpleDateFormat sdf = 
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The string is a Pacific wall time.
                sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
                startTime = sdf.parse(startDate).getTime();
            }
        } catch (ParseException pe) {
            // A parse failure is logged and null is returned.
            Logger.loge(TAG, pe.getMessage());
        }
        
        return startTime;
    }

}
