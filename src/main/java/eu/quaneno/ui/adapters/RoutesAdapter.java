/*
 * Lists routes from the shared DataSet singleton in one of two layouts, chosen once at
 * construction. Type 0 gives a detailed row with ids, sizes and icons for visibility, binding to
 * the current track and deletion. Any other type gives a compact row whose tap hands the route to
 * the McRoutePicker. Actions in the detailed row do not change the list directly; they enqueue
 * route tasks on Mc_Orchestrator. A main-looper Handler lets other threads request refreshes
 * through postNotifyDataSetChanged and postNotifyItemChanged, which become RecyclerView
 * notifications on the main thread.
 */
package eu.quaneno.ui.adapters;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.routes.McRouteBind;
import eu.quaneno.tasks.routes.McRouteDelete;
import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.routes.McRouteRename;
import eu.quaneno.tasks.routes.McRouteSwitchVisible;

public class RoutesAdapter extends RecyclerView .Adapter<RoutesAdapter.MyViewHolder> {

    /**
     * Layout type for every row; getItemViewType returns it for all positions, so one adapter
     * never mixes layouts.
     */
    private final int type;
    /**
     * Receives the route tapped in the compact layout; only onRouteChosen uses it.
     */
    private final McRoutePicker mcRoutePicker;
    private RecyclerView recyclerView;

    public RoutesAdapter(int type, McRoutePicker mcRoutePicker) {
        this.type = type;
        this.mcRoutePicker = mcRoutePicker;
    }

