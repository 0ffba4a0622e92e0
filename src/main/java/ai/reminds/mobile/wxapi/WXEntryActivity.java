/*
 * Receives intents that the WeChat SDK sends to the app and passes them to the app as broadcasts.
 * onCreate finds the app id, first in this activity's manifest meta-data and then in a string
 * resource, builds wxApi and hands it the launching intent. The SDK then calls back onReq or
 * onResp, which copy the event fields into a broadcast with action
 * "<package>.wxapi.ACTION_WXEVENT" and finish the activity. onNewIntent reuses the wxApi built in
 * onCreate, so onCreate must run first.
 */
package ai.reminds.mobile.wxapi;

import ai.reminds.mobile.R;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat callback entry activity
 * Forwards WeChat requests and responses to the app as broadcasts
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Assigned once in onCreate and reused by onNewIntent for later intents sent to the same
     * instance.
     */
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get App ID from AndroidManifest.xml meta-data first
        String appId = null;
        try {
            PackageManager pm = getPackageManager();
            // Reads meta-data from this activity's own manifest entry, not from the application
            // element.
            ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                appId = bundle.getString("wechat_app_id");
                // An empty value is treated like a missing one so that the string-resource
                // fallback below still runs.
                if (appId == null || appId.isEmpty()) {
                    appId = null;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged; appId stays null and the resource lookup decides.
            Log.w("WXEntryActivity", "Failed to get meta-data", e);
        }

        // If meta-data is not available, try to read from string resources
        if (appId == null) {
            try {
                appId = getString(R.string.wechat_app_id);
            } catch (Exception e) {
                Log.e("WXEntryActivity", "Failed to get WeChat App ID from resources", e);
                // Without an app id from either source, onCreate ends with an unchecked exception
                // and the activity cannot start.
                throw new RuntimeException("WeChat App ID not configured properly", e);
            }
        }

        Log.d("WXEntryActivity", "Using WeChat App ID: " + appId);
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        try {
            Intent intent = getIntent();
            // A failure here is only logged; onReq and onResp are the only places that call
            // finish, so this path does not finish the activity.
            wxApi.handleIntent(intent, this);
        } catch (Exception e) {
            Log.e("WXEntryActivity", "onCreate error", e);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent returns this newest one rather than
        // the launching intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public final void onReq(BaseReq req) {
        // Deliver request info via broadcast, and let this activity finish
        Intent intent = new Intent(getPackageName() + ".wxapi.ACTION_WXEVENT");
        // Requests use "req_" keys and responses use "resp_" keys, so one receiver for the shared
        // action can tell them apart.
        intent.putExtra("req_type", req.getType());
        intent.putExtra("req_transaction", req.transaction);
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // Deliver response info via broadcast, and let this activity finish
        Intent intent = new Intent(getPackageName() + ".wxapi.ACTION_WXEVENT");
        intent.putExtra("resp_type", resp.getType());
        intent.putExtra("resp_errCode", resp.errCode);
        intent.putExtra("resp_errStr", resp.errStr);
        intent.putExtra("resp_transaction", resp.transaction);

        // If this is the authorization response
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            intent.putExtra("auth_code", authResp.code);
            intent.putExtra("auth_state", authResp.state);
        }

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
