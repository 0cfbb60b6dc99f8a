/*
 * Routes clicks from the chat widget's buttons to its handlers with the widget and view: kind 0
 * goes to the extend handler and every other kind to send.
 */
package app.widgets;

import android.view.View;

import eu.quaneno.ui.widgets.ChatWidget;

public final class ChatClickListener implements View.OnClickListener {
    public final ChatWidget widget;
    public final int kind;

    public ChatClickListener(ChatWidget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: ChatWidget.handleExtendClick(this.widget, view); break;
            default: ChatWidget.handleSendClick(this.widget, view);
        }
    }
}
