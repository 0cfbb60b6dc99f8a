/*
 * Forwards a tap on a track row to one of TracksAdapter.MyViewHolder's static entry points, chosen
 * by the index given at construction. Index 0 renames, 1 switches visibility, 2 merges with the
 * predecessor, 3 creates a route, and 4 exports GPX. The holder builds one listener per view,
 * using indexes 0 to 5.
 */
package eu.quaneno.ui.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public final class TracksClickListener implements View.OnClickListener {

    public final int index;
    public final TracksAdapter.MyViewHolder holder;

    public TracksClickListener(@NonNull TracksAdapter.MyViewHolder holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                TracksAdapter.MyViewHolder.onRenameClicked(this.holder, view);
                break;
            }
            case 1: {
                TracksAdapter.MyViewHolder.onVisibilityClicked(this.holder, view);
                break;
            }
            case 2: {
                TracksAdapter.MyViewHolder.onMergeClicked(this.holder, view);
                break;
            }
            case 3: {
                TracksAdapter.MyViewHolder.onCreateRouteClicked(this.holder, view);
                break;
            }
            case 4: {
                TracksAdapter.MyViewHolder.onExportClicked(this.holder, view);
                break;
            }
            // Every index above 4 or below 0 deletes the track; the holder reaches this branch
            // with index 5.
            default: {
                TracksAdapter.MyViewHolder.onDeleteClicked(this.holder, view);
            }
        }
    }
}
