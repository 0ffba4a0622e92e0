package receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import androidx.activity.i_2;

import com.capacitorjs.plugins.share.SharePlugin;
import com.pelvoto.plugins.wechat.WechatPlugin;

import org.apache.cordova.CoreAndroid;
import org.apache.cordova.p_2;

/**
 * One receiver for several plugins; type picks the behaviour, and target must be the matching
 * class or the cast throws ClassCastException.
 */
public final class PluginBroadcastReceiver extends BroadcastReceiver {

    public final int type;

    public final Object target;

    public PluginBroadcastReceiver(int type, Object target) {
        super();

        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0 -> WechatPlugin.c((WechatPlugin) target, intent);

            // Reads the user agent string and discards it.
            case 1 -> ((WebSettings) target).getUserAgentString();

            // Forwards the phone state to the plugin manager's k under "telephone" as ringing,
            // offhook or idle; other states and other actions are ignored. Arrow cases do not fall
            // through to default.
            case 2 -> {
                if (intent != null) {
                    if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                        if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                            p_2 plugin = (CoreAndroid) target;

                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                plugin.webView.getPluginManager().k("telephone", "ringing");
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                plugin.webView.getPluginManager().k("telephone", "offhook");
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                plugin.webView.getPluginManager().k("telephone", "idle");
                            }
                        }
                    }
                }
            }

            // Every type other than 0 to 2 treats target as a SharePlugin; from API 33 the
            // component comes from i_2.u, below it from SharePlugin.d.
            default -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    SharePlugin.c((SharePlugin) target, (ComponentName) i_2.u(intent));
                } else {
                    SharePlugin.c((SharePlugin) target, SharePlugin.d((SharePlugin) target, intent));
                }
            }
        }
    }
}
