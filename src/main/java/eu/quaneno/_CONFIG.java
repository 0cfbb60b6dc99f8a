package eu.quaneno;

import android.os.Build;

import java.util.concurrent.TimeUnit;

/**
 * Constants for tweaking the app behaviour.
 * <ul>
 * <li>Take care to translate them from human readable to actual type, especially when using time delays.</li>
 * <li>Change affecting GPS logging is not recommended.</li>
 * </ul> */
public abstract class _CONFIG {
	/**
	 * Default delay to reconnect after the connectivity is gained (milliseconds).
	 */
	public static final long API_DELAY_TO_RECONNECT_DEFAULT = TimeUnit.SECONDS.toMillis(1);
	/**
	 * Delay to reconnect after the connectivity is gained when there is no signal (milliseconds).
	 */
	public static final long API_DELAY_TO_RECONNECT_SIGNAL_NONE = TimeUnit.MINUTES.toMillis(2);
	/**
	 * Delay to reconnect after the connectivity is gained when the signal is poor (milliseconds).
	 */
	public static final long API_DELAY_TO_RECONNECT_SIGNAL_POOR = TimeUnit.SECONDS.toMillis(15);
	/**
	 * Initial delay before the API connection starts (milliseconds).
	 */
	public static final long API_DELAY_INITIALISATION = TimeUnit.MILLISECONDS.toMillis(500);
	/**
	 * Delay between a status callback and processing queued data (milliseconds).
	 */
	public static final long API_DELAY_CALLBACK_TO_DATA_STATUS = TimeUnit.SECONDS.toMillis(1);
	/**
	 * Limit for a whole request-response exchange: 120 s = 120000 ms.
	 */
	public static final long API_ROUND_TRIP_TIMEOUT = TimeUnit.SECONDS.toMillis(120);
	/**
	 * Socket-level timeout: 30 s = 30000 ms, a quarter of the round-trip limit.
	 */
	public static final long API_SOCKET_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	/**
	 * 4 min = 240000 ms, twice the round-trip timeout.
	 */
	public static final long API_TASKS_GRACE_PERIOD_ON_TIMEOUT = TimeUnit.MINUTES.toMillis(4);
	/**
	 * Holds one layer name while TILES_URLS_MASKS holds four masks.
	 */
	public static final String[] TILES_LAYER_NAMES = { "OpenTopoMap" };
	/**
	 * In each mask, %z, %x and %y are replaced by the zoom level and the tile coordinates.
	 */
	public static final String[] TILES_URLS_MASKS = {
			"https://tile.quaneno.eu/%z/%x/%y.png",
			"https://tile.waymarkedtrails.org/hiking/%z/%x/%y.png",
			"https://tile.waymarkedtrails.org/cycling/%z/%x/%y.png",
			"https://tile.waymarkedtrails.org/mtb/%z/%x/%y.png" };
	/**
	 * Together with WAKE_GAP_TOLERANCE, consecutive checks more than 5 s + 5 s = 10 s apart exceed
	 * the tolerated gap.
	 */
	public static final long WAKE_CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Tolerated gap beyond the wake check interval (see {@link #WAKE_CHECK_INTERVAL}) (milliseconds).
	 */
	public static final long WAKE_GAP_TOLERANCE = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Amount of time the app must stay in background before it is allowed to go idle (milliseconds).
	 */
	public static final long WAKE_THRESHOLD_ALLOW_GOING_IDLE = TimeUnit.MINUTES.toMillis(10) - TimeUnit.SECONDS.toMillis(16);
	/**
	 * Whether the tiles are rendered with hardware acceleration (Android 8.0 and newer).
	 */
	public static final boolean HARDWARE_TILES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	/**
	 * Maximum value when considering event end time if it is close (milliseconds).
	 */
	public static final long MAX_TIME_TO_EVENT_END = TimeUnit.MINUTES.toMillis(1);
	/**
	 * Maximum time to the start of an event that is still considered (milliseconds).
	 */
	public static final long MAX_TIME_TO_EVENT_START = TimeUnit.DAYS.toMillis(30);
	/**
	 * Lead time before an event starts (milliseconds).
	 */
	public static final long EVENT_PRE_START_DELAY = TimeUnit.MINUTES.toMillis(30);
	/**
	 * Used instead of GPS_ALARM_LOST_SIGNAL_DELAY after the screen turns off: 5 s rather than 1
	 * min.
	 */
	public static final long GPS_ALARM_LOST_SIGNAL_AFTER_SCREEN_OFF_DELAY = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Minimum signal gap which is considered as a pause (milliseconds).
	 */
	public static final long MIN_PAUSE_DETECTION_DELAY = TimeUnit.SECONDS.toMillis(15);
	/**
	 * Delay before a temporary GPS unavailability is reported (milliseconds).
	 */
	public static final long GPS_TEMP_UNAVAILABLE_REPORT_DELAY = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Delay before an alarm about a lost GPS signal is given (milliseconds).
	 */
	public static final long GPS_ALARM_LOST_SIGNAL_DELAY = TimeUnit.MINUTES.toMillis(1);
	/**
	 * Age after which a fix is considered as lost (milliseconds).
	 */
	public static final long GPS_CONSIDER_LOST_FIX_AFTER = TimeUnit.SECONDS.toMillis(10);
	/**
	 * Base delay before the GPS is restarted after the fix is lost (milliseconds).
	 */
	public static final long GPS_RESTART_AFTER_BASE = TimeUnit.MINUTES.toMillis(2);
	/**
	 * Increment of the GPS restart delay (milliseconds).
	 */
	public static final long GPS_RESTART_AFTER_INCREMENT = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Time after which a new GPS fix is logged (milliseconds).
	 */
	public static final long GPS_LOG_NEW_FIX_AFTER = TimeUnit.SECONDS.toMillis(30);
	/**
	 * Interval of the status rotation (milliseconds).
	 */
	public static final long STATUS_ROTATION_INTERVAL = TimeUnit.SECONDS.toMillis( 2 );
	/**
	 * Interval for uploading the usage log (milliseconds).
	 */
	public static final long USAGE_LOG_UPLOAD_INTERVAL = TimeUnit.MINUTES.toMillis( 5 );
	/**
	 * First competitor fix age threshold (milliseconds).
	 */
	public static final long COMPETITOR_FIX_AGE_1 = TimeUnit.MINUTES.toMillis( 1 );
	/**
	 * Second competitor fix age threshold (milliseconds).
	 */
	public static final long COMPETITOR_FIX_AGE_2 = TimeUnit.MINUTES.toMillis( 5 );
	/**
	 * Third competitor fix age threshold (milliseconds).
	 */
	public static final long COMPETITOR_FIX_AGE_3 = TimeUnit.MINUTES.toMillis( 20 );
	/**
	 * Maximum competitor fix age (milliseconds).
	 */
	public static final long COMPETITOR_FIX_AGE_4 = TimeUnit.HOURS.toMillis( 2 );
	/**
	 * Maximum tolerated time difference (milliseconds).
	 */
	public static final long MAX_TIME_DIFF = TimeUnit.SECONDS.toMillis( 15 );
}
