/*
 * Holds the parameters of one purchase request: product, the buyer's server and role, and order
 * and notification details. GetPayParams builds these from a JSON string, and each field can also
 * be set and read one at a time. Nothing checks that required values are present.
 */
package com.minelor.GamePlatformSdk;

import android.util.Log;

import org.json.JSONObject;

public class PayParams {
    private static final String TAG = "PayParams";

    /**
     * Product fields. _price, _buyNum and _coinNum stay 0 when their JSON keys are absent.
     */
    private String _productId;
    private String _productName;
    private String _productDesc;
    private int _price;
    private int _buyNum;
    private int _coinNum;

    /**
     * The game server and character the purchase is for. _roleLevel stays 0 when roleLevel is
     * absent.
     */
    private String _serverId;
    private String _serverName;
    private String _roleId;
    private String _roleName;
    private int _roleLevel;

    /**
     * Order-level values. Each stays null unless its JSON key or setter supplies it.
     */
    private String _orderId;
    private String _extension;
    private String _payload;
    private String _payNotifyUrl;
    /**
     * Kept as a string, unlike the numeric role level.
     */
    private String _vip;

    public String GetProductId() {
        return _productId;
    }

    public void SetProductId(String productId) {
        this._productId = productId;
    }

    public String GetProductName() {
        return _productName;
    }

    public void SetProductName(String name) {
        this._productName = name;
    }

    public String GetProductDesc() {
        return _productDesc;
    }

    public void SetProductDesc(String desc) {
        this._productDesc = desc;
    }

    public int GetPrice() {
        return _price;
    }

    public void SetPrice(int price) {
        this._price = price;
    }

    public int GetBuyNum() {
        return _buyNum;
    }

    public void SetBuyNum(int num) {
        this._buyNum = num;
    }

    public int GetCoinNum() {
        return _coinNum;
    }

    public void SetCoinNum(int num) {
        this._coinNum = num;
    }

    public String GetServerId() {
        return _serverId;
    }

    public void SetServerId(String serverId) {
        this._serverId = serverId;
    }

    public String GetServerName() {
        return _serverName;
    }

    public void SetServerName(String name) {
        this._serverName = name;
    }

    public String GetRoleId() {
        return _roleId;
    }

    public void SetRoleId(String roleId) {
        this._roleId = roleId;
    }

    public String GetRoleName() {
        return _roleName;
    }

    public void SetRoleName(String name) {
        this._roleName = name;
    }

    public int GetRoleLevel() {
        return _roleLevel;
    }

    public void SetRoleLevel(int level) {
        this._roleLevel = level;
    }

    public String GetPayNotifyUrl() {
        return _payNotifyUrl;
    }

    public void SetPayNotifyUrl(String url) {
        this._payNotifyUrl = url;
    }

    public String GetVip() {
        return _vip;
    }

    public void SetVip(String vip) {
        this._vip = vip;
    }

    public String GetOrderId() {
        return _orderId;
    }

    public void SetOrderId(String orderId) {
        this._orderId = orderId;
    }

    public String GetExtension() {
        return _extension;
    }

    public void SetExtension(String extension) {
        this._extension = extension;
    }

    public void SetPayload(String payload) {
        this._payload = payload;
    }

    public String GetPayload() {
        return _payload;
    }

    /**
     * Returns null only for a null or empty string. Malformed JSON still returns a PayParams with
     * every field at its default, because the exception is caught below.
     */
    public static PayParams GetPayParams(String jsonStr) {
        if(jsonStr == null || jsonStr.length() <= 0) {
            return null;
        }
        Log.d(TAG, "GetPayParams: " + jsonStr);
        PayParams payParams = new PayParams();
        try {
            // Keys are read in a fixed order and each is copied only when present, so a missing
            // key leaves its field at null or 0 rather than failing.
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("productId")) {
                payParams._productId = jsonObject.getString("productId");
            }

            if (jsonObject.has("productName")) {
                payParams._productName = jsonObject.getString("productName");
            }

            if (jsonObject.has("productDesc")) {
                payParams._productDesc = jsonObject.getString("productDesc");
            }

            if (jsonObject.has("price")) {
                // getInt accepts a number or a numeric string and throws otherwise. For example,
                // {"productId":"a","price":"x"} sets _productId to "a" and then jumps to the
                // catch, leaving price and every later field unset.
                payParams._price = jsonObject.getInt("price");
            }

            if (jsonObject.has("buyNum")) {
                payParams._buyNum = jsonObject.getInt("buyNum");
            }

            if (jsonObject.has("coinNum")) {
                payParams._coinNum = jsonObject.getInt("coinNum");
            }
            
            if (jsonObject.has("serverId")) {
                payParams._serverId = jsonObject.getString("serverId");
            }

            if (jsonObject.has("serverName")) {
                payParams._serverName = jsonObject.getString("serverName");
            }

            if (jsonObject.has("roleId")) {
                payParams._roleId = jsonObject.getString("roleId");
            }

            if (jsonObject.has("roleName")) {
                payParams._roleName = jsonObject.getString("roleName");
            }

            if (jsonObject.has("roleLevel")) {
                payParams._roleLevel = jsonObject.getInt("roleLevel");
            }

            if (jsonObject.has("payNotifyUrl")) {
                payParams._payNotifyUrl = jsonObject.getString("payNotifyUrl");
            }

            if (jsonObject.has("vip")) {
                payParams._vip = jsonObject.getString("vip");
            }

            if (jsonObject.has("orderId")) {
                payParams._orderId = jsonObject.getString("orderId");
            }

            if (jsonObject.has("extension")) {
                payParams._extension = jsonObject.getString("extension");
            }

            if (jsonObject.has("payload")) {
                payParams._payload = jsonObject.getString("payload");
            }
            
        } catch (Exception e) {
            // Any exception lands here, not just JSONException. It is printed and the partly
            // filled object is still returned.
            e.printStackTrace();
        }

        // Callers can't tell a fully parsed request from a partial one except by checking the
        // fields themselves.
        return payParams;
    }
}
