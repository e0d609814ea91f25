/*
 * Fragment activity that declares the key strings for local and remote reports and for their
 * labels, each reached through a static getter. The class defines no lifecycle behaviour of its
 * own.
 */
package com.ixverix.dittoreports;

import android.support.v4.app.FragmentActivity;

/*
 * Ditto Report Graph Activity
 */
public final class ReportGraph extends FragmentActivity {
	private static final String TAG = "DT-ReportGraph";

	/**
	 * Each key constant is private and read only through the getter just below it.
	 */
	private static final String LOCAL_REPORTS_IDENTIFIER = "LOCAL_REPORTS";
	public static String getLocalReportsIdentifier() {
		return LOCAL_REPORTS_IDENTIFIER;
	}

	private static final String LOCAL_LABELS_IDENTIFIER = "LOCAL_LABELS";
	public static String getLocalReportLabelsIdentifier() {
		return LOCAL_LABELS_IDENTIFIER;
	}

	private static final String REMOTE_REPORTS_IDENTIFIER = "REMOTE_REPORTS";
	public static String getRemoteReportsIdentifier() {
		return REMOTE_REPORTS_IDENTIFIER;
	}

	private static final String REMOTE_LABELS_IDENTIFIER = "REMOTE_LABELS";
	public static String getRemoteReportLabelsIdentifier() {
		return REMOTE_LABELS_IDENTIFIER;
	}
}
