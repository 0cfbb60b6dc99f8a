/*
 * Base fragment that gives each screen part a cached root view, two message handlers and
 * registration with the frontend proxy. The constructor takes the layout and handler callback from
 * hooks that subclasses override. onCreate builds one handler on the main looper and one on the
 * orchestrator's background looper, both feeding the same callback, and then registers.
 * onCreateView inflates and stores the view, then runs withinOnCreateView. onDestroy unregisters
 * and drops pending messages from both handlers.
 */
package eu.quaneno.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.quaneno.model.DataSet;
import eu.quaneno.tasks.Mc_Orchestrator;

/**
 * McFragment - parent Fragment with common functions.
 *
 * - onCreate, onCreateView, etc
 * - event queues
 * - shared methods
 */

public class McFragment extends Fragment {

    public Handler bgHandler;
    public Handler fgHandler;
    protected final Handler.Callback handlerCallback;
    protected final int layout;
    protected DataSet dataSet; // shared data set
    protected View view;

    // Empty constructor required by Fragment
    public McFragment() {
        super();
        // These overridable hooks run inside the superclass constructor, before subclass field
        // initialisers, so overrides must not depend on subclass fields.
        layout = setLayout();
        handlerCallback = setHandlerCallback();
        dataSet = DataSet.getInstance();
    }

    public void cacheViewReferences() { }

    public void disableButton(Button button, int buttonType) { UiUtils.disableButton(button, buttonType, null); }

    public void enableButton(Button button, int buttonType) { UiUtils.enableButton(button, buttonType, null); }

    /**
     * Searches inside the view stored by onCreateView; before then view is null and this throws
     * NullPointerException.
     */
    public View getView(int elementId) { return view.findViewById(elementId); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);
        bgHandler = new Handler(Mc_Orchestrator.getInstance().getBgLooper(), handlerCallback);
        // Registration matches the exact class, so only fragment types the proxy knows are
        // recorded.
        FrontEndProxy.getInstance().register(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored before the hook runs, so getView(int) works inside
        // withinOnCreateView.
        view = inflater.inflate(layout, null, false);
        withinOnCreateView();
        return view;
    }

    @Override
    public void onDestroy() {
        // The null check is needed because closing the proxy clears its instance.
        if (FrontEndProxy.getInstance() != null) {
            FrontEndProxy.getInstance().unregister(this);
        }
        // Passing null clears every pending callback and message, so no queued code reaches a
        // destroyed fragment.
        fgHandler.removeCallbacksAndMessages(null);
        bgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        cacheViewReferences();
    }

    public int setLayout() { return -1; }
    public Handler.Callback setHandlerCallback() { return msg -> false; }


    public void setTextIfDifferent(TextView textView, String text) {
        // Skips setText when the shown text already matches and ignores a null view.
        if (textView != null && !textView.getText().equals(text)) {
            textView.setText(text);
        }
    }

    public void setTextIfDifferent(TextView textView, SpannableString spannableString) {
        if (textView != null && !textView.getText().equals(spannableString.toString())) {
            textView.setText(spannableString);
        }
    }

    // withinOnCreateView - derivatives should override this, not onCreate, so that they have some post-inflation views on which to operate
    public void withinOnCreateView() { cacheViewReferences(); }
}
