/*
 * Signs at BASELINE_T with the "Camerfirma" timestamp choice, its URL pointed at a loopback RFC
 * 3161 server started once for the class. DSS's own validator then checks that the signature
 * carries exactly one timestamp, signed by a certificate with common name TimestampAuthority.CN. A
 * second test points the URL at a closed port and expects the signing to fail, with err set and no
 * output file. Config.urlCamerfirma and Signature's settings are static, so timestamped sets them
 * before each signing.
 */
package com.oblatix.yurikanan.dss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.Utility;
import com.oblatix.yurikanan.dao.Config;

import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.wrapper.DiagnosticData;
import eu.europa.esig.dss.validation.reports.wrapper.TimestampWrapper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TimestampAuthority;

/**
 * Timestamped signatures (BASELINE_T) with the authority chosen in the timestamp combo, here the
 * timestamp-authority stand-in.
 */
class TimestampTest {

    @TempDir
    static Path dir;

    private static HttpServer authority;

    @BeforeAll
    static void keyAndAuthority() throws Exception {
        Setup.pkcs12(dir.resolve("firma.p12"), "Ana Soto");
        authority = TimestampAuthority.start(0);
    }

    @AfterAll
    static void stop() {
        authority.stop(0);
    }

    /** The settings btnFirmarTodo_Click makes when the combo names the authority. */
    private static void timestamped(SignatureLevel level, String packaging, int port) {
        Config.urlCamerfirma = "http://127.0.0.1:" + port + "/";
        Setup.settings(level, packaging);
        // This replaces the "Ninguno" choice that Setup.settings has just made. Done in the
        // opposite order, settings would reset it to no timestamp.
        Signature.setTimeStamping(Utility.getTimeStamping("Camerfirma"));
    }

    private static void assertTimestampedByTheAuthority(Path signed) {
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(signed.toFile()));
        // A bare CommonCertificateVerifier is enough here: only the diagnostic data is read, not
        // whether any chain is trusted.
        validator.setCertificateVerifier(new CommonCertificateVerifier());
        DiagnosticData data = validator.validateDocument().getDiagnosticData();
        // Only the first signature's timestamps are read, since each signed file here holds one
        // signature.
        List<TimestampWrapper> timestamps = data.getTimestampList(data.getFirstSignatureId());
        assertEquals(1, timestamps.size());
        // The timestamp's signing certificate id is looked up among the certificates the
        // validation used, and its common name is compared.
        assertEquals(TimestampAuthority.CN, data.getUsedCertificateById(timestamps.get(0).getSigningCertificateId()).getCommonName());
    }

    @Test
    void padesAndXadesCarryTheAuthoritysTimestamp() throws Exception {
        timestamped(SignatureLevel.PAdES_BASELINE_T, "Enveloped", authority.getAddress().getPort());
        Signature.setSelectRubric(null);
        Signature.setPageNumber("1");
        Signature.setMotivo("Conformidad");
        Path pdf = dir.resolve("carta_firmado.pdf");
        assertTrue(Signature.PAdES(Setup.pdf(dir.resolve("carta.pdf")).toString(), pdf.toString()), Signature::getMessage);
        assertTimestampedByTheAuthority(pdf);

        timestamped(SignatureLevel.XAdES_BASELINE_T, "Enveloping", authority.getAddress().getPort());
        Path xml = dir.resolve("datos_xml_firmado.xml");
        assertTrue(Signature.XAdES(Files.writeString(dir.resolve("datos.xml"), "<a>1</a>").toString(), xml.toString()), Signature::getMessage);
        assertTimestampedByTheAuthority(xml);
    }

    @Test
    void anUnreachableAuthorityFailsTheSigningAndWritesNoFile() throws Exception {
        // The port is bound and then freed when the try ends, so nothing listens on it when the
        // signing tries to reach the authority.
        try (ServerSocket closed = new ServerSocket(0)) {
            timestamped(SignatureLevel.XAdES_BASELINE_T, "Enveloping", closed.getLocalPort());
        }
        Path signed = dir.resolve("nada_xml_firmado.xml");

        assertFalse(Signature.XAdES(Files.writeString(dir.resolve("nada.xml"), "<a>2</a>").toString(), signed.toString()));

        assertTrue(Signature.getErr());
        assertFalse(Files.exists(signed));
    }
}
