/*
 * Connects a Capacitor web layer to the WeChat Open SDK for login, payment, sharing, opening the
 * app and launching mini programs. load reads appId from the plugin config. When that appId is
 * non-empty, load creates and registers the SDK API, and it then registers a broadcast receiver.
 * Most call methods check that the API exists, build an SDK request from the call's options and
 * hand it to sendRequest, which parks the call in pendingCall. The parked call is settled by
 * whichever reply arrives while the slot is still set: onResp, or an intent passed through
 * dispatchResponse. Both paths clear the slot before they resolve or reject.
 */
package com.pelvoto.plugins.wechat;

import receiver.PluginBroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin implements IWXAPIEventHandler {

    private static final String TAG = "WechatPlugin";

    /**
     * Created once by initializeWeChat. Every plugin method except initialize and
     * refreshAccessToken rejects while this is null.
     */
    private IWXAPI api;
    /**
     * Set from config in load and replaced by a non-empty appId passed to initialize. It is also
     * copied into each PayReq.
     */
    private String appId;
    /**
     * Holds one call at a time that is waiting for a WeChat reply. sendRequest overwrites it, and
     * onResp or handleWeChatResponseData clear it before settling the call.
     */
    private PluginCall pendingCall;

    private BroadcastReceiver wechatReceiver;

    /**
     * Edge length in pixels for thumbnails. A bitmap is scaled to this size when either of its
     * sides is larger.
     */
    private static final int THUMB_SIZE = 150;

    @Override
    public void load() {
        super.load();
        // Configuration must load first because autoInitializeIfConfigured reads the appId that it
        // sets.
        loadConfiguration();
        autoInitializeIfConfigured();
        registerWeChatReceiver();
    }

    @Override
    public void handleOnDestroy() {
        // Guarded because the field is only set after registerWeChatReceiver has run.
        if (wechatReceiver != null) {
            getContext().unregisterReceiver(wechatReceiver);
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        String appId = call.getString("appId");
        // A non-empty appId from the call replaces the configured one. A null or empty value keeps
        // the config value, so initialize with no options works when the config supplies appId.
        if (appId != null && !appId.isEmpty()) {
            this.appId = appId;
        }

        if (this.appId.isEmpty()) {
            call.reject("WeChat appId is required");
            return;
        }

        // Repeated initialize calls reuse an existing API object and only run registerApp again
        // with the current appId.
        initializeWeChat();
        call.resolve();
    }

    @PluginMethod
    public void isWechatInstalled(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        boolean installed = api.isWXAppInstalled();
        JSObject result = new JSObject();
        result.put("installed", installed);
        call.resolve(result);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        // Only login rejects up front when WeChat is not installed; pay and the share methods go
        // straight to sending.
        if (!validateWeChatInstallation(call)) {
            return;
        }

        SendAuth.Req req = createAuthRequest(call);
        executeAuthRequest(call, req);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        PayReq request = createPaymentRequest(call);
        // createPaymentRequest returns null when any of its six required options is absent.
        if (request == null) {
            call.reject("Missing required payment parameters");
            return;
        }

        // Once sent, the call stays open until a response reaches onResp or the broadcast path.
        sendRequest(call, request, "Failed to send WeChat payment request");
        
        // A sent call is settled when WeChat responds
    }

    @PluginMethod
    public void shareText(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        String text = call.getString("text");
        if (text == null || text.isEmpty()) {
            call.reject("text is required");
            return;
        }

        // Scene defaults to the chat session when the caller omits it.
        int scene = call.getInt("scene", SendMessageToWX.Req.WXSceneSession);

        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The text also serves as the message description.
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;

        sendRequest(call, req, "Failed to send WeChat share request");
        
        // A sent call is settled when WeChat responds
    }

    @PluginMethod
    public void shareWebpage(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        String url = call.getString("webpageUrl");
        String title = call.getString("title");
        if (url == null || url.isEmpty() || title == null || title.isEmpty()) {
            call.reject("webpageUrl and title are required");
            return;
        }

        int scene = call.getInt("scene", SendMessageToWX.Req.WXSceneSession);

        // The description defaults to empty. A thumbnail that is absent or cannot be decoded
        // leaves thumbData unset instead of failing the call.
        WXMediaMessage msg = createWebpageMessage(
            url,
            title,
            call.getString("description", ""),
            call.getString("thumbnail")
        );

        SendMessageToWX.Req req = createShareRequest("webpage", msg, scene);

        sendRequest(call, req, "Failed to send WeChat share request");
        
        // A sent call is settled when WeChat responds
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        String imageData = call.getString("image");
        if (imageData == null || imageData.isEmpty()) {
            call.reject("image is required");
            return;
        }

        // The image may be a data URL, a file path or bare base64; processImageData returns null
        // for anything it cannot decode.
        Bitmap imageBitmap = processImageData(imageData);
        if (imageBitmap == null) {
            call.reject("Invalid image data");
            return;
        }

        int scene = call.getInt("scene", SendMessageToWX.Req.WXSceneSession);

        // When no thumbnail option is given, the thumbnail is derived from the full image.
        WXMediaMessage msg = createImageMessage(imageBitmap, call.getString("thumbnail"));

        SendMessageToWX.Req req = createShareRequest("img", msg, scene);

        sendRequest(call, req, "Failed to send WeChat share request");
    }

    @PluginMethod
    public void shareMiniProgram(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        String userName = call.getString("userName");
        String webpageUrl = call.getString("webpageUrl");
        if (userName == null || userName.isEmpty() || webpageUrl == null || webpageUrl.isEmpty()) {
            call.reject("userName and webpageUrl are required");
            return;
        }

        int scene = call.getInt("scene", SendMessageToWX.Req.WXSceneSession);

        // Path, title, description, type and thumbnail are read from the call inside the builder,
        // each with its own default.
        WXMediaMessage msg = createMiniProgramMessage(call, userName, webpageUrl);

        SendMessageToWX.Req req = createShareRequest("miniProgram", msg, scene);

        sendRequest(call, req, "Failed to send WeChat share request");
    }

    @PluginMethod
    public void openWechat(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        // Settled at once from the SDK's boolean result; no reply is awaited and pendingCall is
        // not touched.
        boolean opened = api.openWXApp();
        if (opened) {
            call.resolve();
        } else {
            call.reject("Failed to open WeChat");
        }
    }

    @PluginMethod
    public void launchMiniProgram(PluginCall call) {
        if (!checkAPIInitialized(call)) {
            return;
        }

        String userName = call.getString("userName");
        if (userName == null || userName.isEmpty()) {
            call.reject("userName is required");
            return;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = call.getString("path", "");
        // The path defaults to empty and the type to the SDK's release constant.
        req.miniprogramType = call.getInt("miniProgramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE);

        // Sent directly instead of through sendRequest. pendingCall stays as it was, so any later
        // reply from the mini program is not routed to this call.
        boolean success = api.sendReq(req);

        if (success) {
            // Resolve as soon as the request has been sent
            JSObject ret = new JSObject();
            ret.put("errCode", BaseResp.ErrCode.ERR_OK);
            call.resolve(ret);
        } else {
            call.reject("Failed to launch WeChat mini program");
        }
    }

    @PluginMethod
    public void refreshAccessToken(PluginCall call) {
        // Always rejects, and no SDK request is made.
        call.reject("refreshAccessToken should be implemented server-side");
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        PluginCall call = pendingCall;

        // A reply that arrives with no parked call, for example after launchMiniProgram, is
        // dropped.
        if (call == null) {
            return;
        }

        // Clearing the slot before settling means a duplicate reply through either path finds null
        // and is ignored.
        pendingCall = null;

        JSObject ret = new JSObject();
        // errCode and errMsg are always returned. On failure they travel as the rejection data,
        // with the numeric code given as the string error code.
        ret.put("errCode", resp.errCode);
        ret.put("errMsg", resp.errStr);

        int errCode = resp.errCode;
        
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            handleSuccessResponse(resp, call, ret);
        } else {
            call.reject("WeChat operation failed", String.valueOf(errCode), null, ret);
        }
    }

    private void initializeWeChat() {
        // The API object is created at most once, using the appId current at that time.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        }

        if (api != null) {
            // registerApp runs on every pass, including repeats from initialize.
            api.registerApp(appId);
        }
    }

    private void loadConfiguration() {
        // Defaults to an empty string, so the isEmpty checks here and in initialize can run even
        // when the config has no appId.
        appId = getConfig().getString("appId", "");
    }

    private void autoInitializeIfConfigured() {
        if (!appId.isEmpty()) {
            initializeWeChat();
        }
    }

    private boolean checkAPIInitialized(PluginCall call) {
        if (api == null) {
            call.reject("WeChat SDK not initialized");
            return false;
        }
        return true;
    }

    private boolean validateWeChatInstallation(PluginCall call) {
        if (!api.isWXAppInstalled()) {
            call.reject("WeChat is not installed");
            return false;
        }
        return true;
    }

    private SendAuth.Req createAuthRequest(PluginCall call) {
        // These defaults apply when the call omits scope or state. On success the state is copied
        // back into the result by handleSuccessResponse.
        String scope = call.getString("scope", "snsapi_userinfo");
        String state = call.getString("state", "wechat_sdk_capacitor");

        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;

        return req;
    }

    private void executeAuthRequest(PluginCall call, SendAuth.Req req) {
        sendRequest(call, req, "Failed to send WeChat auth request");
    }

    private void sendRequest(PluginCall call, BaseReq req, String failure) {
        // The call is parked before sending so that a reply can find it. If the send fails, the
        // slot is cleared so that no later reply settles a call that was already rejected.
        pendingCall = call;

        if (!api.sendReq(req)) {
            pendingCall = null;
            call.reject(failure);
        }
    }

    private void handleSuccessResponse(BaseResp resp, PluginCall call, JSObject ret) {
        // Only auth responses add code and state; other successful replies resolve with errCode
        // and errMsg only.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            ret.put("code", authResp.code);
            ret.put("state", authResp.state);
        }
        call.resolve(ret);
    }

    private WXMediaMessage createWebpageMessage(String url, String title, String description, String thumbnail) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // Thumbnail is optional; one that cannot be decoded is skipped silently.
        if (thumbnail != null && !thumbnail.isEmpty()) {
            Bitmap bitmap = processImageData(thumbnail);
            if (bitmap != null) {
                msg.thumbData = bitmapToByteArray(bitmap, true);
            }
        }

        return msg;
    }

    private WXMediaMessage createImageMessage(Bitmap imageBitmap, String thumbnail) {
        WXImageObject imgObj = new WXImageObject(imageBitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // A thumbnail option that fails to decode leaves thumbData unset; it does not fall back to
        // the main image.
        if (thumbnail != null && !thumbnail.isEmpty()) {
            Bitmap thumbBitmap = processImageData(thumbnail);
            if (thumbBitmap != null) {
                msg.thumbData = bitmapToByteArray(thumbBitmap, true);
            }
        } else {
            // The full image is only scaled into a copy here; see the recycle rule in
            // bitmapToByteArray.
            msg.thumbData = bitmapToByteArray(imageBitmap, true);
        }

        return msg;
    }

    private WXMediaMessage createMiniProgramMessage(PluginCall call, String userName, String webpageUrl) {
        String path = call.getString("path", "");
        String title = call.getString("title", "");
        String description = call.getString("description", "");
        // The type defaults to the release constant. Any integer the caller passes is used as
        // given.
        int miniProgramType = call.getInt("miniProgramType", WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE);

        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;
        miniProgram.miniprogramType = miniProgramType;
        miniProgram.userName = userName;
        miniProgram.path = path;

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;

        String thumbnail = call.getString("thumbnail");
        if (thumbnail != null && !thumbnail.isEmpty()) {
            Bitmap thumbBitmap = processImageData(thumbnail);
            if (thumbBitmap != null) {
                msg.thumbData = bitmapToByteArray(thumbBitmap, true);
            }
        }

        return msg;
    }

    private Bitmap processImageData(String imageData) {
        try {
            Bitmap originalBitmap = null;

            // The data URL must split on commas into exactly two parts, a header and a payload;
            // otherwise the result stays null.
            if (imageData.startsWith("data:image")) {
                String[] parts = imageData.split(",");
                if (parts.length == 2) {
                    byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
                    originalBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                }
            } else if (imageData.contains("/")) {
                File imageFile = new File(imageData);
                if (imageFile.exists()) {
                    originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                }
            } else {
                // Assume it's a base64 string
                byte[] decodedBytes = Base64.decode(imageData, Base64.DEFAULT);
                originalBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            }

            // BitmapFactory returns null for bytes it cannot decode, so null can come from here as
            // well as from the catch.
            return originalBitmap;
        } catch (Exception e) {
            // Base64.decode throws IllegalArgumentException on malformed input. That and any other
            // failure are logged and turned into null.
            Log.e(TAG, "Error processing image data", e);
            return null;
        }
    }

    private byte[] bitmapToByteArray(Bitmap bitmap, boolean shouldRecycle) {
        Bitmap scaledBitmap = bitmap;
        // If either side is over 150, the bitmap is scaled to exactly 150 by 150 and the aspect
        // ratio is not kept. For example, 600x300 becomes 150x150, while 120x90 is used as it is.
        if (bitmap.getWidth() > THUMB_SIZE || bitmap.getHeight() > THUMB_SIZE) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 85;
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

        // Each pass re-encodes at the current quality and then lowers it by 10. Passes run at 85,
        // 75, 65 and so on down to 15, and they stop once the JPEG fits in 32768 bytes or quality
        // drops to 5, so the output can still be over the limit.
        while (outputStream.toByteArray().length > 32768 && quality > 10) {
            outputStream.reset();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            quality -= 10;
        }

        // Only a copy scaled here is recycled. The caller's bitmap is never recycled, which keeps
        // imageBitmap usable by the WXImageObject in createImageMessage.
        if (shouldRecycle && scaledBitmap != bitmap) {
            scaledBitmap.recycle();
        }

        byte[] result = outputStream.toByteArray();

        try {
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing output stream", e);
        }

        return result;
    }

    private String buildTransaction(String type) {
        // The type tag is joined to the millisecond clock: "img" at clock 1234 gives "img1234".
        // Two requests of the same type in the same millisecond get the same value.
        return type + System.currentTimeMillis();
    }

    private SendMessageToWX.Req createShareRequest(String type, WXMediaMessage message, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(type);
        req.message = message;
        req.scene = scene;
        return req;
    }

    /**
     * Used only by the broadcast path; onResp builds its own result and includes no transaction.
     */
    private JSObject createResponseResult(int errCode, String errMsg, String transaction) {
        JSObject result = new JSObject();
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        result.put("transaction", transaction);
        return result;
    }

    private PayReq createPaymentRequest(PluginCall call) {
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String packageValue = call.getString("packageValue");
        String nonceStr = call.getString("nonceStr");
        // Only nulls are rejected, so empty strings pass. The timestamp is read as an integer and
        // sent as its decimal string, so 42 becomes "42".
        Integer timestamp = call.getInt("timestamp");
        String sign = call.getString("sign");

        if (partnerId == null || prepayId == null || packageValue == null || 
            nonceStr == null || timestamp == null || sign == null) {
            return null;
        }

        PayReq request = new PayReq();
        // appId comes from plugin state, not from the call.
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = String.valueOf(timestamp);
        request.sign = sign;

        return request;
    }

    private void registerWeChatReceiver() {
        wechatReceiver = new PluginBroadcastReceiver(0, this);
        IntentFilter intentFilter = new IntentFilter();
        // The action is scoped by the app's package name. For example, package com.example.app
        // listens for com.example.app.wxapi.ACTION_WXEVENT.
        intentFilter.addAction(getContext().getPackageName() + ".wxapi.ACTION_WXEVENT");
        
        // The receiver is registered as not exported on every API level
        ContextCompat.registerReceiver(getContext(), wechatReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void addAuthDataToResult(Intent intent, JSObject result) {
        String code = intent.getStringExtra("auth_code");
        String state = intent.getStringExtra("auth_state");
        // Missing extras are skipped instead of being written as null.
        if (code != null) {
            result.put("code", code);
        }
        if (state != null) {
            result.put("state", state);
        }
    }

    private void handleWeChatResponse(Intent intent) {
        // Without a parked call the whole intent is dropped, including any request data that would
        // have been logged.
        if (pendingCall == null) {
            return;
        }

        if (intent.hasExtra("resp_type")) {
            handleWeChatResponseData(intent);
        }
        // This is not an else-if, so an intent with both extras is first handled as a reply and
        // then logged as a request.
        if (intent.hasExtra("req_type")) {
            handleWeChatRequestData(intent);
        }
    }

    private void handleWeChatResponseData(Intent intent) {
        // Missing extras read as -1 for the integers and null for the strings.
        int type = intent.getIntExtra("resp_type", -1);
        int errCode = intent.getIntExtra("resp_errCode", -1);
        String errMsg = intent.getStringExtra("resp_errStr");
        String transaction = intent.getStringExtra("resp_transaction");

        PluginCall call = pendingCall;
        // Cleared before settling so that neither onResp nor a later intent can settle the same
        // call again.
        pendingCall = null;

        JSObject result = createResponseResult(errCode, errMsg, transaction);

        if (errCode == BaseResp.ErrCode.ERR_OK) {
            // Only auth responses get auth_code and auth_state copied, and only when present.
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                addAuthDataToResult(intent, result);
            }
            call.resolve(result);
        } else {
            call.reject("WeChat operation failed", String.valueOf(errCode), null, result);
        }
    }

    private void handleWeChatRequestData(Intent intent) {
        String transaction = intent.getStringExtra("req_transaction");
        int type = intent.getIntExtra("req_type", -1);
        Log.d(TAG, "Received WeChat request: type=" + type + ", transaction=" + transaction);
    }

    public static void dispatchResponse(final WechatPlugin plugin, final Intent intent) {
        // Static entry point that forwards an intent into this instance's private reply handling.
        plugin.handleWeChatResponse(intent);
    }
}
