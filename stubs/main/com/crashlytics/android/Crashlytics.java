/* Stand-in for the crash-reporting kit (not served by any registry): crash reporting is not rebuilt; this is a plain kit object. */
package com.crashlytics.android;

public class Crashlytics {}
