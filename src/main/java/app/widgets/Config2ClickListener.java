/*
 * Forwards clicks on the second config widget's tile buttons to its handlers for area, route and
 * event tiles, chosen by kind and passed the widget and view.
 */
package app.widgets;

import android.view.View;

import eu.quaneno.ui.widgets.Config2Widget;

public final class Config2ClickListener implements View.OnClickListener {
    public final Config2Widget widget;
    public final int kind;

    public Config2ClickListener(Config2Widget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

  @Override
  public final void onClick(View view) {
    // 0 is the area handler and 1 the route handler; 2 and any other value take the event branch.
    switch (kind) {
        case 0: Config2Widget.handleTilesAreaClick(this.widget, view); break;
        case 1: Config2Widget.handleTilesRouteClick(this.widget, view); break;
        default: Config2Widget.handleTilesEventClick(this.widget, view);
    }
  }
}
