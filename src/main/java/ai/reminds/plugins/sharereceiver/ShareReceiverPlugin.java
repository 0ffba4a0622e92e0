package ai.reminds.plugins.sharereceiver;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    /**
     * Call this to push share data to the JS layer.
     */
    public void notifyShareReceived(JSObject data) {
        // Emits to JS listeners of "shareReceived"; the caller supplies the payload as is.
        notifyListeners("shareReceived", data);
    }
}
