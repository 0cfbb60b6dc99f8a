/*
 * Shows a leaderboard list in a RecyclerView and lets a button move the list content between its
 * own layout and the parent fragment's root view. withinOnCreateView builds the RecyclerView and
 * adapter at once and registers the adapter with the DataSet singleton. It then sends message 0 to
 * bgHandler, which caches the layouts and wires the button. isExtended records which parent holds
 * the content and extend flips it; onDestroyView removes the adapter from DataSet.
 */
package eu.quaneno.ui.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.adapters.LeaderBoardAdapter;

public class LeaderBoard extends McFragment {

    ConstraintLayout mainFragmentView;
    ConstraintLayout leaderBoardLayout;
    ConstraintLayout leaderBoardContent;
    Button buttonExtend;
    /**
     * Tells extend which parent currently holds leaderBoardContent; starts false.
     */
    boolean isExtended;
    LeaderBoardAdapter leaderBoardAdapter;

    private void initialiseRecyclerView() {
        RecyclerView recyclerView;
        recyclerView = (RecyclerView) getView(R.id.leaderboard_list);

        recyclerView.setHasFixedSize(true);
        // getItemAnimator returns null when no animator is set, hence the check before the cast
        // result is used.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(true);
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        this.leaderBoardAdapter = new LeaderBoardAdapter();
        // The DataSet singleton holds this adapter until onDestroyView sets it back to null.
        DataSet.getInstance().setLeaderBoardAdapter(this.leaderBoardAdapter);

        this.leaderBoardAdapter.setRecyclerView(recyclerView);
        recyclerView.setAdapter(this.leaderBoardAdapter);
        this.leaderBoardAdapter.setShouldAutoScroll(true);
    }

    private boolean onCallbackMessage(@NonNull Message message) {
        switch (message.what) {
            case 0: {
                cacheViewReferences();
                initialiseUiListeners();
                break;
            }
            default: {
                throw new IllegalStateException("Unexpected value: " + message.what);
            }
        }
        return false;
    }

    @Override
    public void cacheViewReferences() {
        // Requires a parent fragment whose root view is a ConstraintLayout; extend later adds the
        // content to it.
        this.mainFragmentView = (ConstraintLayout) getParentFragment().getView();
        this.leaderBoardLayout = (ConstraintLayout) getView(R.id.leader_board_layout);
        this.leaderBoardContent = (ConstraintLayout) getView(R.id.leader_board_content);
        this.buttonExtend = (Button) getView(R.id.button_extend_leaderboard);
    }

    /**
     * A view can have only one parent, so each branch removes the content from its current parent
     * before adding it to the other; adding first would throw. Collapsing turns auto-scroll back
     * on and calls scrollToMyself, while extending turns auto-scroll off.
     */
    public void extend() {
        if (this.isExtended) {
            this.mainFragmentView.removeView(this.leaderBoardContent);
            this.leaderBoardLayout.addView(this.leaderBoardContent);
            this.isExtended = false;
            this.buttonExtend.setText("\u25b2");
            this.leaderBoardAdapter.setShouldAutoScroll(true);
            this.leaderBoardAdapter.scrollToMyself();
        } else {
            this.leaderBoardLayout.removeView(this.leaderBoardContent);
            this.mainFragmentView.addView(this.leaderBoardContent);
            this.isExtended = true;
            this.buttonExtend.setText("\u25BC");
            this.leaderBoardAdapter.setShouldAutoScroll(false);
        }
    }

    public void initialiseUiListeners() {
        getView(R.id.button_extend_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extend();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the adapter from the DataSet singleton so it no longer holds one tied to this
        // fragment's destroyed views.
        DataSet.getInstance().setLeaderBoardAdapter(null);
    }

    @Override
    public Handler.Callback setHandlerCallback() {
        return this::onCallbackMessage;
    }

    @Override
    public void withinOnCreateView() {
        initialiseRecyclerView();
        bgHandler.sendEmptyMessage(0);
    }

    @Override
    public int setLayout() {
        return R.layout.widget_leader_board;
    }
}
