package com.oblatix.yurikanan.common;

/**
 * The key sources offered in cmbDriver: the smart-card drivers, each with its PKCS#11 library,
 * and the Windows certificate store.
 */
public enum Driver {
    ACOS5("acospkcs11"),
    Nano("eTPKCS11"),
    ACR101I("acr101ipkcs11"),
    CryptoID("CryptoIDA_pkcs11"),
    DNIe("UsrPkcs11"),
    /**
     * There is no library here, and System.mapLibraryName throws on null, so getLibBin is only for
     * the smart-card entries.
     */
    WindowsRepository(null);

    private final String library;

    Driver(String library) {
        this.library = library;
    }

    /**
     * The text shown in cmbDriver.
     */
    public String description() {
        // The constant's name, which Utility.getDriver turns back into the constant with valueOf.
        return toString();
    }

    /**
     * File name of the driver's PKCS#11 library on this system, e.g. "acospkcs11.dll" on Windows.
     */
    public static String getLibBin(Driver driver) {
        return System.mapLibraryName(driver.library);
    }
}
