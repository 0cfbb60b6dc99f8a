package handler;

import android.os.Handler;
import android.os.Message;

import eu.quaneno.sensors.BatteryWatchDog;
import eu.quaneno.ui.adapters.TracksAdapter;

/**
 * Object because each kind carries a different owner type, so the cast at dispatch must match
 * kind.
 */
public final class MessageDispatcher implements Handler.Callback {
    public final Object owner;
    public final int kind;

    public MessageDispatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Kind 1 is BatteryWatchDog and kind 7 TracksAdapter. Any other kind leaves the message
        // to the Handler's own handleMessage.
        switch (kind) {
            case 1: return BatteryWatchDog.dispatchMessage((BatteryWatchDog) this.owner, msg);
            case 7: return TracksAdapter.handleCallbackMessage((TracksAdapter) this.owner, msg);
            default: return false;
        }
    }
}
