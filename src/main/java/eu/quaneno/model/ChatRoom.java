/*
 * Keeps a room's chat messages in one list that a ChatAdapter displays, and notifies the adapter
 * on each insert or removal. Ids below 1000000 come from the server. Locally created messages get
 * ids above 1000000 and are queued for upload. Server messages are inserted in id order, and
 * duplicates are dropped.
 */
package eu.quaneno.model;

import android.annotation.SuppressLint;

import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.chat.McChatUploadMessage;
import eu.quaneno.ui.adapters.ChatAdapter;

import java.util.ArrayList;

public class ChatRoom {

    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    private ChatAdapter chatAdapter;

    private int lastRemoteId;
    private int eventRemoteId = 0;
    private int lastPrivateId;


    public ChatRoom() {
        lastRemoteId = -1;
        // The base for private ids, so the first local message gets 1000001.
        lastPrivateId = 1000000;
    }

    public void clearMessages() {
        chatMessages.clear();
        eventRemoteId = -1;
        lastPrivateId = 1000000;
        lastRemoteId = -1;
    }

    public ChatMessage getMessageByPosition(int modelPosition) {
        return chatMessages.get(modelPosition);
    }

    public int getSize() {
        return chatMessages.size();
    }

    /**
     * Returns false only for a message whose id is already in the list. For example, with ids [3,
     * 5, 1000001] and the user's own message 6 carrying the same t as the local copy, the scan
     * removes 1000001, then stops at 5, and the result is [3, 5, 6].
     */
    public boolean handleNewMessage(ChatMessage message) {
        int newItemPosition;

        message.setEventRemoteId(eventRemoteId);
        final int messageId = message.getMessageId();

        // Local messages are appended at the end and uploaded under their private id.
        if (messageId == -1) { // Id is missing, created locally
            message.setMessageId(lastPrivateId + 1);
            lastPrivateId++;
            Mc_Orchestrator.enqueue(new McChatUploadMessage().setMessage(message));
            newItemPosition = chatMessages.size();
        } else {
            lastRemoteId = Math.max(lastRemoteId, messageId);

            if (message.getUserId() == UserSettings.getInstance().getUserId()) {
                newItemPosition = -1;
                // Scanning backwards makes removal at i safe, because the earlier indexes it still
                // has to visit do not shift.
                for (int i = chatMessages.size() - 1; i >= 0; i--) {
                    final ChatMessage chatMessage = chatMessages.get(i);
                    final int chatMessageId = chatMessage.getMessageId();
                    if (chatMessageId == messageId) {
                        return false; // a duplicated message
                    } else if (chatMessageId < 1000000) {
                        if (chatMessageId < messageId) {
                            newItemPosition = i + 1;
                            break;
                        }
                    } else {
                        // a locally created copy of the same message is replaced
                        if (chatMessage.getT() == message.getT()) {
                            chatMessages.remove(i);
                            DataSetDbAdapter.getInstance().deleteChatMessage(chatMessage);
                            if (chatAdapter != null) {
                                chatAdapter.notifyItemRemoved(i);
                            }
                        }
                    }
                }
                // When no smaller server id exists, the message goes to the front.
                if (newItemPosition == -1) {
                    newItemPosition = 0;
                }
            } else {
                newItemPosition = -1;
                for (int i = chatMessages.size() - 1; i >= 0; i--) {
                    final ChatMessage chatMessage = chatMessages.get(i);
                    final int chatMessageId = chatMessage.getMessageId();
                    if (chatMessageId == messageId) {
                        return false; // a duplicated message
                    } else if (chatMessageId < messageId) {
                        newItemPosition = i + 1;
                        break;
                    }
                }
                if (newItemPosition == -1) {
                    newItemPosition = 0;
                }
            }
        }
        chatMessages.add(newItemPosition, message);
        if (chatAdapter != null) {
            chatAdapter.notifyItemInserted(newItemPosition);
            chatAdapter.scrollToBottom();
        }
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setChatAdapter(ChatAdapter chatAdapter) {
        this.chatAdapter = chatAdapter;
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setChatMessages(ArrayList<ChatMessage> chatMessages) {
        // The given list is held, not copied. Local messages are expected to come last.
        this.chatMessages = chatMessages;

        final int size = chatMessages.size();
        if (size != 0) {
            // For example, ids [2, 7, 1000003] give lastPrivateId 1000003 and lastRemoteId 7. If
            // the list has no server id, lastRemoteId keeps its previous value.
            lastPrivateId = Math.max(chatMessages.get(size - 1).getMessageId(), 1000000);

            for (int i = size - 1; i >= 0; i--) {
                int chatMessageId = chatMessages.get(i).getMessageId();
                if (chatMessageId < 1000000) {
                    lastRemoteId = chatMessageId;
                    break;
                }
            }

        } else {
            lastRemoteId = -1;
            lastPrivateId = 1000000;
        }

        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    public void setEventRemoteId(int eventRemoteId) {
        this.eventRemoteId = eventRemoteId;
    }
}
