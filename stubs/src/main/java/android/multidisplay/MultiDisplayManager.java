package android.multidisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for vivo's framework service android.multidisplay.MultiDisplayManager (dual-screen phones: which display,
 * front 0 or back 1, has the user's focus). The host registers one as system service "multidisplay" and calls
 * setFocusedDisplayId when the user turns the phone to the other screen; the listeners are told.
 */
public class MultiDisplayManager {

    public interface FocusDisplayListener {
        void onFocusDisplayChanged(int focusDisplayId);
    }

    private final List<FocusDisplayListener> listeners = new ArrayList<>();
    private int focusedDisplayId;

    public void registerFocusDisplayListener(FocusDisplayListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterFocusDisplayListener(FocusDisplayListener listener) {
        listeners.remove(listener);
    }

    public int getFocusedDisplayId() {
        return focusedDisplayId;
    }

    public void setFocusedDisplayId(int displayId) {
        focusedDisplayId = displayId;
        for (FocusDisplayListener listener : new ArrayList<>(listeners)) {
            listener.onFocusDisplayChanged(displayId);
        }
    }
}
