/*
 * Starts ACRA crash reporting as the app process is created; the annotation tells ACRA where to
 * send reports.
 */
package com.aldenex.fanficme;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes (formKey = "", formUri = "http://crashreports.example:10080/fanficme/report.php")
public class FanFicMe extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
	
}
