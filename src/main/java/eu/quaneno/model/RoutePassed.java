/*
 * Presents a Route as a drawable path for the points already passed, always drawn from index 0.
 * The count to draw comes from the track's reached route point, so it grows as the track advances.
 * setTrack swaps that source, and dismiss hides the path.
 */
package eu.quaneno.model;

import eu.quaneno.ui.map.PathDrawable;

class RoutePassed extends PathDrawable
{
	private Route route;
	private Track track;
	private boolean isDismissed;


	public RoutePassed(Route route, Track track)
	{
		this.route = route;
		this.track = track;
	}


	public void dismiss()
	{
		isDismissed = true;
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
		if(route.displayRoutePassed() && track != null)
		{
			// The reached index is zero-based, so +1 turns it into a count: index 4 draws points 0
			// to 4, five points, and -1 draws none.
			return track.getRoutePointReached() +1;
		}
		return 0;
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
	public int getDisplayOffset()
	{
		return 0;
	}


	@Override
	public int getOriginType()
	{
		return 1;
	}


	@Override
	public int getUsageType()
	{
		return 2;
	}
}
