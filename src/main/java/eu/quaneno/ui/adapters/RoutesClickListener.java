/*
 * Forwards a click to the RoutesAdapter.MyViewHolder method picked by the index fixed at
 * construction: 0 renames, 1 switches visibility, 2 tracks against, and 3 deletes.
 */
package eu.quaneno.ui.adapters;

import android.view.View;

import androidx.annotation.NonNull;

public final class RoutesClickListener implements View.OnClickListener {

    public final int index;
    public final RoutesAdapter.MyViewHolder holder;

    public RoutesClickListener(@NonNull RoutesAdapter.MyViewHolder holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                this.holder.onRenameClick(view);
                break;
            }
            case 1: {
                this.holder.onVisibilityClick(view);
                break;
            }
            case 2: {
                this.holder.onTrackAgainstClick(view);
                break;
            }
            case 3: {
                this.holder.onDeleteClick(view);
                break;
            }
            // Every index other than 0 to 3, for example 4 or -1, picks the route through
            // onRouteChosen.
            default: {
                this.holder.onRouteChosen(view);
            }
        }
    }

}
