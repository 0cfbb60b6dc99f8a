/*
 * Sends clicks from the main widget's action buttons to its event or route handler; kind 0 picks
 * the event action and any other value the route action.
 */
package app.widgets;

import android.view.View;

import eu.quaneno.ui.widgets.MainWidget;

public final class MainWidgetClickListener implements View.OnClickListener {
    public final MainWidget widget;
    public final int kind;

    public MainWidgetClickListener(MainWidget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

  @Override
  public final void onClick(View view) {
    switch (kind) {
        case 0: MainWidget.onEventActionClick(this.widget, view); break;
        default: MainWidget.onRouteActionClick(this.widget, view);
    }
  }
}
