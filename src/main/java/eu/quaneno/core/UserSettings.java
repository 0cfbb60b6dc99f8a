/*
 * Loads each cached setting once from the private preferences file when the singleton is first
 * built with a Context, then serves reads from fields; the map position is the exception and goes
 * to the file on every read and write. keepDisplayOn and dimInsteadOfOff are kept consistent by
 * setters that call each other. notifyObservers lets observers subscribe or unsubscribe while a
 * change is being delivered. UsageLogger depends on this class being built first, since its
 * startup row and every row's user id are read from here.
 */
package eu.quaneno.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import eu.quaneno.plus.Utils;
import eu.quaneno.ui.FrontEndProxy;

import java.util.LinkedList;

/**
 * Singleton holding in-memory copies of the "QuaneNoPreferences" values. A setter that sees a
 * real change updates the field, writes the value with apply(), and most setters also notify
 * observers with a change code and log a "settings" record. Change codes: 1 userId, 2 minDistance,
 * 3 gpsInterval, 4 syncInterval, 5 offline, 7 trackingEnabled, 8 userEmail, 9 userName, 10
 * keepDisplayOn, 11 displayOnProximity, 12 simulateCall, 13 dimInsteadOfOff, 14 displayOthers, 15
 * magnification, 16 lineWidthFactor, 17 arrowSizeFactor, 18 authToken.
 */
public class UserSettings
{
	/**
	 * A queued subscribe (action 1) or unsubscribe (any other action; only 2 is created here),
	 * recorded while observers are being notified and replayed by notifyObservers in queue order.
	 */
	public static class SubscriptionChange
	{
		int action;
		UserSettingsObserver observer;
		
		public SubscriptionChange(int action, UserSettingsObserver observer)
		{
			this.action = action;
			this.observer = observer;
		}
	}
	
	
	private static UserSettings instance = null;
	
	QuaneNoApplication quaneNoApplication;
	
	private int minDistance;
	private int gpsInterval;
	private int syncInterval;
	private boolean offline;
	private boolean trackingEnabled;
	private int eventWatched;
	
	private String userName;
	private String userEmail;
	private int userId;
	private int authToken;
	
	private int keepDisplayOn;
	private boolean displayOnProximity;
	private boolean simulateCall;
	private boolean dimInsteadOfOff;
	private boolean displayOthers;
	private float magnification;
	
	private float lineWidthFactor;
	private float arrowSizeFactor;
	
	private boolean bitmapCreationStarted;
	private boolean lowMemoryPhone;
	
	private int upgradeTarget;
	private int upgradeSequence;
	
	/**
	 * Each observer appears at most once, because subscribe checks contains before adding.
	 */
	private final LinkedList<UserSettingsObserver> observers;
	private final LinkedList<SubscriptionChange> pendingSubscriptionChanges;
	/**
	 * True while the outermost notifyObservers loops; subscribe and unsubscribe then queue into
	 * pendingSubscriptionChanges instead of touching observers.
	 */
	private boolean notifying;
	
	
	/**
	 * The application context must be a QuaneNoApplication or the cast throws. Several keys differ
	 * from the field names (switchTracking, displayOnOnProximity, beforeBitmapCreate, lowMemory),
	 * so renaming a key would make the stored value read back as its default.
	 */
	private UserSettings(Context context)
	{
		quaneNoApplication = (QuaneNoApplication) context.getApplicationContext();
		SharedPreferences sp = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE);
		
		minDistance = sp.getInt("minDistance", 10);
		gpsInterval = sp.getInt("gpsInterval", 1);
		syncInterval = sp.getInt("syncInterval", 60);
		offline = sp.getBoolean("offline", false);
		trackingEnabled = sp.getBoolean("switchTracking", false);
		eventWatched = sp.getInt("eventWatched", 0);
		userName = sp.getString("userName", "");
		userEmail = sp.getString("userEmail", "");
		userId = sp.getInt("userId", 0);
		authToken = sp.getInt("authToken", 0);
		keepDisplayOn = sp.getInt("keepDisplayOn", 0);
		displayOnProximity = sp.getBoolean("displayOnOnProximity", false);
		simulateCall = sp.getBoolean("simulateCall", false);
		dimInsteadOfOff = sp.getBoolean("dimInsteadOfOff", false);
		displayOthers = sp.getBoolean("displayOthers", false);
		magnification = sp.getFloat("magnification", 1.0f);
		lineWidthFactor = sp.getFloat("lineWidthFactor", 1.5f);
		arrowSizeFactor = sp.getFloat("arrowSizeFactor", 2.0f);
		bitmapCreationStarted = sp.getBoolean("beforeBitmapCreate", false);
		lowMemoryPhone = sp.getBoolean("lowMemory", false);
		upgradeTarget = sp.getInt("upgradeTarget", 0);
		upgradeSequence = sp.getInt("upgradeSequence", 0);
		
