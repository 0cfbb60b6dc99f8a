/*
 * Hands every message sent to a Handler to McFragment's default handler and returns its result,
 * which tells the Handler whether the message was consumed.
 */
package app.main;

import android.os.Handler;
import android.os.Message;

import eu.quaneno.ui.McFragment;

public final class McHandlerCallback implements Handler.Callback {
    @Override
    public final boolean handleMessage(Message msg) {
        return McFragment.handleDefaultMessage(msg);
    }
}
