/*
 * Routes each broadcast to the branch chosen by the type given at construction. target is cast to
 * whatever that branch expects, so a type and target that do not match throw ClassCastException
 * when a broadcast arrives.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.capacitorjs.plugins.share.SharePlugin;
import com.pelvoto.plugins.wechat.WechatPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CoreAndroid;

public final class PluginBroadcastReceiver extends BroadcastReceiver {

    /**
     * Selects the branch in onReceive. Values 0, 1 and 2 have their own cases, and every other
     * value takes the share branch.
     */
    public final int type;

    /**
     * Holds the object each branch casts to its expected class: a WechatPlugin, WebSettings,
     * CoreAndroid or SharePlugin. It must agree with type.
     */
    public final Object target;

    public PluginBroadcastReceiver(int type, Object target) {
        super();

        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            // Passes the whole intent to the Wechat plugin's static dispatcher along with the
            // target.
            case 0 -> WechatPlugin.dispatchResponse((WechatPlugin) target, intent);

            case 1 -> ((WebSettings) target).getUserAgentString();

            // Posts the phone state to the plugin manager under "telephone" as ringing, offhook or
            // idle; other states and other actions are ignored. Arrow cases do not fall through to
            // default.
            case 2 -> {
                if (intent != null) {
                    if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                            // The state is compared by equals against the three TelephonyManager
                            // constants. An unrecognized value posts nothing.
                            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                            // The cast checks for CoreAndroid, but the result is held as a
                            // CordovaPlugin, which is enough to reach its webView.
                            CordovaPlugin plugin = (CoreAndroid) target;

                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                plugin.webView.getPluginManager().postMessage("telephone", "ringing");
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                plugin.webView.getPluginManager().postMessage("telephone", "offhook");
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                plugin.webView.getPluginManager().postMessage("telephone", "idle");
                            }
                        }
                    }
                }
            }

            // Every type other than 0 to 2 treats target as a SharePlugin; from API 33 the
            // component comes from the typed getParcelableExtra, below it from
            // SharePlugin.getLegacyChosenComponent.
            default -> {
                // The version check is needed because the typed getParcelableExtra overload exists
                // only from this level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // If the intent lacks the chosen-component extra, getParcelableExtra returns
                    // null, and that null is passed to setChosenComponent unchanged.
                    SharePlugin.setChosenComponent((SharePlugin) target, intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class));
                } else {
                    SharePlugin.setChosenComponent((SharePlugin) target, SharePlugin.getLegacyChosenComponent((SharePlugin) target, intent));
                }
            }
        }
    }
}