    // lets adapter notifications be posted from any thread and run on the main thread
    protected final Handler.Callback handlerCallback = setHandlerCallback();
    /**
     * Field initializers run in textual order, so handlerCallback is already set here; declaring
     * fgHandler above it would pass a null callback.
     */
    public Handler fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Message 1 refreshes the whole list, message 2 refreshes the row whose position is in arg1,
     * and other codes are ignored. Returning false lets the Handler's own handleMessage run after
     * this callback, per the Handler.Callback contract.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                notifyDataSetChanged();
                break;
            case 2:
                notifyItemChanged(msg.arg1);
                break;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return DataSet.getInstance().getRoutesCount();
    }

    @Override
    public int getItemViewType(int position) {
        return type;
    }

    /**
     * Can be called from any thread; the message is queued, and the notification runs later on the
     * main thread.
     */
    public void postNotifyDataSetChanged() {
        fgHandler.sendMessage(fgHandler.obtainMessage(1));
    }

    /**
     * The position travels in arg1. For example, pos 4 gives a message with what=2 and arg1=4,
     * which handleMessage turns into notifyItemChanged(4).
     */
    public void postNotifyItemChanged(int pos) {
        fgHandler.sendMessage(fgHandler.obtainMessage(2, pos, 0));
    }

    /**
     * Requires setRecyclerView to have been called first.
     */
    public void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public Handler.Callback setHandlerCallback() {
        return msg -> handleMessage(msg);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RoutesAdapter.MyViewHolder holder, int position) {
        Route route = DataSet.getInstance().getRouteByOrder(position);
        // Type 0 rows bind every field of the detailed layout; the compact branch touches only the
        // three text views that its holder looks up.
        if (getItemViewType(position) == 0) {
            Event event = DataSet.getInstance().getEventInProgress();
            // While an event is in progress, the track-against icon is dimmed to 30% alpha and
            // disabled. The else branch restores it, because holders are recycled between rows and
            // would otherwise keep the disabled state.
            if (event != null) {
                holder.iconTrackAgainst.setAlpha(0.3f);
                holder.iconTrackAgainst.setEnabled(false);
            } else {
                holder.iconTrackAgainst.setAlpha(1.0f);
                holder.iconTrackAgainst.setEnabled(true);
            }
            holder.textViewRouteLocalId.setText(Integer.toString(route.getLocalId()));
            holder.textViewRouteRemoteId.setText(Integer.toString(route.getRemoteId()));
            holder.textViewRouteOrigin.setText(route.isLocal() ? "local":"server");
            holder.textViewRouteSize.setText(Integer.toString(route.getSize()));
            holder.textViewRouteSizeOnServer.setText(Integer.toString(route.getSizeOnServer()));
            holder.textViewOwnerId.setText(Integer.toString(route.getOwnerId()));
            holder.textViewParentEventId.setText(Integer.toString(route.getParentEventRemoteId()));
            holder.textViewRouteName.setText(route.getName());
            holder.textViewRouteDistance.setText(Utils.formatDistanceWithUnits(route.getDistance()));
            holder.textViewRouteDuration.setText(Utils.formatDurationHours(route.getDuration()));
            holder.textViewRouteLastDate.setText(Utils.formatDate(route.getLastDate()));
            // Alpha shows the reported visibility state: full when visible and 30% otherwise.
            holder.iconVisibility.setAlpha((route.isReportedVisible()) ? 1.0f:0.3f);
        } else {
            holder.textViewRouteName.setText(route.getUserFriendlyShortName());
            holder.textViewRouteDistance.setText(Utils.formatDistanceWithUnits(route.getDistance()));
            holder.textViewRouteLastDate.setText(Utils.formatDate(route.getLastDate()));
        }
        // viewGroupRouteInfo exists in both layouts, so this redraw request applies to either
        // type.
        holder.viewGroupRouteInfo.invalidate();
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is the constructor's type, so 0 inflates the detailed layout and anything else
        // the compact one. The holder receives the same value so it knows which views to look up.
        if (viewType == 0) {
            view = (ViewGroup) layoutInflater.inflate(R.layout.routes_online_item, parent, false);
        } else {
            view = (ViewGroup) layoutInflater.inflate(R.layout.routes_offline_item, parent, false);
        }
        return new MyViewHolder(view, viewType);
    }

    /**
     * Non-static, so its click handlers can reach the enclosing adapter's mcRoutePicker.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewGroup viewGroupRouteInfo;
        TextView textViewRouteLocalId, textViewRouteRemoteId, textViewRouteOrigin, textViewRouteSize, textViewRouteSizeOnServer;
        TextView textViewRouteName, textViewRouteDistance, textViewRouteDuration, textViewRouteLastDate, textViewOwnerId, textViewParentEventId;
        View iconVisibility, iconTrackAgainst, iconDelete;

        public MyViewHolder(@NonNull ViewGroup itemView, int type) {
            super(itemView);
            // Views absent from the chosen layout stay null; onBindViewHolder branches on the same
            // type value, so it only touches views that were looked up.
            if (type == 0) {
                viewGroupRouteInfo = (ViewGroup) itemView.findViewById(R.id.route_info);
                textViewRouteLocalId = (TextView) itemView.findViewById(R.id.local_id);
                textViewRouteRemoteId = (TextView) itemView.findViewById(R.id.remote_id);
                textViewRouteOrigin = (TextView) itemView.findViewById(R.id.origin);
                textViewRouteSize = (TextView) itemView.findViewById(R.id.size);
                textViewRouteSizeOnServer = (TextView) itemView.findViewById(R.id.size_on_server);
                textViewOwnerId = (TextView) itemView.findViewById(R.id.owner_id);
                textViewParentEventId = (TextView) itemView.findViewById(R.id.parent_event_id);
                textViewRouteName = (TextView) itemView.findViewById(R.id.route_name);
                textViewRouteDistance = (TextView) itemView.findViewById(R.id.route_distance);
                textViewRouteDuration = (TextView) itemView.findViewById(R.id.route_duration);
                textViewRouteLastDate = (TextView) itemView.findViewById(R.id.route_last_date);
                // In the detailed layout a tap on the route info area asks for a rename, while in
                // the compact layout the same area selects the route.
                viewGroupRouteInfo.setOnClickListener(v -> onRenameClick(v));
                iconVisibility = itemView.findViewById(R.id.icon_to_visible);
                iconVisibility.setOnClickListener(v -> onVisibilityClick(v));
                TooltipCompat.setTooltipText(iconVisibility, "Display on map");
                iconTrackAgainst = itemView.findViewById(R.id.icon_to_track_against);
                iconTrackAgainst.setOnClickListener(v -> onTrackAgainstClick(v));
                TooltipCompat.setTooltipText(iconTrackAgainst, "Use on current track");
                iconDelete = itemView.findViewById(R.id.icon_delete);
                iconDelete.setOnClickListener(v -> onDeleteClick(v));
                TooltipCompat.setTooltipText(iconDelete, "Delete the route");
            } else {
                viewGroupRouteInfo = (ViewGroup) itemView.findViewById(R.id.route_info);
                textViewRouteName = (TextView) itemView.findViewById(R.id.route_name);
                textViewRouteDistance = (TextView) itemView.findViewById(R.id.route_distance);
                textViewRouteLastDate = (TextView) itemView.findViewById(R.id.route_last_date);
                viewGroupRouteInfo.setOnClickListener(v -> onRouteChosen(v));
            }
        }

        @Override
        public void onClick(View view){
        }

        void onRenameClick(View v) {
            int pIndex = getBindingAdapterPosition();
            Route selectedRoute = DataSet.getInstance().getRouteByOrder(pIndex);
            // Taps on non-editable routes are ignored, and no task is queued.
            if (selectedRoute.isEditable()) {
                Mc_Orchestrator.enqueue(new McRouteRename().setRoute(selectedRoute));
            }
        }

        void onVisibilityClick(View v) {
            Route selectedRoute = DataSet.getInstance().getRouteByOrder(getBindingAdapterPosition());
            Mc_Orchestrator.enqueue(new McRouteSwitchVisible().setRoute(selectedRoute));
        }

        void onTrackAgainstClick(View v) {
            int pIndex = getBindingAdapterPosition();
            Route selectedRoute = DataSet.getInstance().getRouteByOrder(pIndex);
            // Pairs the tapped route with the track currently in progress in DataSet. The icon is
            // disabled while an event is in progress, so this runs only from an enabled icon.
            Mc_Orchestrator.enqueue(new McRouteBind()
                    .setTrack(DataSet.getInstance().getTrackInProgress())
                    .setRoute(selectedRoute)
            );
        }

        void onDeleteClick(View v) {
            int pIndex = getBindingAdapterPosition();
            Route selectedRoute = DataSet.getInstance().getRouteByOrder(pIndex);
            // The route is marked not visible immediately, before the queued delete task runs.
            selectedRoute.setVisible(false);
            Mc_Orchestrator.enqueue(new McRouteDelete().setRoute(selectedRoute));
        }

        void onRouteChosen(View v) {
            int pIndex = getBindingAdapterPosition();
            Route selectedRoute = DataSet.getInstance().getRouteByOrder(pIndex);
            // Hands the route straight to the picker supplied at construction instead of queuing a
            // task.
            mcRoutePicker.onRouteSelected(selectedRoute);
        }

    }

}
