/*
 * Navigates the main activity in one of three ways: back one screen, back to the main screen with
 * an optional scroll to a widget, or forward to a given fragment. The builder methods pick the
 * mode, and process() performs it once and then finishes.
 */
package eu.quaneno.tasks.ui;

import androidx.fragment.app.Fragment;

import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McGoToScreen extends Mc_Task {

    private Fragment instantiatedScreen;
    private boolean toPrevious;
    private boolean toRoot;
    /**
     * -1 means no scroll; only toWidgetLeaderBoard sets another value.
     */
    private int toWidget;


    public McGoToScreen(){
        toWidget = -1;
        setThreadType(0);
    }

    @Override
    public void process() {

        // If no mode is chosen, the task fails with IllegalStateException. If several are set,
        // toPrevious wins over toRoot, and toRoot wins over the screen.
        if(instantiatedScreen==null && !toPrevious && !toRoot)
            throw new IllegalStateException("Either toPrevious() or setScreen() or toRoot() must be called before enqueuing this task");

        try {
            if (toPrevious) {
                getMainActivity().closeFragment();
            } else if (toRoot) {
                getMainActivity().returnToMainFragment();
                if (toWidget != -1)
                    getMainActivity().getMainFragment().scrollToWidget(toWidget);
            } else {
                getMainActivity().launchFragment(instantiatedScreen);
            }
        }catch (Exception e){
            // Navigation errors are printed and swallowed, so done() still runs and the chain goes
            // on.
            e.printStackTrace();
        }

        done();
    }

    public <T extends Fragment> McGoToScreen setScreen(T instantiatedScreen) {
        Utils.checkNonNull(instantiatedScreen, "InstantiatedScreen cannot be null");
        this.instantiatedScreen = instantiatedScreen;
        return this;
    }

    public McGoToScreen toPrevious() {
        toPrevious = true;
        return this;
    }

    public McGoToScreen toRoot(){
        toRoot = true;
        return this;
    }

    public McGoToScreen toWidgetLeaderBoard(){
        toRoot = true;
        this.toWidget = 5; // leaderboard widget
        return this;
    }
}
