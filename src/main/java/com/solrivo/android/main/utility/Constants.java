package com.solrivo.android.main.utility;

public final class Constants {
    /** Where "Send feedback" on the help screen addresses its mail. */
    public static final String FEEDBACK_EMAIL = "feedback@solrivo.com";

    private Constants() {
    }
}
