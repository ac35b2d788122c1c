/*
 * Exercises the game's SDK glue under Robolectric: SDK callbacks turned into Unity messages, pay
 * parameters and config values parsed from text, language code tables, push message handling, and
 * the AES, Base64, MD5 and URL helpers. Each test reads results straight off the glue's return
 * values or off the list of messages sent to Unity.
 */
package com.minelor.GamePlatformSdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.minelor.GamePlatformExt.FirebaseMessage;
import com.minelor.engine.utils.network.NetUtils;
import com.minelor.enginenew.utils.system.LocaleUitls;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkGlueTest {

    /**
     * Each sent message is recorded as object name, callback name and payload; this returns the
     * latest one.
     */
    private static String[] lastUnityMessage() {
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    @Test
    public void sdkEventsReachUnityAsTheirCallbacks() throws Exception {
        UnityPlatformSdkListener listener = new UnityPlatformSdkListener(null, "SdkObject");
        // Code 1 reports init success with an empty payload, ignoring the text passed in.
        listener.OnResult(1, "ignored");
        assertArrayEquals(new String[]{"SdkObject", "OnInitSucCallback", ""}, lastUnityMessage());
        listener.OnResult(12, "card declined");
        assertArrayEquals(new String[]{"SdkObject", "OnPayFailedCallback", "card declined"}, lastUnityMessage());
        listener.OnResult(20, "hms");
        assertArrayEquals(new String[]{"SdkObject", "OnHuaweiSDKErrorCallBack", "hms"}, lastUnityMessage());
        // An unknown code such as 99 must send nothing, so the message count stays the same.
        int before = UnityPlayer.sentMessages.size();
        listener.OnResult(99, "unknown");
        assertEquals(before, UnityPlayer.sentMessages.size());

        listener.OnLoginResult(new LoginResult("s1", "google", "{}"));
        assertEquals("OnLoginSucCallback", lastUnityMessage()[1]);
        JSONObject login = new JSONObject(lastUnityMessage()[2]);
        assertEquals("s1", login.getString("sid"));
        // The login payload carries the sid but no uid key.
        assertFalse(login.has("uid"));

        PayResult pay = new PayResult();
        pay.SetProductID("gems");
        pay.SetOrderId("o9");
        listener.OnPayResult(pay);
        assertEquals("OnPaySucCallback", lastUnityMessage()[1]);
        JSONObject payJson = new JSONObject(lastUnityMessage()[2]);
        // Exactly two keys means that unset pay fields are left out of the JSON.
        assertEquals(2, payJson.length());
        assertEquals("o9", payJson.getString("orderId"));

        listener.OnSwichAccount(new LoginResult("s2", "facebook", "{}"));
        assertEquals("OnSwitchLoginCallback", lastUnityMessage()[1]);
        assertEquals("s2", new JSONObject(lastUnityMessage()[2]).getString("sid"));
        listener.OnLogout();
        assertArrayEquals(new String[]{"SdkObject", "LogoutCallback", ""}, lastUnityMessage());

        listener.OnReceiveToken("tok");
        assertArrayEquals(new String[]{"SdkObject", "OnReceivePushTokenCallBack", "tok"}, lastUnityMessage());
    }

    @Test
    public void payParamsKeepFieldsReadBeforeABadValue() {
        // Empty text gives no object at all, while text that isn't JSON gives an object with empty
        // fields.
        assertNull(PayParams.GetPayParams(""));
        PayParams all = PayParams.GetPayParams("{\"productId\":123,\"price\":\"99\",\"roleLevel\":9.9,\"payload\":\"p\"}");
        // Values are coerced: the number 123 becomes the text 123, the text 99 becomes the int 99,
        // and 9.9 is cut to 9.
        assertEquals("123", all.GetProductId());
        assertEquals(99, all.GetPrice());
        assertEquals(9, all.GetRoleLevel());
        assertEquals("p", all.GetPayload());
        // The price abc fails to parse, so productId, read before it, is kept, and serverId, read
        // after it, stays null.
        PayParams bad = PayParams.GetPayParams("{\"productId\":\"a\",\"price\":\"abc\",\"serverId\":\"s\"}");
        assertEquals("a", bad.GetProductId());
        assertNull(bad.GetServerId());
        assertNull(PayParams.GetPayParams("not json").GetProductId());
    }

    @Test
    public void sdkConfigParsesOnRead() {
        Map<String, String> source = new HashMap<>();
        source.put("n", "12");
        source.put("flag", "TRUE");
        source.put("f", "12.5");
        SdkConfigData config = new SdkConfigData(source);
        // A key added to the source map after construction isn't seen, so the config doesn't read
        // through to the map.
        source.put("late", "x");
        assertFalse(config.Contains("late"));
        assertEquals(Integer.valueOf(12), config.GetInt("n"));
        assertTrue(config.GetBoolean("flag"));
        assertEquals(12.5, config.GetDouble("f"), 0);
        assertNull(config.GetInt("missing"));
        // 12.5 is a valid double, but GetInt throws NumberFormatException rather than cutting it.
        try {
            config.GetInt("f");
            throw new AssertionError("12.5 is no int");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void localeCodesConvert() {
        // Unknown codes fall back to English on the way in and to Locale.US on the way out;
        // zh_Hant maps to plain zh.
        assertEquals("zh_Hans", LocaleUitls.getIOSLanguageCodeFromLua("cn"));
        assertEquals("de", LocaleUitls.getIOSLanguageCodeFromLua("ger"));
        assertEquals("en", LocaleUitls.getIOSLanguageCodeFromLua("xx"));
        assertEquals("zh", LocaleUitls.getJavaLanguageCodeFromIOS("zh_Hant"));
        assertEquals(Locale.JAPAN, LocaleUitls.getLocaleByIOSLanguageCode("ja"));
        assertEquals(Locale.US, LocaleUitls.getLocaleByIOSLanguageCode("xx"));
    }

    @Test
    public void firebaseMessagesKeepTopKeysAndLoadBack() throws Exception {
        assertFalse(FirebaseMessage.isFirebaseMessage(new Intent()));
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m");
        bundle.putString("google.ttl", "60");
        bundle.putString("message", "NULL");
        bundle.putString("push_type", "daily");
        bundle.putString("from", "123");
        assertTrue(FirebaseMessage.isFirebaseMessage(new Intent().putExtras(bundle)));
        JSONObject json = FirebaseMessage.convertFirebaseMessage(bundle);
        // Comparing lengths shows that only ttl and push_type are kept: the google. prefix is
        // dropped, and message_id, message and from are left out.
        assertEquals("{\"ttl\":\"60\",\"push_type\":\"daily\"}".length(), json.toString().length());
        assertEquals("60", json.getString("ttl"));
        assertEquals("daily", json.getString("push_type"));

        File file = File.createTempFile("push", "json");
        Files.write(file.toPath(), "[{\"a\":1},\n{\"b\":2}]".getBytes());
        // A file holding a JSON array loads even across a line break, while a lone object gives
        // null.
        assertEquals(2, FirebaseMessage.loadFirebaseMessages(file).length());
        Files.write(file.toPath(), "{}".getBytes());
        assertNull(FirebaseMessage.loadFirebaseMessages(file));
    }

    @Test
    public void aesWithAGivenKeyRoundTripsAndEncodingsWork() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        byte[] plain = "level=7;gold=300".getBytes("UTF-8");
        byte[] cbc = NetUtils.aesEncrypt(plain, key, iv);
        // 16 bytes of text plus a full block of padding make 32 bytes of output.
        assertEquals(32, cbc.length);
        assertArrayEquals(plain, NetUtils.aesDecrypt(cbc, key, iv));
        // A null IV gives different bytes, which still decrypt with a null IV.
        byte[] ecb = NetUtils.aesEncrypt(plain, key, null);
        assertFalse(java.util.Arrays.equals(cbc, ecb));
        assertArrayEquals(plain, NetUtils.aesDecrypt(ecb, key, null));
        // A 5-byte key or an 8-byte IV makes the helpers return null instead of throwing.
        assertNull(NetUtils.aesEncrypt(plain, "short".getBytes(), iv));
        assertNull(NetUtils.aesDecrypt(cbc, key, new byte[8]));

        String sealed = Base64.encodeToString(NetUtils.aesEncrypt(plain, key, new byte[16]), Base64.DEFAULT);
        assertEquals("level=7;gold=300", NetUtils.aesDecryptFromBase64(sealed.getBytes(), "0123456789abcdef"));
        String urlSafe = NetUtils.aesDefaultEncrypt("level=7;gold=300", "0123456789abcdef");
        // aesDefaultEncrypt returns the same Base64, URL-encoded; trim drops the line break that
        // Base64.DEFAULT appends.
        assertEquals(sealed.trim(), NetUtils.urlDecode(urlSafe));

        assertEquals("aGk=", NetUtils.EncodeBase64("hi"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", NetUtils.md5Encode("abc"));
        // Spaces become plus signs, and the check mark is sent as its three UTF-8 bytes.
        assertEquals("a+b%26c%3D%E2%9C%93", NetUtils.urlEncode("a b&c=\u2713"));
        assertEquals("a b&c=\u2713", NetUtils.urlDecode("a+b%26c%3D%E2%9C%93"));
    }
}
