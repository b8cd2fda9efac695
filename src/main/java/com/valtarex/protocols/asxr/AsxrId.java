package com.valtarex.protocols.asxr;

/**
 * Identity a device reports: its unique part number and product name, and whether its certificate
 * was among the trusted ones.
 */
public class AsxrId {
    private final String uniquePartNumber;
    private final String productName;
    private final boolean untrusted;

    public AsxrId(String uniquePartNumber, String productName, boolean untrusted) {
        this.uniquePartNumber = uniquePartNumber;
        this.productName = productName;
        this.untrusted = untrusted;
    }

    public String getUniquePartNumber() {
        return uniquePartNumber;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isUntrusted() {
        return untrusted;
    }
}
