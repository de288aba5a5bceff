/*
 * Builds a PKCS#12 file with keys for "Ana Soto" and "Luis Rojas", points WindowsStoreProvider at
 * it through system properties and registers that provider. It expects Certificate.getCertificates
 * to list each key as the upper-cased subject, "$" and the serial number. The serial after "$" is
 * parsed back and chosen with PKCS7 to sign and validate as Luis Rojas. A serial of 1, which no
 * certificate carries, then makes the next signing fail with err set.
 */
package com.oblatix.yurikanan.dss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.PKCS;

import eu.europa.esig.dss.SignatureLevel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.WindowsStoreProvider;

/**
 * Signing with a key of the Windows certificate store, here its stand-in holding two keys.
 */
class WindowsStoreTest {

    @Test
    void theStoreListsItsCertificatesAndSignsWithTheOneChosen(@TempDir Path dir) throws Exception {
        Path store = Setup.keyStore(dir.resolve("windows-my.p12"), "Ana Soto", "Luis Rojas");
        // Both properties are set before the provider is added and before any load, since the
        // provider's engineLoad reads them each time.
        System.setProperty("windows.my.file", store.toString());
        System.setProperty("windows.my.password", Setup.PASSWORD);
        Security.addProvider(new WindowsStoreProvider());
        // The file is also opened directly to learn the serial numbers. Its aliases are looked up
        // in lower case.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, Setup.PASSWORD.toCharArray());
        }
        BigInteger ana = ((X509Certificate) keys.getCertificate("ana soto")).getSerialNumber();
        BigInteger luis = ((X509Certificate) keys.getCertificate("luis rojas")).getSerialNumber();

        List<String> certificates = Certificate.getCertificates();

        assertEquals(2, certificates.size());
        assertTrue(certificates.contains("CN=ANA SOTO$" + ana), certificates::toString);
        assertTrue(certificates.contains("CN=LUIS ROJAS$" + luis), certificates::toString);

        // as cmbDriver's WindowsRepository choice reads the chosen entry
        Certificate.setSerialNumber(new BigInteger(("CN=LUIS ROJAS$" + luis).split("\\$")[1]));
        Certificate.setPkcs(PKCS.PKCS7);
        Certificate.set();
        Setup.settings(SignatureLevel.CAdES_BASELINE_B, "Enveloping");
        Path signed = dir.resolve("carta_txt_firmado.p7s");

        assertTrue(Signature.CAdES(Files.writeString(dir.resolve("carta.txt"), "hola").toString(), signed.toString()), Signature::getMessage);

        assertEquals("Luis Rojas", Setup.signer(signed));

        // a serial number that no certificate of the store carries leaves no key to sign with
        Certificate.setSerialNumber(BigInteger.ONE);
        Certificate.set();

        assertFalse(Signature.CAdES(dir.resolve("carta.txt").toString(), dir.resolve("otra_firmado.p7s").toString()));
        assertTrue(Signature.getErr());
    }
}
