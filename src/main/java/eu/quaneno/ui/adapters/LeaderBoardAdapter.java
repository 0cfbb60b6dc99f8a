/*
 * Fills a leaderboard list from the shared DataSet singleton, which supplies the row count and
 * each row's competitor by position, and highlights the current user's row. Each row shows rank
 * and signed gap while an event is being watched, and a placeholder symbol and plain duration
 * otherwise. setRecyclerView must be called before scrollTo or scrollToMyself, because both use
 * the stored RecyclerView, and the highlight colour is also read in that call.
 */
package eu.quaneno.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Competitor;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.MyViewHolder> {


    /**
     * Highlight colour for the user's own row, read from R.color.white in setRecyclerView.
     */
    private int backGroundColorMyself;
    private RecyclerView recyclerView;
    /**
     * Gate for scrollToMyself; it is false by default, so no auto scrolling happens until
     * setShouldAutoScroll(true) is called.
     */
    private boolean shouldAutoScroll;


    public LeaderBoardAdapter(){
    }

    public int getItemCount() {
        return DataSet.getInstance().getCompetitorsCount();
    }

    public void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Acts only when there are more than five rows, auto scroll is enabled, and DataSet knows the
     * user's position (not -1).
     */
    public void scrollToMyself() {
        int total = getItemCount();
        if (total > 5 && shouldAutoScroll) {
            int posMyself = DataSet.getInstance().getPositionOfSelfInLeaderBoard();
            if (posMyself != -1) {
                int posCurrentFirstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // Aims two rows past the user's row on the side the list must move toward. With 20
                // rows, self at 10 and first visible row 3, 3 < 12 gives target min(12, 19) = 12.
                // With first visible row 15, the target is max(8, 0) = 8. The min and max keep the
                // target within 0..total-1, and the cast requires a LinearLayoutManager.
                int posTargetFirstVisible = (posCurrentFirstVisible < posMyself + 2) ? Math.min(posMyself + 2, total - 1) : Math.max(posMyself - 2, 0);
                scrollTo(posTargetFirstVisible);
            }
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        backGroundColorMyself = recyclerView.getResources().getColor(R.color.white);
    }

    public void setShouldAutoScroll(boolean shouldAutoScroll) {
        this.shouldAutoScroll = shouldAutoScroll;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Competitor competitor = DataSet.getInstance().getCompetitorByOrder(position);
        Event event = DataSet.getInstance().getEventWatching();
        // The branch depends on whether an event is being watched, not on the competitor, so all
        // rows take the same branch in one pass.
        if (event != null) {
            holder.viewGroup.setBackgroundColor(competitor.getId() == UserSettings.getInstance().getUserId() ? backGroundColorMyself : Color.TRANSPARENT);
            holder.textViewKey.setText(Integer.toString(competitor.getRank()));
            holder.textViewNick.setText(competitor.getNick());
            holder.textViewDistance.setText(Utils.formatDistanceWithUnits(competitor.getDistance()));
            holder.textViewGap.setText(Utils.formatDurationDaysToSecondsWithSign(competitor.getGap()));
        } else {
            // Without a watched event there is no rank, so a fixed symbol fills the key column and
            // the unsigned duration replaces the signed gap.
            holder.viewGroup.setBackgroundColor(competitor.getId() == UserSettings.getInstance().getUserId() ? backGroundColorMyself : Color.TRANSPARENT);
            holder.textViewKey.setText("✿");
            holder.textViewNick.setText(competitor.getNick());
            holder.textViewDistance.setText(Utils.formatDistanceWithUnits(competitor.getDistance()));
            holder.textViewGap.setText(Utils.formatDurationDaysToSeconds(competitor.getDuration()));
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_item, parent, false);
        return new MyViewHolder(view);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewGroup viewGroup;
        TextView textViewKey;
        TextView textViewNick;
        TextView textViewDistance;
        TextView textViewGap;

        public MyViewHolder(@NonNull ViewGroup itemView) {
            super(itemView);
            // The click listener goes on the competitor_data group rather than the row root, so
            // only taps on that group reach onCompetitorClick.
            viewGroup = (ViewGroup) itemView.findViewById(R.id.competitor_data);
            textViewKey = (TextView) itemView.findViewById(R.id.leaderboard_key);
            textViewNick = (TextView) itemView.findViewById(R.id.leaderboard_nick);
            textViewDistance = (TextView) itemView.findViewById(R.id.leaderboard_distance);
            textViewGap = (TextView) itemView.findViewById(R.id.leaderboard_gap);
            viewGroup.setOnClickListener(v -> onCompetitorClick(v));
        }

        @Override
        public void onClick(View v) {
        }

        private void onCompetitorClick(View v) {
            int clickedPosition = getBindingAdapterPosition();
            // getBindingAdapterPosition returns -1 (NO_POSITION) when the holder is not bound to a
            // position, hence the check.
            if (clickedPosition >= 0) {
                DataSet.getInstance().getCompetitorByOrder(clickedPosition);
            }
        }
    }
}
