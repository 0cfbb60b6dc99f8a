/*
 * Abstract source of path points read by the line buffers; subclasses supply points, counts,
 * distance and flags, and the base class derives the average point gap and the bounding box from
 * them.
 */
package eu.quaneno.ui.map;

import eu.quaneno.model.Point;

public abstract class PathDrawable {
    public abstract double getDistance();

    public abstract boolean isLoaded();

    public abstract int getOriginType();

    public abstract int getSize();

    public abstract int getSizeToDisplay();

    public abstract Point getPoint(int pos);

    public abstract boolean isVisible();

    public abstract int getUsageType();

    public int getDisplayOffset() {
        return 0;
    }

    public double getAverageGap() {
        // Floating-point division: with a single point the divisor is zero and the result is
        // infinite or NaN, not an exception.
        return getDistance() / (getSize() - 1);
    }

    /**
     * Returns null for an empty path; otherwise left and top hold the smallest x and y, right and
     * bottom the largest.
     */
    public DoubleRect getBoundingBox() {
        int size = getSize();
        DoubleRect boundingBox = null;
        if (size > 0) {
            Point firstPoint = getPoint(0);
            double firstX = firstPoint.getX();
            double firstY = firstPoint.getY();
            boundingBox = new DoubleRect(firstX, firstY, firstX, firstY);
            for (int i = 0; i < size; i++) {
                Point currentPoint = getPoint(i);

                double x = currentPoint.getX();
                double y = currentPoint.getY();

                if (x < boundingBox.left) {
                    boundingBox.left = x;
                }
                if (x > boundingBox.right) {
                    boundingBox.right = x;
                }
                if (y < boundingBox.top) {
                    boundingBox.top = y;
                }
                if (y > boundingBox.bottom) {
                    boundingBox.bottom = y;
                }
            }


        }
        return boundingBox;
    }
}
