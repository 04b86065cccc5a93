// Stand-in for App Center Analytics: only its class is handed to AppCenterStarter.start.
package com.microsoft.appcenter.analytics;

public final class Analytics {
}
