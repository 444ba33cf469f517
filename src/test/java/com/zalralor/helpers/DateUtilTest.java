/*
 * Tests DateUtil under Robolectric with the default time zone pinned. They cover formatting of
 * "yyyy-MM-dd HH:mm:ss" strings, zone conversion, relative "ago" wording, expiry checks,
 * event-time parsing and the app's last-update date. setUp pins the zone and sets AppContext;
 * tearDown restores the zone captured when the test instance was built, so one test's changes
 * don't reach the next.
 */
package com.zalralor.helpers;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
    /**
     * Captured at construction, before setUp changes it, so that tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        AppContext.set(RuntimeEnvironment.getApplication());
        // The expected strings below assume the Pacific zone; two tests switch to UTC themselves,
        // and tearDown undoes either change.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds a timestamp that many milliseconds before now, in the pattern DateUtil parses; a
     * negative amount gives a future time.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void formatsDateAndTimeInEachStyle() {
        assertEquals("Mar 5, 2026, 2:07:09 PM", DateUtil.getDateTimeFormatted("2026-03-05 14:07:09"));
        assertEquals("3/5/26", DateUtil.getDateTimeFormatted("2026-03-05 14:07:09", DateFormat.SHORT));
        assertEquals("2:07 PM", DateUtil.getTimeFormatted("2026-03-05 14:07:09", DateFormat.SHORT));
        // Input in another pattern gives an empty string rather than an exception.
        assertEquals("", DateUtil.getDateTimeFormatted("05/03/2026"));
        assertEquals("", DateUtil.getTimeFormatted("2026-03-05", DateFormat.SHORT));
    }

    @Test
    public void convertCalendarShiftsByTheZoneGap() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar utc = Calendar.getInstance();
        utc.setTimeInMillis(1767225600000L); // 2026-01-01 00:00 UTC
        Calendar la = DateUtil.convertCalendar(utc, TimeZone.getTimeZone("America/Los_Angeles"));
        // The expected millis move by 8 hours, the gap between UTC and the target zone at that
        // instant, rather than staying the same instant.
        assertEquals(1767225600000L - 8 * 3600000L, la.getTimeInMillis());
    }

    @Test
    public void timeElapsedNamesTheLargestUnit() {
        // The extra 5 seconds keeps each case past its boundary while the clock moves between
        // building the string and the call; a count of 1 uses the singular unit.
        assertEquals("5 minutes ago", DateUtil.getTimeElapsed(ago(5 * 60000L + 5000)));
        assertEquals("1 minute ago", DateUtil.getTimeElapsed(ago(61000L)));
        assertEquals("1 hour ago", DateUtil.getTimeElapsed(ago(3600000L + 5000)));
        assertEquals("1 day ago", DateUtil.getTimeElapsed(ago(86400000L + 5000)));
        // 3 days 13 hours gives 4 days, while 1 day plus 5 seconds gives 1 day, so the count
        // rounds to the nearest unit.
        assertEquals("4 days ago", DateUtil.getTimeElapsed(ago(3 * 86400000L + 13 * 3600000L)));
        // A time a minute in the future reads as 1 second ago, so a negative gap is clamped.
        assertEquals("1 second ago", DateUtil.getTimeElapsed(ago(-60000L)));
    }

    @Test
    public void timeElapsedPastAWeekIsAMediumDateAndBadInputIsEmpty() {
        String old = ago(10 * 86400000L);
        // Ten days back is past a week, so the result must equal the medium date-time format of
        // the same string.
        assertEquals(DateUtil.getDateTimeFormatted(old, DateFormat.MEDIUM), DateUtil.getTimeElapsed(old));
        assertEquals("", DateUtil.getTimeElapsed(""));
        // Empty and unparseable input both give an empty string.
        assertEquals("", DateUtil.getTimeElapsed("yesterday"));
    }

    @Test
    public void hasExpiredOnlyForAPastTimestamp() {
        assertTrue(DateUtil.hasExpired(System.currentTimeMillis() - 1000));
        assertFalse(DateUtil.hasExpired(System.currentTimeMillis() + 60000));
        // Zero and null count as not expired, so an unset expiry never triggers.
        assertFalse(DateUtil.hasExpired(0L));
        assertFalse(DateUtil.hasExpired(null));
    }

    @Test
    public void eventTimeIsThePacificInstantOrNull() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // With UTC as the default, 10:00 must come out as the instant noted, so the string is read
        // in the Pacific zone whatever the device zone is.
        assertEquals(Long.valueOf(1780333200000L), DateUtil.getEventTime("2026-06-01 10:00:00")); // 17:00 UTC
        assertNull(DateUtil.getEventTime(""));
        // An all-zero timestamp is treated like empty input and gives null.
        assertNull(DateUtil.getEventTime("0000-00-00 00:00:00"));
        assertNull(DateUtil.getEventTime("June"));
    }

    @Test
    public void applicationLastUpdatedIsAShortDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long t = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        // The expected value is built the same way, from the package's lastUpdateTime in the
        // default short date format, so the test holds under any locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(t)), DateUtil.getApplicationLastUpdated());
        assertFalse(DateUtil.getApplicationLastUpdated().isEmpty());
    }
}
