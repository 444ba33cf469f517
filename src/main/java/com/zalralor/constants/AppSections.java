package com.zalralor.constants;

/** Section names; a section's activity is the class of that name in the app package. */
public class AppSections {
    public static final String MUSIC = "Music";
    public static final String RECENT_ACTIVITY = "RecentActivity";
    public static final String CATEGORIES = "Categories";
}
