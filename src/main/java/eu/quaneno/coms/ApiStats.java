/*
 * Counts network and connection events since construction. On every twentieth event of any kind it
 * writes all counters, with the time since the previous report, to the usage log. Each on* method
 * bumps its own counter and then calls checkStats.
 */
package eu.quaneno.coms;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.plus.Utils;

/**
 * Special tool for monitoring network status changes */
public class ApiStats {
	private long lastReportTime;
	private int changesCount;
	private int networkGainedCount;
	private int networkLostCount;
	private int connectedCount;
	private int disconnectedCount;
	private int connectionFailedCount;

	private void checkStats() {
		changesCount++;
		// Fires at 20, 40, 60 changes and so on; the counters are never reset.
		if ( changesCount % 20 == 0 ) {
			// lastReportTime is 0 until the first report, so that report shows "n/a".
			String timeSinceLastMsg = lastReportTime == 0 ? "n/a" : Utils.formatDurationDaysToSeconds( System.currentTimeMillis() - lastReportTime);
			UsageLogger.getInstance()
					.logUsage("api stats",
							"Last report age: " + timeSinceLastMsg +
									", all stats are from startup, reporting every 20 changes: " +
									"Network gained: " + networkGainedCount +
									", Network lost: " + networkLostCount +
									", Connected: " + connectedCount +
									", Disconnected: " + disconnectedCount +
									", Connection failed: " + connectionFailedCount );

			lastReportTime=System.currentTimeMillis();
		}
	}

	public void onConnected() {
		connectedCount++;
		checkStats();
	}

	public void onConnectionFailed() {
		connectionFailedCount++;
		checkStats();
	}

	public void onDisconnected() {
		disconnectedCount++;
		checkStats();
	}

	public void onNetworkGained() {
		networkGainedCount++;
		checkStats();
	}

	public void onNetworkLost() {
		networkLostCount++;
		checkStats();
	}
}
