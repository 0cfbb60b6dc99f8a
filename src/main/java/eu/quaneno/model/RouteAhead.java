/*
 * Presents a Route as a drawable path for the part still ahead, passing geometry, size, distance
 * and loaded state straight to the route. Drawing starts at the route point the track has reached,
 * so setTrack changes where the path begins. dismiss hides the path for good, whatever the route's
 * visibility flag says.
 */
package eu.quaneno.model;

import eu.quaneno.ui.map.PathDrawable;

public class RouteAhead extends PathDrawable
{
	private Route route;
	private Track track;
	private boolean isDismissed;


	public RouteAhead(Route route, Track track)
	{
		this.route = route;
		this.track = track;
	}


	public void dismiss()
	{
		isDismissed = true;
	}


	@Override
	public int getDisplayOffset()
	{
		if(track != null)
		{
			// Before any point is reached the value is -1, so clamping to 0 draws the whole route
			// from its first point.
			return Math.max(0, track.getRoutePointReached()); // (starting with -1).
		}
		return 0;
	}


	@Override
	public double getDistance()
	{
		return route.getDistance();
	}


	@Override
	public Point getPoint(int index)
	{
		return route.getPoint(index);
	}


	@Override
	public int getSize()
	{
		return route.getSize();
	}


	@Override
	public int getSizeToDisplay()
	{
		return route.getSizeToDisplay();
	}


	@Override
	public boolean isLoaded()
	{
		return route.isLoaded();
	}


	@Override
	public boolean isVisible()
	{
		if(isDismissed)
		{
			return false;
		}
		return route.isFlagVisibleTrue();
	}


	public void setTrack(Track track)
	{
		this.track = track;
	}


	@Override
	public int getOriginType()
	{
		return 1;
	}


	@Override
	public int getUsageType()
	{
		return 1;
	}
}
