package com.oblatix.yurikanan.dss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.PKCS;
import com.oblatix.yurikanan.common.Utility;

import eu.europa.esig.dss.SignatureLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * What the signing tests share: keys made with keytool, a PDF, and the Signature settings that
 * FXMLController.btnFirmarTodo_Click sets.
 */
public final class Setup {

    public static final String PASSWORD = "secreto";

    /** A PKCS#12 file with one CA-certified key per common name (the alias), made by stubs/keys.sh. */
    public static Path keyStore(Path file, String... commonNames) throws Exception {
        // All keytool options go as one single argument ahead of the common names, and each common
        // name is its own argument.
        List<String> command = new ArrayList<>(List.of("stubs/keys.sh",
                "-keystore " + file + " -storetype PKCS12 -storepass " + PASSWORD));
        command.addAll(List.of(commonNames));
        // A non-zero exit of the script fails the calling test before the keystore file is used.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    /** Chooses a PKCS#12 key as "Examinar..." and the sign button do. */
    static void pkcs12(Path file, String commonName) throws Exception {
        // Certificate.set() takes no arguments, so the type, path and password have to be set
        // before it.
        Certificate.setPkcs(PKCS.PKCS12);
        Certificate.setPath(keyStore(file, commonName).toString());
        Certificate.setPwd(PASSWORD);
        Certificate.set();
    }

    public static Path pdf(Path file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            // One blank page, so that page "1" exists for the PAdES tests.
            document.addPage(new PDPage());
            document.save(file.toFile());
        }
        return file;
    }

    /** The settings of a signing without timestamp, as chosen in the window's controls. */
    static void settings(SignatureLevel level, String packaging) {
        // Every setting is written each time because Signature holds them statically and values
        // from an earlier test would otherwise carry over.
        Signature.setSignaturePackaging(Utility.getSignaturePackaging(packaging));
        Signature.setSignatureLevel(level);
        Signature.setDigestAlgorithm(Utility.getDigestAlgorithm("SHA256"));
        // This turns timestamping off, so a test that wants a timestamp must choose its authority
        // after this call.
        Signature.setTimeStamping(Utility.getTimeStamping("Ninguno"));
        Signature.setChekingEnd(false);
    }

    /** Validates the signed file as the program does and returns the signer it names. */
    static String signer(Path signed) {
        // The message is built only when validation fails. String.valueOf turns a null message
        // into "null".
        assertTrue(Signature.Validation(signed.toString()), () -> String.valueOf(Signature.getMessage()));
        return Signature.getSigner();
    }
}
