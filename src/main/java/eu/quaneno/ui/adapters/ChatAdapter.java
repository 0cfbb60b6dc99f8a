/*
 * Binds chat messages from a DataSet to list rows, building each row as one styled line of time,
 * sender nick, optional marker reference and content. The nick and role come from the current user
 * settings, the data set's competitor lookup or a fixed system label, and the role picks the row
 * background. Colors are read through the RecyclerView given to setRecyclerView, so that call must
 * happen before any row is bound.
 */
package eu.quaneno.ui.adapters;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.Competitor;
import eu.quaneno.model.DataSet;
import eu.quaneno.plus.Utils;
import eu.quaneno.ui.UiUtils;

/**
 * The adapter keeps no copy of the messages; the count and each item are read from the data set on
 * every call, so the data set's order defines row positions.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
  private final DataSet dataSet;
  private RecyclerView recyclerView;

  public ChatAdapter(DataSet dataSet) {
    this.dataSet = dataSet;
  }

  @Override
  public int getItemCount() {
    return dataSet.getChatMessagesCount();
  }

  public void scrollToBottom() {
    recyclerView.scrollToPosition(getItemCount() - 1);
  }

  public void setRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  @SuppressLint({"SetTextI18n", "NewApi"})
  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {
    final ChatMessage chatMessage = dataSet.getChatMessage(position);

    String nick;
    int role;

    // determine full nick (user)
    if (chatMessage.getUserId() == UserSettings.getInstance().getUserId()) {
      // The current user's own messages take their role from the watched event, or 0 when no event
      // is watched, which falls to the default bubble background.
      nick = "me";

      // found current user role
      if (dataSet.getEventWatching() != null) {
        role = dataSet.getEventWatching().getUserRole();
      } else {
        // role unknown
        role = 0;
      }
    } else if (chatMessage.getUserId() == 0) {
      // A user id of 0 is shown as a system sender and gets the coach background through role 1.
      nick = "System";

      role = 1; // coach
    } else {
      Competitor competitor = dataSet.getCompetitorById(chatMessage.getUserId());
      if (competitor == null) {
        // When no competitor matches the id, the raw id is shown as the nick, e.g. id 57 displays
        // "57: " with role 0.
        nick = String.valueOf(chatMessage.getUserId());
        role = 0; // unknown
      } else {
        nick = competitor.getNick();
        role = competitor.getRole();
      }
    }

    // determine background
    if (role == 1 || role == 12) {
      // coach or admin coach
      UiUtils.setDrawableBackground(holder.viewGroup, R.drawable.shape_chat_message_coach);
    } else {
      // competitor & default
      UiUtils.setDrawableBackground(holder.viewGroup, R.drawable.shape_chat_message_bubble);
    }

    final SpannableStringBuilder chatMessageItem = new SpannableStringBuilder();
    final ForegroundColorSpan usernameColorSpan = new ForegroundColorSpan(
        recyclerView.getResources().getColor((R.color.primary)));
    final ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(
        recyclerView.getResources().getColor((R.color.darksteel_gray)));
    final ForegroundColorSpan markerColorSpan = new ForegroundColorSpan(
        recyclerView.getResources().getColor((R.color.red_lipstick)));
    // When the size span is set, the builder holds only the time text, so the span from 0 to
    // length shrinks just the time and its trailing space; the nick, marker and content appended
    // later keep full size.
    final RelativeSizeSpan timeRelativeSizeSpan = new RelativeSizeSpan(0.75f);
    chatMessageItem.append(Utils.formatDateTimeAdaptative(chatMessage.getT()) + " ", timeColorSpan,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Set smaller size to time
    chatMessageItem.setSpan(timeRelativeSizeSpan, 0, chatMessageItem.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Add nickname colored
    chatMessageItem.append(nick + ": ", usernameColorSpan,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // marker ref
    if (chatMessage.getMarkerRemoteId() > 0) {
      // Only a positive marker id is shown, in the lipstick red span; for id 42 the line reads
      // time, nick, "[42] " and then the content.
      chatMessageItem.append("[" + chatMessage.getMarkerRemoteId() + "] ", markerColorSpan,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // The content is appended with no span, so it keeps the TextView's default color and size.
    chatMessageItem.append(chatMessage.getContent());

    holder.textViewContent.setText(chatMessageItem);
    holder.viewGroup.invalidate();
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
        .inflate(R.layout.listitem_chat_message, parent, false);
    return new MyViewHolder(v);
  }

  public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ViewGroup viewGroup;

    TextView textViewContent;

    public MyViewHolder(ViewGroup v) {
      super(v);

      viewGroup = (ViewGroup) v.findViewById(R.id.listItemChatMessageContainer);
      textViewContent = (TextView) v.findViewById(R.id.listItemChatMessageContent);
    }

    @Override
    public void onClick(View view) {
    }
  }
}
