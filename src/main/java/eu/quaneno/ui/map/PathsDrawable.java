/*
 * Draws every visible path of the data set with a paint chosen by its usage type.
 * onPathVisibilityChange keeps one LineBuffer per visible path in a list sorted by usage type,
 * loadAllPaths rebuilds all buffers for the current view, and drawAllPaths renders them. The
 * buffer of usage type 0 is also the track buffer: addTrackPoint extends it and
 * drawMissingTrackLines draws only segments added since the last draw, with trackLinesDrawn as the
 * mark.
 */
package eu.quaneno.ui.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;

import java.util.Iterator;
import java.util.LinkedList;

class PathsDrawable {
    DataSet dataSet;

    private Paint pathPaint, routeAheadPaint, routePassedPaint, trackPaint;
    private LinkedList<LineBuffer> lineBuffers;
    private LineBuffer trackLineBuffer;
    /**
     * Number of leading track segments already drawn; drawMissingTrackLines starts from here.
     */
    private int trackLinesDrawn;

    public PathsDrawable(View view, DataSet dataSet) {
        this.dataSet = dataSet;

        lineBuffers = new LinkedList<>();

        trackLinesDrawn = 0;

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(view.getResources().getColor(R.color.track_paint_colour));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);

        routeAheadPaint = new Paint();
        routeAheadPaint.setAntiAlias(true);
        routeAheadPaint.setColor(view.getResources().getColor(R.color.route_paint_ahead_colour));
        routeAheadPaint.setStyle(Paint.Style.STROKE);
        routeAheadPaint.setStrokeCap(Paint.Cap.ROUND);
        routeAheadPaint.setStrokeJoin(Paint.Join.ROUND);

        routePassedPaint = new Paint();
        routePassedPaint.setAntiAlias(true);
        routePassedPaint.setColor(view.getResources().getColor(R.color.route_paint_passed_colour));
        routePassedPaint.setStyle(Paint.Style.STROKE);
        routePassedPaint.setStrokeCap(Paint.Cap.ROUND);
        routePassedPaint.setStrokeJoin(Paint.Join.ROUND);

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(view.getResources().getColor(R.color.path_paint_colour));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);

        float lineWidthFactor = UserSettings.getInstance().getLineWidthFactor();
        updatePaintLineWidths(lineWidthFactor);
    }

    /**
     * Returns the position after every buffer whose usage type is not greater, so equal types keep
     * their order of arrival; e.g. types 0, 1, 3 and a new type 1 give index 2.
     */
    private int getInsertIndex(int pathType) {
        int result = 0;
        while (result < lineBuffers.size() &&
                lineBuffers.get(result).getPathUseType() <= pathType) {
            result++;
        }
        return result;
    }

    private LineBuffer getLineBufferByPathDrawable(PathDrawable pathDrawable) {
        for (LineBuffer lineBuffer : lineBuffers) {
            // Compared by identity, not equals.
            if (lineBuffer.getPathDrawable() == pathDrawable) {
                return lineBuffer;
            }
        }
        return null;
    }

    public synchronized void addTrackPoint(float x, float y) {
        if (trackLineBuffer != null) {
            trackLineBuffer.addPoint(x, y);
        }
    }

    public synchronized void drawAllPaths(Canvas canvas) {
        // Walks the list from the end, so higher usage types are drawn first and type 0, the
        // track, lands on top.
        for (Iterator<LineBuffer> iterator = lineBuffers.descendingIterator(); iterator.hasNext(); ) {
            LineBuffer lineBuffer = iterator.next();
            Paint paint;
            // Usage types: 0 track, 1 route ahead, 2 route passed, others plain paths
            if (lineBuffer.getPathUseType() == 0) {
                paint = trackPaint;
            } else if (lineBuffer.getPathUseType() == 1) {
                paint = routeAheadPaint;
            } else if (lineBuffer.getPathUseType() == 2) {
                paint = routePassedPaint;
            } else {
                paint = pathPaint;
            }
            canvas.drawLines(lineBuffer.getBuffer(), 0, lineBuffer.getLineCount() * 4, paint);
            // Recording the count lets drawMissingTrackLines skip what was just drawn.
            if (lineBuffer == trackLineBuffer) {
                trackLinesDrawn = lineBuffer.getLineCount();
            }
        }
    }

    public void drawMissingTrackLines(Canvas canvas) {
        if (trackLineBuffer != null) {
            int lineCount = trackLineBuffer.getLineCount();
            if (trackLinesDrawn < lineCount) {
                // Offset and count are in floats, four per segment; e.g. 10 segments drawn and 13
                // present draw floats 40 to 51.
                canvas.drawLines(trackLineBuffer.getBuffer(), trackLinesDrawn * 4, (lineCount - trackLinesDrawn) * 4, trackPaint);
            }
            trackLinesDrawn = lineCount;
        }
    }

    public synchronized void loadAllPaths(int radius, float viewLeft, float viewTop, int viewWidth, int viewHeight) {
        if (dataSet != null) {
            Iterator<LineBuffer> iterator = lineBuffers.iterator();
            while (iterator.hasNext()) {
                iterator.next().refreshFromPath(radius, viewLeft, viewTop, viewWidth, viewHeight);
            }
            // Resets the mark so the next incremental draw starts from the first track segment.
            trackLinesDrawn = 0;
        }
    }

    /**
     * Drops all buffers without taking the lock; paths get buffers again only through
     * onPathVisibilityChange.
     */
    public void onNewDataSet() {
        lineBuffers = new LinkedList<>();
        trackLineBuffer = null;
        trackLinesDrawn = 0;
    }

    public synchronized void onPathVisibilityChange(PathDrawable pathDrawable) {
        // An existing buffer is dropped even when the path stays visible, so its replacement is
        // empty until the next loadAllPaths.
        LineBuffer lineBuffer = getLineBufferByPathDrawable(pathDrawable);
        if (lineBuffer != null) {
            lineBuffers.remove(lineBuffer);
            if (lineBuffer == trackLineBuffer) {
                trackLineBuffer = null;
            }
        }
        if (pathDrawable.isVisible()) {
            lineBuffer = new LineBuffer(pathDrawable);
            lineBuffers.add(getInsertIndex(pathDrawable.getUsageType()), lineBuffer);
            // If several visible paths have usage type 0, the last one made visible becomes the
            // track buffer.
            if (pathDrawable.getUsageType() == 0) {
                trackLineBuffer = lineBuffer;
                trackLinesDrawn = 0;
            }
        }
    }

    /**
     * Track and route strokes are 6 pixels times the factor, plain paths 5.
     */
    public void updatePaintLineWidths(float lineWidthFactor) {
        trackPaint.setStrokeWidth(6.0f * lineWidthFactor);
        routeAheadPaint.setStrokeWidth(6.0f * lineWidthFactor);
        routePassedPaint.setStrokeWidth(6.0f * lineWidthFactor);
        pathPaint.setStrokeWidth(5.0f * lineWidthFactor);
    }
}
