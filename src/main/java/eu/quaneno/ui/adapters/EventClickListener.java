/*
 * Sends a click to one action of an event row or, for any other index, to a leaderboard row, using
 * the index fixed at construction. The stored holder is cast only when clicked, so the index must
 * match the holder's type. Indexes 0 to 4 need an EventsAdapter.MyViewHolder, and every other
 * index needs a LeaderBoardAdapter.MyViewHolder. A mismatch throws ClassCastException on the tap.
 */
package eu.quaneno.ui.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class EventClickListener implements View.OnClickListener {

    public final int index;
    public final RecyclerView.ViewHolder holder;

    public EventClickListener(@NonNull RecyclerView.ViewHolder holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                EventsAdapter.MyViewHolder.editEvent((EventsAdapter.MyViewHolder) this.holder, view);
                break;
            }
            case 1: {
                EventsAdapter.MyViewHolder.watchEvent((EventsAdapter.MyViewHolder) this.holder, view);
                break;
            }
            case 2: {
                EventsAdapter.MyViewHolder.joinEvent((EventsAdapter.MyViewHolder) this.holder, view);
                break;
            }
            case 3: {
                EventsAdapter.MyViewHolder.leaveEvent((EventsAdapter.MyViewHolder) this.holder, view);
                break;
            }
            case 4: {
                EventsAdapter.MyViewHolder.deleteEvent((EventsAdapter.MyViewHolder) this.holder, view);
                break;
            }
            // Any index outside 0 to 4, such as 5 or -1, lands here and treats the holder as a
            // leaderboard row.
            default: {
                LeaderBoardAdapter.MyViewHolder.onCompetitorClick((LeaderBoardAdapter.MyViewHolder) this.holder, view);
            }
        }
    }

}
