/*
 * Signs with PKCS#11 tokens that stubs/softhsm.sh creates under target/softhsm, one for the ACOS5
 * driver and one for DNIe. Before all tests, the script is run and each driver's config file,
 * named by Driver.getLibBin plus ".cfg", is added as a SunPKCS11 provider. card sets Certificate
 * as the sign button does for a card. signAndValidate signs a text file as CAdES enveloping and
 * returns the signer that validation reports.
 */
package com.oblatix.yurikanan.dss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.Driver;
import com.oblatix.yurikanan.common.PKCS;
import com.oblatix.yurikanan.dao.Config;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.SignatureLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing with a smart card through its PKCS#11 library; the cards are the SoftHSM2 tokens of
 * stubs/softhsm.sh (PIN 1234).
 */
class SmartCardTest {

    /**
     * The path is relative to the working directory, so the tests must run from the project root,
     * where stubs/softhsm.sh also resolves.
     */
    private static final Path TOKENS = Path.of("target", "softhsm");

    @TempDir
    static Path dir;

    @BeforeAll
    static void cards() throws Exception {
        assertEquals(0, new ProcessBuilder("stubs/softhsm.sh", TOKENS.toString()).inheritIO().start().waitFor());
        for (Driver driver : new Driver[] {Driver.ACOS5, Driver.DNIe}) {
            Path cfg = TOKENS.resolve(Driver.getLibBin(driver) + ".cfg").toAbsolutePath();
            // configure returns a new provider for the given config and leaves the registered
            // SunPKCS11 as it is, so each driver gets its own provider.
            Security.addProvider(Security.getProvider("SunPKCS11").configure(cfg.toString()));
        }
    }

    /** What btnFirmarTodo_Click sets for a smart card: the driver's library, then the PIN. */
    private static void card(Driver driver, String pin) throws Exception {
        Certificate.setPkcs(PKCS.PKCS11);
        Certificate.setDriver(Config.PATH_LIBRARY_TEMP + Driver.getLibBin(driver));
        Certificate.setPwd(pin);
        Certificate.set();
    }

    private static String signAndValidate(String name) throws Exception {
        Setup.settings(SignatureLevel.CAdES_BASELINE_B, "Enveloping");
        Path signed = dir.resolve(name + "_txt_firmado.p7s");
        assertTrue(Signature.CAdES(Files.writeString(dir.resolve(name + ".txt"), name).toString(), signed.toString()), Signature::getMessage);
        return Setup.signer(signed);
    }

    @Test
    void aWrongPinIsRefusedAndTheRightOneSignsWithTheCardsKey() throws Exception {
        // The DNIe flag is shared static state, so each test sets it instead of relying on the
        // other test's value.
        Certificate.setDni(false);
        // The exception text is split on colons, and its third part is taken as the cause's
        // message.
        DSSException wrongPin = assertThrows(DSSException.class, () -> card(Driver.ACOS5, "0000"));
        // the text Signature reports as "PIN invalido"
        assertEquals("load failed", wrongPin.toString().split(":")[2].trim());

        card(Driver.ACOS5, "1234");

        assertEquals("Tarjeta ACOS5", signAndValidate("acos5"));
    }

    @Test
    void aDnieSignsWithItsSecondKey() throws Exception {
        Certificate.setDni(true);
        card(Driver.DNIe, "1234");

        assertEquals("DNIe Firma", signAndValidate("dnie"));
    }
}
