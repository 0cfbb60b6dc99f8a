/*
 * Uploads one chat message through the API client and handles the server's reply code. process
 * hands the task itself to uploadChatMessage and then waits for input. setMessageRemoteId then
 * acts on the reply: a non-negative value chains a task that stores that remote id on the message.
 * Codes -1 and -3 chain a warning dialog, and -2 makes the task ready again with a delay.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

public class McChatUploadMessage extends Mc_ApiTask {

    private ChatMessage chatMessage;


    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != getClass()) return false;

        // Tasks are equal if they upload the same message
        McChatUploadMessage other = (McChatUploadMessage) obj;
        // Compares message references, so two tasks are equal only when they hold the very same
        // ChatMessage object, not merely equal contents.
        return other.getMessage() == getMessage();
    }

    public ChatMessage getMessage() {
        return chatMessage;
    }

    @Override
    public void process() {

        Utils.checkNonNull(
                chatMessage,
                "Need to call setMessage before enqueueing task"
        );

        getApiClient().uploadChatMessage(this);
        markWaitingInput();
    }

    public McChatUploadMessage setMessage(ChatMessage message) {
        Utils.checkNonNull(message, "ChatMessage cannot be null");
        this.chatMessage = message;
        return this;
    }

    public void setMessageRemoteId(int messageRemoteId, Collection<Mc_Task> inputTasks) {

        if (messageRemoteId >= 0) {
            addAfterSelfInChain(
                    new McChatSetMessageRemoteId()
                            .setMessage(chatMessage)
                            .setMessageRemoteId(messageRemoteId)
            );
        } else if (messageRemoteId == -1) {
            addAfterSelfInChain(
                    new McUiWarning()
                            .setTitle("Chat message failed")
                            .setMessage("Chat message could not be stored on server because identified as duplicate.")
            );
        } else if (messageRemoteId == -2) {
            // For -2 the task is marked ready again, and its next run is pushed 5000 ms ahead.
            markReady();
            setExecutionDelay(5000L);
        } else if (messageRemoteId == -3) {
            addAfterSelfInChain(
                    new McUiWarning()
                            .setTitle("Chat message failed")
                            .setMessage("Chat message could not be stored on server.")
            );
        }

        // Reached on every branch, including codes below -3 that match none of the conditions;
        // those codes chain no follow-up task at all.
        done_all_schedule(inputTasks);
    }
}
