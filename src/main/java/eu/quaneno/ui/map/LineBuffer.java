/*
 * Turns a path's points into screen-space line segments in a flat float array, four floats per
 * segment, the layout Canvas.drawLines takes. refreshFromPath rebuilds the array from the path for
 * a given view and scale, while addPoint appends one segment chained to the previous end.
 * insureCapacity grows the array on demand, and getLineCount says how many leading segments are
 * valid.
 */
package eu.quaneno.ui.map;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Point;

public class LineBuffer {
	private float[] buffer;
	private int lineCount, bufferSize;
	private PathDrawable pathDrawable;


	public LineBuffer(PathDrawable drawable) {
		pathDrawable = drawable;

		// Starts with room for 10000 segments.
		bufferSize = 10000 * 4;
		buffer = new float[bufferSize];
		lineCount = 0;
	}

	/**
	 * Returns how many points to step over, so dense paths are thinned when zoomed out. It samples
	 * up to 20 points ahead, takes meters per pixel, doubles it and divides by the average gap;
	 * e.g. 100 m over 50 px with a 2 m gap gives 2 * 2 / 2 = 2. Results below 1, or no visible
	 * point after offset, give 1.
	 */
	private int getIncrement(int radius, PathDrawable pathDrawable, int visibleSize, int offset) {
		int inc = 1;
		if ((offset + 1) < visibleSize) {
			Point p1, p2;
			p1 = pathDrawable.getPoint(offset);
			p2 = pathDrawable.getPoint(Math.min(offset + Math.min(20, visibleSize), pathDrawable.getSize() - 1));

			// Stride grows with the meters covered per pixel, relative to the average point gap
			inc = (int) (Point.distanceMeters(p1, p2) / Point.distancePixels(p1, p2, radius) * 2.0 / pathDrawable.getAverageGap());

			if(inc <= 0){
				inc = 1;
			}
		}

		return inc;
	}

	public void addPoint(float startX, float startY) {
		insureCapacity(lineCount + 1);

		// The first point becomes a zero-length segment so later points have an end to chain from.
		if (lineCount == 0) {
			buffer[0] = startX;
			buffer[1] = startY;
			buffer[2] = startX;
			buffer[3] = startY;
		} else {
			int offset = getLineCount() * 4;

			buffer[offset] = buffer[offset - 2];
			buffer[offset + 1] = buffer[offset - 1];
			buffer[offset + 2] = startX;
			buffer[offset + 3] = startY;
		}

		lineCount++;
	}


	public float[] getBuffer() {
		return buffer;
	}

	public int getLineCount() {
		return lineCount;
	}

	public PathDrawable getPathDrawable() {
		return pathDrawable;
	}

	public int getPathUseType() {
		return pathDrawable.getUsageType();
	}

	public void insureCapacity(int lines) {
		// E.g. 10000 lines need 40000 floats, which meets the initial size, so the array grows to
		// 60000 floats with the old contents copied over.
		if (lines * 4 >= bufferSize) {
			bufferSize = (lines + 5000) * 4;
			float[] tempBuffer = new float[bufferSize];
			System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
			buffer = tempBuffer;
		}
	}

	/**
	 * Projects sampled points with x * radius - viewLeft and emits a segment whenever either end
	 * lies in the view. Nothing changes when the path is not loaded or empty, and a
	 * NullPointerException from the path leaves zero lines.
	 */
	public void refreshFromPath(int radius, float viewLeft, float viewTop, float viewWidth, float viewHeight) {
		if (pathDrawable.isLoaded() && pathDrawable.getSize() > 0) {
			int cLines = 0;
			int offset = pathDrawable.getDisplayOffset();
			int visibleSize = pathDrawable.getSizeToDisplay();
			int delta = visibleSize - offset;
			int inc = getIncrement(radius, pathDrawable, visibleSize, offset);

			try {
				if (delta > 0) {
					// Make sure buffer is large enough to hold data
					insureCapacity((delta / inc) + 4);

					boolean lastPointVisible = false, currentPointVisible, addedLine = true;

					float lastX = 0.0f, lastY = 0.0f,
							currentX1, currentY1;

					double x, y;
					// The view bounds are divided by radius to put them in path coordinates, the
					// inverse of x * radius - viewLeft.
					double vzLeft = viewLeft / radius;
					double vzTop = viewTop / radius;
					double vzRight = vzLeft + (viewWidth / radius);
					double vzBottom = vzTop + (viewHeight / radius);
					Point currentPoint;


					currentPoint = pathDrawable.getPoint(offset);
					x = currentPoint.getX();
					y = currentPoint.getY();
					lastX = (float) (x * radius - viewLeft);
					lastY = (float) (y * radius - viewTop);

					while (offset < visibleSize) {
						currentPoint = pathDrawable.getPoint(offset);
						x = currentPoint.getX();
						y = currentPoint.getY();

						currentPointVisible = x >= vzLeft && x <= vzRight && y >= vzTop && y <= vzBottom;

						if (lastPointVisible || currentPointVisible) {
							currentX1 = (float) (x * radius - viewLeft);
							currentY1 = (float) (y * radius - viewTop);

							// The previous sampled point was skipped, so the segment start is
							// rebuilt from the point one stride back.
							if (!addedLine) {
								int index = offset - inc;

								if (index < 0)
									index = 0;

								currentPoint = pathDrawable.getPoint(index);
								x = currentPoint.getX();
								y = currentPoint.getY();

								lastX = (float) (x * radius - viewLeft);
								lastY = (float) (y * radius - viewTop);
							}

							setLine(cLines++, lastX, lastY, currentX1, currentY1);


							addedLine = true;
							lastX = currentX1;
							lastY = currentY1;
							lastPointVisible = currentPointVisible;

						} else {
							addedLine = false;
						}

						offset += inc;

						// Make sure the last point is not skipped by the stride
						if (offset >= visibleSize && offset < visibleSize + inc - 1) {
							// E.g. 100 visible points and stride 7 reach 105, which is pulled back
							// to 99; the next step to 106 ends the loop.
							offset = visibleSize - 1;
						}
					}
				}
			} catch (NullPointerException ex) {
				UsageLogger.getInstance().logUsage("warning", "NPE when refreshing from path of type " + pathDrawable.getOriginType());
				cLines = 0;
			}

			setLineCount(cLines);
		}
	}

	public void setLine(int lineIndex, float startX, float startY, float endX, float endY) {
		int offset = lineIndex * 4;
		buffer[offset] = startX;
		buffer[offset + 1] = startY;
		buffer[offset + 2] = endX;
		buffer[offset + 3] = endY;
	}


	/**
	 * Also grows the array once the count reaches its capacity.
	 */
	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;

		insureCapacity(lineCount);
	}
}
