/*
 * Carries the outcome of one purchase (product, order, signature, extension and payload). It
 * serialises to the JSON string that UnityPlatformSdkListener sends to the payment-success
 * callback.
 */
package com.minelor.GamePlatformSdk;

import org.json.JSONObject;

public class PayResult {

    private String _productName;

    private String _productId;

    private String _extension;

    private String _signature;

    private String _orderId;

    private String _payload;

    /**
     * 获得ProductID
     *
     * @return
     */
    public String GetProductID() {
        return _productId;
    }

    /**
     * 设置Product ID
     *
     * @param productID
     */
    public void SetProductID(String productID) {
        this._productId = productID;
    }

    public String GetProductName() {
        return _productName;
    }

    public void SetProductName(String productName) {
        this._productName = productName;
    }

    public void SetSignature(String signature) {
        this._signature = signature;
    }

    public String GetSignature() {
        return _signature;
    }

    public String GetExtension() {
        return this._extension;
    }

    public void SetExtension(String extension) {
        this._extension = extension;
    }

    public String GetOrderId() {
        return this._orderId;
    }

    public void SetOrderId(String orderId) {
        this._orderId = orderId;
    }

    public void SetPayload(String payload) {
        this._payload = payload;
    }

    public String GetPayload() {
        return this._payload;
    }

    /**
     * The shared fields use the same JSON key names as PayParams' input. org.json's put drops a
     * key whose value is null, so unset fields are absent from the output rather than written as
     * null.
     */
    public String ToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", _productId);
            json.put("productName", _productName);
            json.put("extension", _extension);
            json.put("signature", _signature);
            json.put("orderId", _orderId);
            json.put("payload", _payload);
        } catch (Exception e) {
            // Any failure is printed, and the JSON built up to that point is still returned.
            e.printStackTrace();
        }

        return json.toString();
    }
}