		observers = new LinkedList<UserSettingsObserver>();
		pendingSubscriptionChanges = new LinkedList<SubscriptionChange>();
		notifying = false;
	}
	
	
	/**
	 * SharedPreferences has no double type, so doubles are kept as their long bit pattern. The
	 * default goes through the same conversion, so a missing key decodes back to exactly def.
	 */
	private static double getDouble(SharedPreferences sp, String key, double def)
	{
		return Double.longBitsToDouble(sp.getLong(key, Double.doubleToLongBits(def)));
	}
	
	
	/**
	 * Returns null until getInstance(Context) has run, and again after close; UsageLogger and the
	 * setters' log calls use this form.
	 */
	public static UserSettings getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Only this overload creates the singleton; the Context is used once, so later calls ignore
	 * their argument.
	 */
	public static UserSettings getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new UserSettings(context);
		}
		
		return instance;
	}
	
	
	/**
	 * The notifying flag makes subscribe or unsubscribe calls from inside a callback queue up
	 * instead of changing the list while it is being iterated. The lock is reentrant, so a
	 * callback on this thread can still enter them. A notification nested in a callback leaves the
	 * flag set and replays nothing; the outermost one clears the flag before replay so that
	 * queued changes apply directly, in the order they were made.
	 */
	private synchronized void notifyObservers(int changeType)
	{
		boolean outermost = !notifying;
		notifying = true;
		
		for(UserSettingsObserver observer : observers)
		{
			observer.onUserSettingsChanged(changeType);
		}
		
		if(!outermost)
		{
			return;
		}
		
		notifying = false;
		
		// Example: a callback that unsubscribes itself and then subscribes again queues 2 then 1,
		// so after replay it is still registered; a queued subscribe for an observer already
		// present adds nothing.
		for(SubscriptionChange change = pendingSubscriptionChanges.poll(); change != null; change = pendingSubscriptionChanges.poll())
		{
			if(change.action == 1)
			{
				subscribe(change.observer);
			}
			else
			{
				unsubscribe(change.observer);
			}
		}
	}
	
	
	/**
	 * getDouble reverses this with longBitsToDouble, so the x and y written by setMapPosition read
	 * back as the same double values.
	 */
	private static void putDouble(SharedPreferences.Editor editor, String key, double value)
	{
		editor.putLong(key, Double.doubleToRawLongBits(value));
	}
	
	
	/**
	 * Only drops the static reference: the next getInstance(Context) reloads from the file and
	 * starts with no observers. Nothing needs writing here, since every setter has already called
	 * apply.
	 */
	public void close()
	{
		instance = null;
	}
	
	
	public float getArrowSizeFactor()
	{
		return arrowSizeFactor;
	}
	
	
	public boolean getDimInsteadOfOff()
	{
		return dimInsteadOfOff;
	}
	
	
	public boolean getDisplayOnProximity()
	{
		return displayOnProximity;
	}
	
	
	public boolean getDisplayOthers()
	{
		return displayOthers;
	}
	
	
	public int getEventWatched()
	{
		return eventWatched;
	}
	
	
	public int getGpsInterval()
	{
		return gpsInterval;
	}
	
	
	public int getKeepDisplayOn()
	{
		return keepDisplayOn;
	}
	
	
	public float getLineWidthFactor()
	{
		return lineWidthFactor;
	}
	
	
	public float getMagnification()
	{
		return magnification;
	}
	
	
	public int getMinDistance()
	{
		return minDistance;
	}
	
	
	/**
	 * Read from the file on each call rather than cached, so it reflects the last setMapPosition
	 * even in an instance rebuilt after close.
	 */
	public double getSavedX()
	{
		SharedPreferences sp = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE);
		return getDouble(sp, "lastX", 0.54005);
	}
	
	
	public double getSavedY()
	{
		SharedPreferences sp = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE);
		return getDouble(sp, "lastY", 0.33877);
	}
	
	
	public int getSavedZoom()
	{
		SharedPreferences sp = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE);
		return sp.getInt("zoom", 6);
	}
	
	
	public boolean getSimulateCall()
	{
		return simulateCall;
	}
	
	
	public int getSyncInterval()
	{
		return syncInterval;
	}
	
	
	public int getUpgradeSequence()
	{
		return upgradeSequence;
	}
	
	
	public int getUpgradeTarget()
	{
		return upgradeTarget;
	}
	
	
	public String getUserEmail()
	{
		return userEmail;
	}
	
	
	public int getUserId()
	{
		return userId;
	}
	
	
	public String getUserName()
	{
		return userName;
	}
	
	
	public boolean isBitmapCreationStarted()
	{
		return bitmapCreationStarted;
	}
	
	
	public boolean isLowMemoryPhone()
	{
		return lowMemoryPhone;
	}
	
	
	public boolean isOffline()
	{
		return offline;
	}
	
	
	public boolean isTrackingEnabled()
	{
		return trackingEnabled;
	}
	
	
	/**
	 * The float comparison with != means passing the current value does nothing, while NaN always
	 * counts as a change because NaN != NaN.
	 */
	public void setArrowSizeFactor(float factor)
	{
		if(arrowSizeFactor != factor)
		{
			arrowSizeFactor = factor;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putFloat("arrowSizeFactor", factor);
			editor.apply();
			
			notifyObservers(17);	
			UsageLogger.getInstance().logUsage("settings", "arrowSizeFactor="+factor);
		}
	}
	
	
	/**
	 * Notifies with 18 but writes no usage row, the same as the userEmail, userId and userName
	 * setters.
	 */
	public void setAuthToken(int authToken)
	{
		if(this.authToken != authToken)
		{
			this.authToken = authToken;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("authToken", authToken);
			editor.apply();
			
			notifyObservers(18);
		}
	}
	
	
	/**
	 * Unlike the other setters there is no change check, observer call or usage row: every call
	 * writes the flag to the file.
	 */
	public void setBitmapCreationStarted(boolean bitmapCreationStarted)
	{
		this.bitmapCreationStarted = bitmapCreationStarted;
		SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean("beforeBitmapCreate", bitmapCreationStarted);
		editor.apply();
	}
	
	
	/**
	 * Trace with keepDisplayOn 0 and dimming off: setDimInsteadOfOff(true) first runs
	 * setKeepDisplayOn(5), which sees dimming still off, stores 5, notifies 10 and logs; only then
	 * is dimming stored and 13 notified, so observers see 10 before 13.
	 */
	public void setDimInsteadOfOff(boolean dimOnOff)
	{
		if(dimInsteadOfOff != dimOnOff)
		{
			if(keepDisplayOn == 0)			// dimming needs a non-zero keepDisplayOn
			{
				setKeepDisplayOn(5);
			}
			
			dimInsteadOfOff = dimOnOff;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("dimInsteadOfOff", dimInsteadOfOff);
			editor.apply();
			
			notifyObservers(13);
			UsageLogger.getInstance().logUsage("settings", "dimInsteadOfOff="+dimOnOff);
		}
	}
	
	
	public void setDisplayOnProximity(boolean displayOnProximity)
	{
		if(this.displayOnProximity != displayOnProximity)
		{
			this.displayOnProximity = displayOnProximity;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("displayOnOnProximity", displayOnProximity);
			editor.apply();
			
			notifyObservers(11);	
			UsageLogger.getInstance().logUsage("settings", "displayOnProximity="+displayOnProximity);
		}
	}
	
	
	public void setDisplayOthers(boolean displayOthers)
	{
		if(this.displayOthers != displayOthers)
		{
			this.displayOthers = displayOthers;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("displayOthers", displayOthers);
			editor.apply();
			
			notifyObservers(14);	
			UsageLogger.getInstance().logUsage("settings", "displayOthers="+displayOthers);
		}
	}
	
	
	/**
	 * Logged but sent to no observer, so code that needs the new value must read it through
	 * getEventWatched.
	 */
	public void setEventWatched(int eventWatched)
	{
		if(this.eventWatched != eventWatched)
		{
			this.eventWatched = eventWatched;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("eventWatched", eventWatched);
			editor.apply();
			UsageLogger.getInstance().logUsage("settings", "eventWatched="+eventWatched);
		}
	}
	
	
	public void setGpsInterval(int gpsInterval)
	{
		if(this.gpsInterval != gpsInterval)
		{
			this.gpsInterval = gpsInterval;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("gpsInterval", gpsInterval);
			editor.apply();
			
			notifyObservers(3);
			UsageLogger.getInstance().logUsage("settings", "gpsInterval="+gpsInterval);
		}
	}
	
	
	/**
	 * Trace with keepDisplayOn 5 and dimming on: setKeepDisplayOn(10) calls
	 * setDimInsteadOfOff(false), which finds keepDisplayOn non-zero, clears dimming and notifies
	 * 13; then 10 is stored and notified with code 10. Passing the current value leaves dimming
	 * untouched too.
	 */
	public void setKeepDisplayOn(int keepDisplayOn)
	{
		if(this.keepDisplayOn != keepDisplayOn)
		{
			if(dimInsteadOfOff)
			{
				setDimInsteadOfOff(false);		// any change of keepDisplayOn turns dimming off
			}
			
			this.keepDisplayOn = keepDisplayOn;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("keepDisplayOn", keepDisplayOn);
			editor.apply();
			
			notifyObservers(10);
			UsageLogger.getInstance().logUsage("settings", "keepDisplayOn="+keepDisplayOn);
		}
	}
	
	
	public void setLineWidthFactor(float factor)
	{
		if(lineWidthFactor != factor)
		{
			lineWidthFactor = factor;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putFloat("lineWidthFactor", factor);
			editor.apply();
			
			notifyObservers(16);
			UsageLogger.getInstance().logUsage("settings", "lineWidthFactor="+factor);
		}
	}
	
	
	/**
	 * Logged but with no observer call.
	 */
	public void setLowMemoryPhone(boolean lowMemoryPhone)
	{
		if(this.lowMemoryPhone != lowMemoryPhone)
		{
			this.lowMemoryPhone = lowMemoryPhone;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("lowMemory", lowMemoryPhone);
			editor.apply();
			
			UsageLogger.getInstance().logUsage("settings", "lowMemoryPhone="+lowMemoryPhone);
		}
	}
	
	
	public void setMagnification(float magnification)
	{
		if(this.magnification != magnification)
		{
			this.magnification = magnification;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putFloat("magnification", magnification);
			editor.apply();
			
			notifyObservers(15);	
			UsageLogger.getInstance().logUsage("settings", "magnification="+magnification);
		}
	}
	
	
	/**
	 * All three values go through one editor and one apply, so they are written together; there is
	 * no cached field, change check, notification or log.
	 */
	public void setMapPosition(int zoom, double x, double y)
	{
		SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
		
		editor.putInt("zoom", zoom);
		putDouble(editor, "lastX", x);
		putDouble(editor, "lastY", y);
		
		editor.apply();
	}
	
	
	public void setMinDistance(int minDistance)
	{
		if(this.minDistance != minDistance)
		{
			this.minDistance = minDistance;
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("minDistance", minDistance);
			editor.apply();
			
			notifyObservers(2);
			UsageLogger.getInstance().logUsage("settings", "minDistance="+minDistance);
		}
	}
	
	
	public void setOffline(boolean offline)
	{
		if(this.offline != offline)
		{
			this.offline = offline;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("offline", offline);
			editor.apply();
			
			notifyObservers(5);
			UsageLogger.getInstance().logUsage("settings", "offline="+offline);
		}
	}
	
	
	public void setSimulateCall(boolean simulateCall)
	{
		if(this.simulateCall != simulateCall)
		{
			this.simulateCall = simulateCall;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("simulateCall", simulateCall);
			editor.apply();
			
			notifyObservers(12);
			UsageLogger.getInstance().logUsage("settings", "simulateCall="+simulateCall);
		}
	}
	
	
	public void setSyncInterval(int interval)
	{
		if(syncInterval != interval)
		{
			syncInterval = interval;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("syncInterval", interval);
			editor.apply();
			
			notifyObservers(4);
			UsageLogger.getInstance().logUsage("settings", "syncInterval="+interval);
		}
	}
	
	
	/**
	 * The only setter that also tells FrontEndProxy, which happens after the observers have run;
	 * the value is stored under the key switchTracking.
	 */
	public void setTrackingEnabled(boolean isEnabled)
	{
		if(trackingEnabled != isEnabled)
		{
			trackingEnabled = isEnabled;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("switchTracking", isEnabled);
			editor.apply();
			
			notifyObservers(7);
			FrontEndProxy.getInstance().notifyRecordingStatusChanged();
			UsageLogger.getInstance().logUsage("settings", "trackingEnabled="+isEnabled);
		}
	}
	
	
	/**
	 * Stored with no notification or usage row, the same as setUpgradeTarget.
	 */
	public void setUpgradeSequence(int sequence)
	{
		if(upgradeSequence != sequence)
		{
			upgradeSequence = sequence;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("upgradeSequence", sequence);
			editor.apply();
		}
	}
	
	
	public void setUpgradeTarget(int target)
	{
		if(upgradeTarget != target)
		{
			upgradeTarget = target;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("upgradeTarget", target);
			editor.apply();
		}
	}
	
	
	public void setUserEmail(String userEmail)
	{
		if(!Utils.equals(this.userEmail, userEmail))
		{
			this.userEmail = userEmail;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putString("userEmail", userEmail);
			editor.apply();
			
			notifyObservers(8);
		}
	}
	
	
	/**
	 * UsageLogger reads getUserId for every row it inserts, so rows written after this call carry
	 * the new id.
	 */
	public void setUserId(int userId)
	{
		if(this.userId != userId)
		{
			this.userId = userId;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putInt("userId", userId);
			editor.apply();
			
			notifyObservers(1);
		}
	}
	
	
	public void setUserName(String userName)
	{
		if(!Utils.equals(this.userName, userName))
		{
			this.userName = userName;
			
			SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
			editor.putString("userName", userName);
			editor.apply();
			
			notifyObservers(9);
		}
	}
	
	
	/**
	 * Adding the same observer twice keeps one entry, using contains and so equals. During a
	 * notification the request is only queued, and the duplicate check runs when it is replayed.
	 */
	public synchronized void subscribe(UserSettingsObserver observer)
	{
		if(notifying)
		{
			pendingSubscriptionChanges.add(new SubscriptionChange(1, observer));
		}
		else if(!observers.contains(observer))
		{
			observers.add(observer);
		}
	}
	
	
	/**
	 * The value always flips, so every call writes, notifies 11 and logs, whereas
	 * setDisplayOnProximity does so only when the value differs.
	 */
	public void switchDisplayOnProximity()
	{
		displayOnProximity = !displayOnProximity;
		
		SharedPreferences.Editor editor = quaneNoApplication.getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean("displayOnOnProximity", displayOnProximity);
		editor.apply();
		
		notifyObservers(11);	
		UsageLogger.getInstance().logUsage("settings", "displayOnProximity="+displayOnProximity);
	}
	
	
	@Override
	public String toString()
	{
		// UsageLogger's constructor stores this text as its startup message; userId, authToken,
		// displayOthers, the upgrade values, bitmapCreationStarted and the map position are not
		// part of it.
		String str = "ver=278 | userName="+userName+" | userEmail="+userEmail+" | deviceId="+quaneNoApplication.getMyDeviceId();
		str += "\nminDistance="+minDistance+" | gpsInterval="+gpsInterval+" | syncInterval="+syncInterval+" | offline="+offline+" | keepDisplayOn="+keepDisplayOn+" | displayOnProximity="+displayOnProximity+" | simulateCall="+simulateCall+" | dimInsteadOfOff="+dimInsteadOfOff;
		str += "\nlowMemoryPhone="+lowMemoryPhone;
		str += "\nmagnification="+magnification+" | lineWidthFactor="+lineWidthFactor+" | arrowSizeFactor="+arrowSizeFactor+" | trackingEnabled="+trackingEnabled+" | eventWatched="+eventWatched;
		str += "\nandroidApi="+Build.VERSION.SDK_INT+" | phoneModel="+Build.MODEL;
		
		return str;
	}
	
	
	/**
	 * Removing an observer that is not registered leaves the list unchanged. LinkedList.remove
	 * drops only the first equal entry, which is the only one, given subscribe's check.
	 */
	public synchronized void unsubscribe(UserSettingsObserver observer)
	{
		if(notifying)
		{
			pendingSubscriptionChanges.add(new SubscriptionChange(2, observer));
		}
		else
		{
			observers.remove(observer);
		}
	}
}
