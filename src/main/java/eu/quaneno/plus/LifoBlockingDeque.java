/*
 * Makes a blocking deque behave as a stack: add, offer and put all push at the head, so take and
 * poll return the newest element first.
 */
package eu.quaneno.plus;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E>
{
	@Override
	public boolean add(E e)
	{
		return super.offerFirst(e);
	}


	@Override
	public boolean offer(E e)
	{
		return super.offerFirst(e);
	}


	@Override
	public void put(E e) throws InterruptedException
	{
		super.putFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException
	{
		return super.offerFirst(e, timeout, unit);
	}
}
