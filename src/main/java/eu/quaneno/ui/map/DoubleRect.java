package eu.quaneno.ui.map;

/**
 * A rectangle in normalised map coordinates. top is the smallest y and bottom the largest.
 */
public class DoubleRect {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public DoubleRect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
