/*
 * Applies each animation frame to the main widget's recording button height through one of two
 * setters chosen by kind, passing the animator on every update.
 */
package app.widgets;

import android.animation.ValueAnimator;

import eu.quaneno.ui.widgets.MainWidget;

public final class MainWidgetAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainWidget widget;
    public final int kind;

    public MainWidgetAnimationListener(MainWidget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    // Kind 0 uses the main setter; any other kind uses the alternate one.
    switch (kind) {
        case 0: MainWidget.setRecordingButtonHeight(this.widget, animation); break;
        default: MainWidget.setRecordingButtonHeightAlt(this.widget, animation);
    }
  }
}
