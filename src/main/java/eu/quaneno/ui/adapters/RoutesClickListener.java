package eu.quaneno.ui.adapters;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Maps a fixed index to one RoutesAdapter row action.
 */
public final class RoutesClickListener implements View.OnClickListener {

    public final int index;
    public final RoutesAdapter.MyViewHolder holder;

    public RoutesClickListener(@NonNull RoutesAdapter.MyViewHolder holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // 0 renames, 1 toggles visibility, 2 is track-against and 3 deletes. Every other index,
        // negative ones included, chooses the route.
        switch (index) {
            case 0: {
                RoutesAdapter.MyViewHolder.onRenameClick(this.holder, view);
                break;
            }
            case 1: {
                RoutesAdapter.MyViewHolder.onVisibilityClick(this.holder, view);
                break;
            }
            case 2: {
                RoutesAdapter.MyViewHolder.onTrackAgainstClick(this.holder, view);
                break;
            }
            case 3: {
                RoutesAdapter.MyViewHolder.onDeleteClick(this.holder, view);
                break;
            }
            default: {
                RoutesAdapter.MyViewHolder.onRouteChosen(this.holder, view);
            }
        }
    }

}
