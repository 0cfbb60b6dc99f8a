/*
 * Lists the tracks held by the DataSet singleton in a RecyclerView and turns taps on a row and its
 * icons into task objects queued on Mc_Orchestrator. Rows are looked up by position through
 * getTrackByOrder, both when binding and when a tap is handled. Refresh requests can come from any
 * thread: postNotifyDataSetChanged and postNotifyItemChanged send messages 1 and 2 to fgHandler on
 * the main looper. The callback from setHandlerCallback receives those messages there. Each holder
 * gives every icon a TracksClickListener with its own index, and that listener calls the holder's
 * static entry points. setRecyclerView must run before scrollTo.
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

import handler.MessageDispatcher;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.routes.McRouteCreateFromTrack;
import eu.quaneno.tasks.tracks.McTrackDelete;
import eu.quaneno.tasks.tracks.McTrackExportGpx;
import eu.quaneno.tasks.tracks.McTrackRename;
import eu.quaneno.tasks.tracks.McTrackSwitchVisible;
import eu.quaneno.tasks.tracks.McTracksMerge;

public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.MyViewHolder> {

    /**
     * Field initializers run in textual order, so this callback exists before fgHandler is built.
     * Swapping the two lines would hand the handler a null callback.
     */
    protected final Handler.Callback handlerCallback = setHandlerCallback();
    /**
     * Bound to the main looper, so notify calls run on the UI thread whichever thread posted them.
     */
    public Handler fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Stays null until setRecyclerView is called, so scrollTo fails before that.
     */
    private RecyclerView recyclerView;

    /**
     * Static entry point that takes the adapter explicitly, letting outside code route a Message
     * into the private handleMessage.
     */
    public static boolean handleCallbackMessage(TracksAdapter caller, Message msg) {
        return caller.handleMessage(msg);
    }

    /**
     * Code 1 refreshes every row, and code 2 refreshes the single row whose position is in arg1.
     * Other codes are ignored, and the result is always false.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                notifyDataSetChanged();
                break;
            }
            case 2: {
                notifyItemChanged(msg.arg1);
                break;
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // The count is read live from DataSet on every call, so any change there needs a matching
        // notify before the rows agree with it.
        return DataSet.getInstance().getTracksCount();
    }

    public void postNotifyDataSetChanged() {
        // obtainMessage takes a Message from the platform pool and sets its what field to 1.
        fgHandler.sendMessage(fgHandler.obtainMessage(1));
    }

    public void postNotifyItemChanged(int position) {
        // The position travels in arg1, and arg2 is unused. For example, postNotifyItemChanged(3)
        // gives what 2 and arg1 3, which ends in notifyItemChanged(3).
        fgHandler.sendMessage(fgHandler.obtainMessage(2, position, 0));
    }

    public void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public Handler.Callback setHandlerCallback() {
        return new MessageDispatcher(this, 7);
    }

    public void setRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Track track = DataSet.getInstance().getTrackByOrder(position);
        holder.textViewTrackLocalId.setText(Integer.toString(track.getLocalId()));
        holder.textViewTrackRemoteId.setText(Integer.toString(track.getRemoteId()));
        holder.textViewTrackOrigin.setText(track.isLocal() ? "local" : "server");
        holder.textViewTrackSize.setText(Integer.toString(track.getSize()));
        holder.textViewTrackSizeOnServer.setText(Integer.toString(track.getSizeOnServer()));
        holder.textViewInProgress.setText(Boolean.toString(track.isInProgress()));
        holder.textViewTrackName.setText(track.getName());

        holder.textViewTrackDate.setText(Utils.formatDate(track.getDateOrNow()));
        holder.textViewTrackTime.setText(Utils.formatTimeAndZone(track.getDateOrNow()));

        holder.textViewTrackDistance.setText(Utils.formatDistanceWithUnits(track.getDistance()));
        holder.textViewTrackDuration.setText(Utils.formatDurationHours(track.getDuration()));
        // The minimum distance is shown as the raw number with an "m" suffix, without the unit
        // formatting used for the total distance.
        holder.textViewTrackMinDistance.setText(track.getMinDistance() + "m");
        // An alpha of 1.0 shows an icon as active and 0.3 dims it. Dimmed icons stay clickable
        // except for the delete icon.
        holder.iconVisibility.setAlpha(track.isReportedVisible() ? 1.0f : 0.3f);
        // Dimmed when there is no predecessor; mergeWithPredecessor repeats that check on tap.
        holder.iconCombine.setAlpha(track.getPredecessorTrack() == null ? 0.3f : 1.0f);
        // Dimmed only when both the local and the server point counts are at most 1. For example,
        // a size of 1 with 5 on the server leaves the icon at full alpha.
        holder.iconCreateRoute.setAlpha(track.getSize() <= 1 && track.getSizeOnServer() <= 1 ? 0.3f : 1.0f);
        holder.iconDelete.setAlpha(track.isInProgress() ? 0.3f : 1.0f);
        // Disabling the view stops its click listener from firing, so a track in progress cannot
        // be deleted from this row.
        holder.iconDelete.setEnabled(!track.isInProgress());
        holder.viewGroup.invalidate();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        return new MyViewHolder(viewGroup); // holder will have the whole item as parent
    }

    /**
     * Clicks reach this holder only through the TracksClickListener objects created below. The
     * holder's own onClick is not set on any view here.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewGroup viewGroup;
        TextView textViewTrackLocalId, textViewTrackRemoteId, textViewTrackOrigin, textViewTrackSize, textViewTrackSizeOnServer, textViewInProgress;
        TextView textViewTrackName, textViewTrackDate, textViewTrackTime,textViewTrackDistance, textViewTrackDuration, textViewTrackMinDistance;
        View iconVisibility, iconCombine, iconExport, iconDelete, iconCreateRoute;

        public MyViewHolder(ViewGroup parent) {
            super(parent);

            // Every view is looked up inside the inflated item, so each holder owns its own set of
            // widgets.
            viewGroup = parent.findViewById(R.id.itemTracks);
            textViewTrackLocalId = parent.findViewById(R.id.textViewTrackLocalId);
            textViewTrackRemoteId = parent.findViewById(R.id.textViewTrackRemoteId);
            textViewTrackOrigin = parent.findViewById(R.id.textViewTrackOrigin);
            textViewTrackSize = parent.findViewById(R.id.textViewTrackSize);
            textViewTrackSizeOnServer = parent.findViewById(R.id.textViewTrackSizeOnServer);
            textViewInProgress = parent.findViewById(R.id.textViewTrackIsInProgress);

            textViewTrackName = parent.findViewById(R.id.textViewTrackName);
            textViewTrackDate = parent.findViewById(R.id.textViewTrackDate);
            textViewTrackTime = parent.findViewById(R.id.textViewTrackTime);
            textViewTrackDistance = parent.findViewById(R.id.textViewTrackDistance);
            textViewTrackDuration = parent.findViewById(R.id.textViewTrackDuration);
            textViewTrackMinDistance = parent.findViewById(R.id.textViewTrackMinDistance);

            // A tap anywhere on the row uses index 0, which TracksClickListener maps to renaming
            // the track.
            viewGroup.setOnClickListener(new TracksClickListener(this, 0));

            iconVisibility = parent.findViewById(R.id.iconVisibility);
            // Each index here must match the switch in TracksClickListener. For example, 1
            // switches visibility and 2 merges.
            iconVisibility.setOnClickListener(new TracksClickListener(this, 1));
            TooltipCompat.setTooltipText(iconVisibility, "Display on map");

            iconCombine = parent.findViewById(R.id.iconCombine);
            iconCombine.setOnClickListener(new TracksClickListener(this, 2));
            TooltipCompat.setTooltipText(iconCombine, "Merge with the preceding");

            iconCreateRoute = parent.findViewById(R.id.iconCreateRoute);
            iconCreateRoute.setOnClickListener(new TracksClickListener(this, 3));
            TooltipCompat.setTooltipText(iconCreateRoute, "Create a route from this");

            iconExport = parent.findViewById(R.id.iconExport);
            iconExport.setOnClickListener(new TracksClickListener(this, 4));
            TooltipCompat.setTooltipText(iconExport, "Export to GPX");

            iconDelete = parent.findViewById(R.id.iconDelete);
            // Index 5 is not one of that switch's cases, so it reaches deletion through the
            // switch's default branch.
            iconDelete.setOnClickListener(new TracksClickListener(this, 5));
            TooltipCompat.setTooltipText(iconDelete, "Delete the track");
        }

        /**
         * These static wrappers exist because TracksClickListener is a separate class and cannot
         * call the holder's private methods.
         */
        public static void onCreateRouteClicked(MyViewHolder holder, View v) {
            holder.createRouteFromTrack(v);
        }

        public static void onVisibilityClicked(MyViewHolder holder, View v) {
            holder.toggleVisibility(v);
        }

        public static void onMergeClicked(MyViewHolder holder, View v) {
            holder.mergeWithPredecessor(v);
        }

        public static void onDeleteClicked(MyViewHolder holder, View v) {
            holder.deleteTrack(v);
        }

        public static void onExportClicked(MyViewHolder holder, View v) {
            holder.exportGpx(v);
        }

        public static void onRenameClicked(MyViewHolder holder, View v) {
            holder.renameTrack(v);
        }

        @Override
        public void onClick(View v) {
            // don't use this
        }

        private void renameTrack(View v) {
            // The position is read at tap time, so it follows moves since binding. It is
            // RecyclerView.NO_POSITION (-1) when the holder has no current position, and that
            // value goes to getTrackByOrder unchecked.
            int position = this.getBindingAdapterPosition();
            Track track = DataSet.getInstance().getTrackByOrder(position);
            Mc_Orchestrator.enqueue(new McTrackRename().setTrack(track));
        }

        private void toggleVisibility(View v) {
            Mc_Orchestrator.enqueue(new McTrackSwitchVisible().setTrack(DataSet.getInstance().getTrackByOrder(this.getBindingAdapterPosition())));
        }

        private void mergeWithPredecessor(View v) {
            int position = this.getBindingAdapterPosition();
            Track track = DataSet.getInstance().getTrackByOrder(position);

            // A merge starts only when a predecessor exists and no other merge is running. The
            // flag is set before the task is queued, so later merge taps do nothing until the flag
            // is cleared.
            if (track.getPredecessorTrack() != null && !DataSet.getInstance().isTrackMergeInProgress()) {
                DataSet.getInstance().setTrackMergeInProgress(true);
                // The predecessor is the next track in date order, so the tapped (older) track goes
                // in as track1 and the predecessor as track2.
                Mc_Orchestrator.enqueue(new McTracksMerge()
                        .setTrack1(track)
                        .setTrack2(track.getPredecessorTrack())
                );
            }
        }

        private void createRouteFromTrack(View v) {
            int position = this.getBindingAdapterPosition();
            Track track = DataSet.getInstance().getTrackByOrder(position);
            // The task is queued whatever the point counts are; the dimmed icon set in
            // onBindViewHolder does not block the tap.
            Mc_Orchestrator.enqueue(new McRouteCreateFromTrack().setTrack(track));
        }

        private void exportGpx(View v) {
            int position = this.getBindingAdapterPosition();
            Track track = DataSet.getInstance().getTrackByOrder(position);
            Mc_Orchestrator.enqueue(new McTrackExportGpx().setTrack(track));
        }

        private void deleteTrack(View v) {
            int position = this.getBindingAdapterPosition();
            Track track = DataSet.getInstance().getTrackByOrder(position);
            // No in-progress check is made here; disabling the icon in onBindViewHolder is the
            // guard.
            Mc_Orchestrator.enqueue(new McTrackDelete().setTrack(track));
        }
    }
}
