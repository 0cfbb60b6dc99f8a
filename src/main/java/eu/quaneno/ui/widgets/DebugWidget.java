/*
 * Shows the data set's debug text in one text view. Message 0, sent from withinOnCreateView,
 * caches the text view; message 1 and onResume copy the current debug info into it, so a refresh
 * depends on message 0 having been handled first.
 */
package eu.quaneno.ui.widgets;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.annotation.NonNull;

import eu.quaneno.R;
import eu.quaneno.ui.McFragment;

public class DebugWidget extends McFragment {

    private TextView monitorTextView;

    private void updateViews() {
        monitorTextView.setText(dataSet.getDebugInfo());
    }

    @Override
    public void cacheViewReferences() {
        monitorTextView = (TextView) getView(R.id.text_monitor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so the text reflects the debug info at that moment.
        updateViews();
    }

    @Override
    public Handler.Callback setHandlerCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                switch (message.what) {
                    case 0: {
                        cacheViewReferences();
                        break;
                    }
                    case 1: {
                        updateViews();
                        break;
                    }
                    default: {
                        // Codes other than 0 and 1 throw, so senders must stay within those two.
                        throw new IllegalStateException("Unexpected value: " + message.what);
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void withinOnCreateView() {
        bgHandler.sendEmptyMessage(0);
    }

    @Override
    public int setLayout() {
        return R.layout.widget_debug;
    }
}
