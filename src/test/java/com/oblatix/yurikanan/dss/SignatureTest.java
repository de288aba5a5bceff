/*
 * Exercises Signature's PAdES, CAdES and XAdES signing and its Validation with one PKCS#12 key for
 * "Ana Soto", loaded into Certificate once before all tests. Certificate, Signature and PositionXY
 * keep their settings in static fields, so each test first sets what it needs through
 * Setup.settings or the setters. It then reads the outcome back through getMessage, getErr and
 * getSigner after the call. Successful signings are checked by validating the output and comparing
 * the signer. The failing cases expect false, with err set for real errors but not for a PDF that
 * simply has no signature.
 */
package com.oblatix.yurikanan.dss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.PositionXY;
import com.oblatix.yurikanan.common.Utility;

import eu.europa.esig.dss.SignatureLevel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing with a PKCS#12 key and validating, through Certificate and Signature as the sign and
 * validate buttons use them.
 */
class SignatureTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void key() throws Exception {
        Setup.pkcs12(dir.resolve("firma.p12"), "Ana Soto");
    }

    @Test
    void padesWithVisibleTextAndRubricAtTheChosenPosition() throws Exception {
        Path rubric = dir.resolve("rubrica.png");
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, Color.BLUE.getRGB());
        ImageIO.write(image, "png", rubric.toFile());
        Setup.settings(SignatureLevel.PAdES_BASELINE_B, "Enveloped");
        Signature.setSelectRubric(Utility.getImageResize(rubric.toString(), 250));
        Signature.setPageNumber("1");
        Signature.setMotivo("Conformidad");
        // PositionXY is static and read by the PAdES signing. The X of 42 is later found on the
        // stamp's lower-left X, within 0.5.
        PositionXY.setX(42.0f);
        PositionXY.setY(44.0f);
        Path signed = dir.resolve("carta_firmado.pdf");

        assertTrue(Signature.PAdES(Setup.pdf(dir.resolve("carta.pdf")).toString(), signed.toString()), Signature::getMessage);

        assertEquals("Ana Soto", Setup.signer(signed));
        try (PDDocument document = PDDocument.load(signed.toFile())) {
            // The PDF from Setup.pdf is a blank page with no annotations, so the first annotation
            // after signing is taken to be the visible signature.
            PDAnnotation stamp = document.getPage(0).getAnnotations().get(0);
            assertEquals(42.0f, stamp.getRectangle().getLowerLeftX(), 0.5f);
            assertTrue(stamp.getRectangle().getWidth() > 0 && stamp.getAppearance() != null);
        }
    }

    @Test
    void cadesEnvelopingOfAnyFile() throws Exception {
        Setup.settings(SignatureLevel.CAdES_BASELINE_B, "Enveloping");
        Path photo = Files.write(dir.resolve("foto.png"), new byte[] {1, 2, 3});
        Path signed = dir.resolve("foto_png_firmado.p7s");

        assertTrue(Signature.CAdES(photo.toString(), signed.toString()), Signature::getMessage);

        assertEquals("Ana Soto", Setup.signer(signed));
    }

    @Test
    void xadesEnvelopedOfAnXmlFile() throws Exception {
        Setup.settings(SignatureLevel.XAdES_BASELINE_B, "Enveloped");
        Path xml = Files.writeString(dir.resolve("datos.xml"), "<factura><total>10</total></factura>");
        Path signed = dir.resolve("datos_xml_firmado.xml");

        assertTrue(Signature.XAdES(xml.toString(), signed.toString()), Signature::getMessage);

        assertEquals("Ana Soto", Setup.signer(signed));
        assertTrue(Files.readString(signed).startsWith("<?xml") && Files.readString(signed).contains("<total>10</total>"));
    }

    @Test
    void anUnsignedPdfIsNoErrorAndHasNoSigner() throws Exception {
        // A stale signer is set first, so the null expected below shows that Validation clears it
        // rather than leaving the earlier value.
        Signature.setSigner("someone earlier");

        assertFalse(Signature.Validation(Setup.pdf(dir.resolve("sin_firma.pdf")).toString()));

        // A PDF with no signature returns false without err, which tells it apart from a file that
        // can't be read as a signed document.
        assertFalse(Signature.getErr());
        assertNull(Signature.getSigner());
    }

    @Test
    void aFileInNoSignedDocumentFormatIsAnError() throws Exception {
        assertFalse(Signature.Validation(Files.writeString(dir.resolve("texto.p7s"), "sin firma").toString()));

        assertTrue(Signature.getErr());
    }

    @Test
    void aPageNumberThatIsNoNumberFailsWithTheExceptionText() throws Exception {
        Setup.settings(SignatureLevel.PAdES_BASELINE_B, "Enveloped");
        Signature.setSelectRubric(null);
        Signature.setPageNumber("uno");
        Path signed = dir.resolve("pagina_firmado.pdf");

        assertFalse(Signature.PAdES(Setup.pdf(dir.resolve("pagina.pdf")).toString(), signed.toString()));

        assertTrue(Signature.getErr());
        // Expected is the exception's toString, which is the class name followed by its text, not
        // getMessage alone.
        assertEquals(new NumberFormatException("For input string: \"uno\"").toString(), Signature.getMessage());
        // The failure happens before anything is written, so no output file is left at the target
        // path.
        assertFalse(Files.exists(signed));
    }
}
