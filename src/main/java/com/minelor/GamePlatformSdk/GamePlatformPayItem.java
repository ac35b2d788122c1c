/*
 * Holds a product id and an integer pay type for one purchasable item, set and read through plain
 * accessors with no checks or conversion.
 */
package com.minelor.GamePlatformSdk;

public class GamePlatformPayItem {
    private String _productId;
    private int _productPayType;

    public void SetProductId(String productId) {
        _productId = productId;
    }

    public String GetProductId() {
        return _productId;
    }

    public void SetProductPayType(int productPayType) {
        _productPayType = productPayType;
    }

    public int GetProductPayType() {
        return _productPayType;
    }
}
