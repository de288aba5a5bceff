package com.oblatix.yurikanan.common;

/**
 * Where the signing key comes from: PKCS7 the Windows certificate store, PKCS11 a smart card,
 * PKCS12 a .p12 file.
 */
public enum PKCS {
    PKCS7,
    PKCS11,
    /**
     * PKCS12 also takes the file path, given through Certificate.setPath.
     */
    PKCS12
}
