/*
 * Shows the events of the DataSet singleton as list rows with their ids, dates, route, user role,
 * status and timing settings, and turns taps on a row or its icons into tasks enqueued on
 * Mc_Orchestrator. Refresh requests can come from any thread: postNotifyDataSetChanged and
 * postNotifyItemChanged send messages to a handler on the main looper, whose callback calls the
 * matching notify method. Each tap finds its event by the row's binding position at the moment of
 * the click, so it follows the data set's current order.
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

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.dataset.McDataSetSwitchEventWatching;
import eu.quaneno.tasks.events.McEventDelete;
import eu.quaneno.tasks.events.McEventLifecycleJoin;
import eu.quaneno.tasks.events.McEventLifecycleLeave;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.ui.pages.EventEditPage;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.MyViewHolder> {
  /**
   * This is declared before fgHandler because field initializers run in source order; swapped, the
   * handler would be built with a null callback.
   */
  protected final Handler.Callback handlerCallback = setHandlerCallback();
  /**
   * Bound to the main looper, so the notify calls it triggers run on the UI thread whichever
   * thread posts the message.
   */
  public Handler fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);
  private RecyclerView recyclerView;

  @Override
  public int getItemCount() {
    return DataSet.getInstance().getEventsCount();
  }

  /**
   * Message what=1 makes the callback call notifyDataSetChanged.
   */
  public void postNotifyDataSetChanged() {
    // 1: whole data set changed
    fgHandler.sendMessage(fgHandler.obtainMessage(1));
  }

  /**
   * Message what=2 carries the position in arg1; e.g. posting position 3 leads to
   * notifyItemChanged(3) on the main thread.
   */
  public void postNotifyItemChanged(int position) {
    // 2: single item changed, position in arg1
    fgHandler.sendMessage(
        fgHandler.obtainMessage(2, position, 0));
  }

  /**
   * recyclerView is set only by setRecyclerView, which must be called before scrolling.
   */
  public void scrollTo(int position) {
    recyclerView.scrollToPosition(position);
  }

  @SuppressLint("NotifyDataSetChanged")
  public Handler.Callback setHandlerCallback() {
    return (Message msg) -> {
      switch (msg.what) {
        case 1:
          notifyDataSetChanged();
          break;
        case 2:
          notifyItemChanged(msg.arg1);
          break;
      }

      return false;
    };
  }

  public void setRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(final MyViewHolder holder, int position) {
    // The position maps to an event through the data set's ordering, the same lookup the click
    // handlers use.
    final Event event = DataSet.getInstance().getEventByOrder(position);

    holder.textViewEventLocalId.setText(Integer.toString(event.getLocalId()));

    holder.textViewEventRemoteId.setText(Integer.toString(event.getRemoteId()));
    holder.textViewEventVersion.setText(Integer.toString(event.getVersion()));
    holder.textViewEventName.setText(event.getName());
    holder.textViewEventStartDate.setText(Utils.formatDateTimeAndZone(event.getStartDate()));
    holder.textViewEventEndDate.setText(Utils.formatDateTimeAndZone(event.getEndDate()));

    holder.textViewRouteName.setText(event.getRouteName());
    holder.textViewDistance.setText(event.getRouteDistance());
    holder.textViewRouteVisibility.setText(event.getRouteDisplayLabel());

    holder.textViewUserRole.setText(event.getUserRoleLabel());
    holder.textViewUserEventNick.setText(event.getUserEventNick());
    holder.textViewUserStatus.setText(event.getUserStatusLabel());

    holder.textViewGpsInterval.setText(Utils.formatTimeHourToSecondFriendly(event.getGpsInterval()));
    holder.textViewMinDistance.setText(Utils.formatDistanceWithUnits(event.getMinDistance()));
    holder.textViewSyncInterval.setText(
        Utils.formatTimeHourToSecondFriendly(event.getSyncInterval()));

    // The visibility icon is dimmed to 0.3 unless this exact event object is the watched one, but
    // it is never disabled, so any event can still be switched to.
    holder.iconVisibility.setAlpha(
        DataSet.getInstance().getEventWatching() == event ? 1.0f : 0.3f);

    // Join, leave and delete icons are both dimmed and disabled when the event disallows the
    // action, so their taps reach the handlers only while the action is allowed.
    holder.iconJoin.setAlpha(event.canBeJoined() ? 1.0f : 0.3f);
    holder.iconJoin.setEnabled(event.canBeJoined());

    holder.iconLeave.setAlpha(event.canBeLeft() ? 1.0f : 0.3f);
    holder.iconLeave.setEnabled(event.canBeLeft());

    holder.iconDelete.setAlpha(event.couldBeDeleted() ? 1.0f : 0.3f);
    holder.iconDelete.setEnabled(event.couldBeDeleted());

    holder.viewGroup.invalidate();
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
        .inflate(R.layout.listitem_event, parent, false);
    return new MyViewHolder(v);
  }

  public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ViewGroup viewGroup;

    TextView textViewEventLocalId;
    TextView textViewEventRemoteId;
    TextView textViewEventVersion;
    TextView textViewEventName;
    TextView textViewEventStartDate;
    TextView textViewEventEndDate;

    TextView textViewRouteName;
    TextView textViewDistance;
    TextView textViewRouteVisibility;

    TextView textViewUserRole;
    TextView textViewUserEventNick;
    TextView textViewUserStatus;
    TextView textViewGpsInterval;
    TextView textViewMinDistance;
    TextView textViewSyncInterval;

    View iconVisibility;
    View iconJoin;
    View iconLeave;
    View iconDelete;

    public MyViewHolder(ViewGroup v) {
      super(v);

      viewGroup = (ViewGroup) v.findViewById(R.id.listItemEventViewGroup);
      textViewEventLocalId = (TextView) v.findViewById(R.id.listItemEventLocalId);

      textViewEventRemoteId = (TextView) v.findViewById(R.id.listItemEventRemoteId);
      textViewEventVersion = (TextView) v.findViewById(R.id.listItemEventVersion);
      textViewEventName = (TextView) v.findViewById(R.id.listItemEventName);
      textViewEventStartDate = (TextView) v.findViewById(R.id.listItemEventStartDate);
      textViewEventEndDate = (TextView) v.findViewById(R.id.listItemEventEndDate);

      textViewRouteName = (TextView) v.findViewById(R.id.listItemRouteName);
      textViewDistance = (TextView) v.findViewById(R.id.listItemRouteDistance);
      textViewRouteVisibility = (TextView) v.findViewById(R.id.listItemRouteVisibility);

      textViewUserRole = (TextView) v.findViewById(R.id.listItemRole);
      textViewUserEventNick = (TextView) v.findViewById(R.id.listItemEventNick);
      textViewUserStatus = (TextView) v.findViewById(R.id.listItemEventStatus);
      textViewGpsInterval = (TextView) v.findViewById(R.id.listItemGpsInterval);
      textViewMinDistance = (TextView) v.findViewById(R.id.listItemEventMinDistance);
      textViewSyncInterval = (TextView) v.findViewById(R.id.listItemSyncInterval);

      // Assign the listener to the whole item
      viewGroup.setOnClickListener(this::editEvent);

      // Each icon gets its own handler and tooltip, separate from the whole-row tap that opens the
      // editor.
      iconVisibility = v.findViewById(R.id.listItemEventVisibility);
      iconVisibility.setOnClickListener(this::watchEvent);
      TooltipCompat.setTooltipText(iconVisibility, "Watch event");

      iconJoin = v.findViewById(R.id.listItemEventJoinEvent);
      iconJoin.setOnClickListener(this::joinEvent);
      TooltipCompat.setTooltipText(iconJoin, "Join event");

      iconLeave = v.findViewById(R.id.listItemEventLeaveEvent);
      iconLeave.setOnClickListener(this::leaveEvent);
      TooltipCompat.setTooltipText(iconLeave, "Leave event");

      iconDelete = v.findViewById(R.id.listItemEventDeleteEvent);
      iconDelete.setOnClickListener(this::deleteEvent);
      TooltipCompat.setTooltipText(iconDelete, "Delete event");
    }

    /**
     * The position is read at click time, not bind time, so a row that was reused or moved after
     * binding acts on the event it now shows.
     */
    private void leaveEvent(View view) {
      int eventPosition = getBindingAdapterPosition();
      final Event event = DataSet.getInstance().getEventByOrder(eventPosition);
      Mc_Orchestrator.enqueue(new McEventLifecycleLeave().setEvent(event));
    }

    private void watchEvent(View view) {
      int eventPosition = getBindingAdapterPosition();
      final Event event = DataSet.getInstance().getEventByOrder(eventPosition);
      Mc_Orchestrator.enqueue(new McDataSetSwitchEventWatching().setEvent(event));
    }

    /**
     * Only editable events open the edit page; tapping a row whose event is not editable does
     * nothing.
     */
    private void editEvent(View view) {
      int eventPosition = getBindingAdapterPosition();
      final Event event = DataSet.getInstance().getEventByOrder(eventPosition);
      if (event.isEditable()) {
        Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new EventEditPage(event)));
      }
    }

    private void deleteEvent(View view) {
      int eventPosition = getBindingAdapterPosition();
      final Event event = DataSet.getInstance().getEventByOrder(eventPosition);
      Mc_Orchestrator.enqueue(new McEventDelete().setEvent(event));
    }

    private void joinEvent(View view) {
      int eventPosition = getBindingAdapterPosition();
      final Event event = DataSet.getInstance().getEventByOrder(eventPosition);
      Mc_Orchestrator.enqueue(new McEventLifecycleJoin().setEvent(event));
    }

    /**
     * Row and icon taps go through the method references set in the constructor, not through this
     * method.
     */
    @Override
    public void onClick(View view) {

    }
  }
}
