/*
 * Exercises the WeChat plugin and the app's WXEntryActivity under Robolectric. Calls go in through
 * the bridge. WeChat's answers are simulated by serializing an SDK response into a Bundle, sending
 * it with the SDK's own MMessageActV2 so it arrives as an intent, and building WXEntryActivity
 * from that intent. Share and pay calls stay pending until such an answer arrives, which resolves
 * the pending call with the answer's fields or rejects it with a nonzero errCode. installWechat
 * registers a signed WeChat package, and tests that skip it see the sending methods fail.
 */
package com.pelvoto.plugins.wechat;

import static ai.reminds.mobile.AppHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.reminds.mobile.AppHost;
import ai.reminds.mobile.MainActivity;
import ai.reminds.mobile.wxapi.WXEntryActivity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {

    private MainActivity activity;
    private Bridge bridge;
    private AppHost.Recorder recorder;

    @Before
    public void start() {
        activity = AppHost.start(null);
        bridge = activity.getBridge();
        recorder = new AppHost.Recorder(bridge);
    }

    private void call(String method, JSObject data) throws Exception {
        AppHost.call(bridge, recorder, "Wechat", method, data);
    }

    private String rejection(String method, JSObject data) throws Exception {
        return AppHost.rejection(bridge, recorder, "Wechat", method, data);
    }

    private void initialize() throws Exception {
        // initialize must be the first resolved result, so later assertions count on from
        // recorder.ok size 1.
        call("initialize", new JSObject().put("appId", "wx1234567890"));
        assertEquals(1, recorder.ok.size());
    }

    /**
     * The six fields that pay takes; missingFieldsReject shows that pay rejects when given
     * partnerId alone.
     */
    private static JSObject payment() throws Exception {
        return new JSObject().put("partnerId", "p").put("prepayId", "pp").put("packageValue", "Sign=WXPay")
            .put("nonceStr", "n").put("timestamp", 1234).put("sign", "s");
    }

    /** Installs WeChat as the SDK checks it before it sends a request: signed, with its pay entry. */
    private void installWechat() throws Exception {
        // The signature is read by reflection from the SDK's own WX_APP_SIGNATURE constant, so the
        // installed package carries the value the SDK itself holds. The pay entry class name goes
        // into metaData. Without this package, calls fail as withoutWechatInstalledCallsFail
        // shows.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature(ReflectionHelpers.<String>getStaticField(
            Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat answers as it does on a device: an intent to the app's WXEntryActivity. */
    private void answerFromWechat(BaseResp resp) {
        // resp.toBundle writes the response in the SDK's bundle format, which is then delivered to
        // WXEntryActivity.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        sendFromWechat(bundle);
    }

    private void sendFromWechat(Bundle bundle) {
        // The message is addressed to this app's package and carries WeChat's token both in the
        // bundle and in args, as the SDK's message channel sends it.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(activity, args));
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from the shadow and WXEntryActivity is built from it by hand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        // create() alone must leave the entry activity finishing.
        assertTrue(entry.isFinishing());
        // Lets queued work run, so what the entry activity sent reaches the plugin before the
        // caller asserts.
        AppHost.idle();
    }

    @Test
    public void shareSettlesFromTheEntryActivitysBroadcast() throws Exception {
        installWechat();
        initialize();
        // shareWebpage does not resolve on sending: ok size stays at 1, which is the initialize
        // result.
        call("shareWebpage", new JSObject().put("webpageUrl", "https://example.com").put("title", "Example"));
        assertEquals(1, recorder.ok.size());

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.errStr = "ok";
        resp.transaction = "webpage1";
        answerFromWechat(resp);
        // ERR_OK arrives as errCode 0, errStr becomes errMsg, and the transaction is passed
        // through unchanged.
        JSObject result = last(recorder.ok);
        assertEquals(0, result.getInt("errCode"));
        assertEquals("ok", result.getString("errMsg"));
        assertEquals("webpage1", result.getString("transaction"));
    }

    @Test
    public void requestsAreRebroadcastInsideTheApp() {
        // A request from WeChat has no pending call to settle. The entry activity broadcasts it
        // instead, limited to the app's package, with the request's transaction under
        // req_transaction.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.transaction = "r1";
        req.message = new WXMediaMessage(new WXTextObject("hi"));
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        sendFromWechat(bundle);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Takes the most recent broadcast, the one sent when the entry activity handled the
        // request.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("ai.reminds.mobile.wxapi.ACTION_WXEVENT", broadcast.getAction());
        assertEquals("ai.reminds.mobile", broadcast.getPackage());
        assertEquals("r1", broadcast.getStringExtra("req_transaction"));
    }

    @Test
    public void failedAnswersRejectWithTheirCode() throws Exception {
        installWechat();
        initialize();
        // The pending call is a pay, yet a SendAuth response settles it, so the answer's type need
        // not match the call. ERR_USER_CANCEL reaches the caller as code "-2".
        call("pay", payment());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWechat(resp);
        assertEquals("-2", last(recorder.errors).getString("code"));
    }

    @Test
    public void onRespSettlesAnAuthAnswer() throws Exception {
        installWechat();
        initialize();
        call("shareText", new JSObject().put("text", "hello"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "st";
        ((WechatPlugin) bridge.getPlugin("Wechat").getInstance()).onResp(resp);
        JSObject result = last(recorder.ok);
        assertEquals("c0de", result.getString("code"));
        assertEquals("st", result.getString("state"));
        assertEquals(2, recorder.ok.size());
    }

    @Test
    public void sharesWaitForWechatsAnswer() throws Exception {
        installWechat();
        initialize();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 PNG is supplied in three forms: as a data URL, as a path to a file in the
        // app's files dir, and as bare base64, once also as a thumbnail.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        File file = new File(activity.getFilesDir(), "share.png");
        Files.write(file.toPath(), png.toByteArray());

        call("shareText", new JSObject().put("text", "hello"));
        call("shareImage", new JSObject().put("image", "data:image/png;base64," + base64));
        call("shareImage", new JSObject().put("image", file.getAbsolutePath()));
        call("shareImage", new JSObject().put("image", base64).put("thumbnail", base64));
        call("shareMiniProgram", new JSObject().put("userName", "gh_1").put("webpageUrl", "https://example.com").put("thumbnail", base64));
        // Only initialize has resolved and nothing has rejected. Each share was sent and is
        // waiting for WeChat's answer, which this test never delivers.
        assertEquals(1, recorder.ok.size());
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void callsNeedAnAppIdAndAnInitializedSdk() throws Exception {
        // Without appId, initialize rejects, so the loop finds every method still uninitialized.
        // refreshAccessToken rejects with its own message instead, even before initialize.
        assertEquals("WeChat appId is required", rejection("initialize", new JSObject()));
        for (String method : new String[] {"isWechatInstalled", "login", "pay", "shareText", "shareWebpage", "shareImage", "shareMiniProgram", "openWechat", "launchMiniProgram"}) {
            assertEquals("WeChat SDK not initialized", rejection(method, new JSObject()));
        }
        assertEquals("refreshAccessToken should be implemented server-side", rejection("refreshAccessToken", new JSObject()));
    }

    @Test
    public void withoutWechatInstalledCallsFail() throws Exception {
        // installWechat is not called here, so the SDK finds no WeChat. isWechatInstalled resolves
        // false and each sending method rejects with its own failure message.
        initialize();
        call("isWechatInstalled", new JSObject());
        assertFalse(last(recorder.ok).getBoolean("installed"));
        assertEquals("WeChat is not installed", rejection("login", new JSObject()));
        assertEquals("Failed to open WeChat", rejection("openWechat", new JSObject()));
        assertEquals("Failed to launch WeChat mini program", rejection("launchMiniProgram", new JSObject().put("userName", "gh_1")));
        assertEquals("Failed to send WeChat payment request", rejection("pay", payment()));
        String failed = "Failed to send WeChat share request";
        assertEquals(failed, rejection("shareText", new JSObject().put("text", "hi")));
        assertEquals(failed, rejection("shareWebpage", new JSObject().put("webpageUrl", "https://example.com").put("title", "Example")));
        // A base64 image that gets past image decoding, so shareImage fails only at sending,
        // unlike the bad path in missingFieldsReject.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        assertEquals(failed, rejection("shareImage", new JSObject().put("image", png)));
        assertEquals(failed, rejection("shareMiniProgram", new JSObject().put("userName", "gh_1").put("webpageUrl", "https://example.com")));
    }

    @Test
    public void missingFieldsReject() throws Exception {
        initialize();
        assertEquals("text is required", rejection("shareText", new JSObject()));
        assertEquals("webpageUrl and title are required", rejection("shareWebpage", new JSObject().put("webpageUrl", "https://example.com")));
        assertEquals("image is required", rejection("shareImage", new JSObject()));
        // A path that does not exist is reported as invalid image data, not as a missing image.
        assertEquals("Invalid image data", rejection("shareImage", new JSObject().put("image", "/no/such/file.png")));
        assertEquals("userName and webpageUrl are required", rejection("shareMiniProgram", new JSObject().put("userName", "gh_1")));
        assertEquals("Missing required payment parameters", rejection("pay", new JSObject().put("partnerId", "p")));
        assertEquals("userName is required", rejection("launchMiniProgram", new JSObject()));
    }
}
