/*
 * Holds a route point with its time and its distance from the start, which is the previous point's
 * distance plus the hop to this one, or 0 when there is no previous point.
 */
package eu.quaneno.model;

public class RoutePoint extends Point
{
	private long t; // msec
	private double distance; // meters


	public RoutePoint(RoutePoint startPoint, double centerX, double centerY, long t)
	{
		super(centerX, centerY);
		this.t = t;
		if(startPoint != null)
		{
			this.distance = startPoint.distance + Point.distanceMeters(startPoint, this);
		}
	}


	public double getDistance()
	{
		return distance;
	}


	public long getT()
	{
		return t;
	}
}
