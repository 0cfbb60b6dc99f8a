/*
 * A View that hands drawing, touch input and layout-time initialisation to the Map obtained for
 * it, holding no map state of its own.
 */
package eu.quaneno.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    public Map map;

    public MapView(Context context, AttributeSet attributes) {
        super(context, attributes);
        map = Map.getInstance(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        map.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Try to initialise - map.initialiseIfRequiredAndPossible(true).
        map.initialiseIfRequiredAndPossible(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSizeAndState keeps an exact size from the parent and otherwise uses the suggested
        // minimum, capped by an at-most limit.
        setMeasuredDimension(resolveSizeAndState(getSuggestedMinimumWidth(), widthMeasureSpec, 0), resolveSizeAndState(getSuggestedMinimumHeight(), heightMeasureSpec, 0));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saving state is taken as a sign the view may be going away; the map is told first and
        // the default view state is still returned.
        map.onMapViewBeingProbablyDestroyed();
        return super.onSaveInstanceState();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (map != null) {
            return map.onTouchEvent(motionEvent);
        } else {
            return false;
        }
    }
}
