/*
 * Holds a recorded track point, built from an Android Location or from projected coordinates, with
 * accuracy, bearing, speed and time. Each point adds to the track distance and moving time of the
 * previous point, so points must be built in recording order, each given its predecessor. A fix at
 * exactly the same coordinates as its predecessor copies both totals, so standing still adds no
 * moving time. The reached route point index starts at -1 until it is set from outside.
 */
package eu.quaneno.model;

import android.location.Location;

public class TrackPoint extends Point
{
	private float accuracy; // meters
	private float bearing; // degrees
	private double distanceTrack; // meters
	private long durationMoving; // msec
	private float speed; // m.s-1
	private long t; // msec

	private int routePointReached=-1;


	public TrackPoint(TrackPoint startPoint, Location location)
	{
		this
		(
			startPoint,
            Point.lonToX(location.getLongitude()),
            Point.latToY(location.getLatitude()),
            location.getTime(),
            location.getBearing(),
            location.getSpeed(),
            location.getAccuracy()
		);
	}


	public TrackPoint(TrackPoint startPoint, double centerX, double centerY, long t, float bearing, float speed, float accuracy)
	{
		super(centerX, centerY);
		this.t = t;
		this.bearing = bearing;
		this.speed = speed;
		this.accuracy = accuracy;
		if(startPoint != null)
		{
			if(isAtSameLocationAs(startPoint))
			{
				distanceTrack = startPoint.distanceTrack;
				durationMoving = startPoint.durationMoving;
			}
			else
			{
				distanceTrack = startPoint.distanceTrack + Point.distanceMeters(startPoint, this);
				// The whole gap since the previous fix counts as moving time: fixes at 1000 and
				// 4000 ms add 3000 ms.
				durationMoving = startPoint.durationMoving + (t - startPoint.t);
			}
		}
	}


	public float getAccuracy()
	{
		return accuracy;
	}


	public float getBearing()
	{
		return bearing;
	}


	public double getDistanceTrack()
	{
		return distanceTrack;
	}


	public long getDurationMoving()
	{
		return durationMoving;
	}


	public int getRoutePointReached()
	{
		return routePointReached;
	}


	public float getSpeed()
	{
		return speed;
	}


	public long getT()
	{
		return t;
	}


	public boolean isAtSameLocationAs(TrackPoint updated)
	{
		return getX() == updated.getX() && getY() == updated.getY();
	}


	public boolean isProgressive(TrackPoint updated, int minProgressMeters)
	{
		// True when this point lies at least minProgressMeters further along the track than the
		// given one. The difference is negative when the given point is further ahead.
		return (distanceTrack - updated.distanceTrack) >= minProgressMeters;
	}


	public void recalculateDurationMovingBasedOnUpdated(TrackPoint timePoint)
	{
		// setT changes t but leaves durationMoving alone; this recomputes the total as the other
		// point's total plus the time since it.
		durationMoving = timePoint.durationMoving + (t - timePoint.t);
	}


	public void setRoutePointReached(int routePointReached)
	{
		this.routePointReached = routePointReached;
	}


	public void setT(long t)
	{
		this.t = t;
	}
}
