/*
 * Signs a file with a certificate's private key, producing a PAdES signature (optionally with a
 * visible stamp of image and text), a CAdES signature or a XAdES signature through the DSS
 * library, and validates a signed file to read back who signed it. Every signing method follows
 * the same path: obtain the token that matches Certificate.getPkcs(), build the parameters from
 * the static settings, ask the service for the data to sign, sign it with the token, let the
 * service assemble the signed document, and save it to the output path. All settings (digest,
 * packaging, level, optional timestamp server, page, image, reason) live in static fields that
 * callers must fill through the setters before a call. Outcomes come back as the Boolean result
 * plus a static error flag and a Spanish message, and Validation also sets the signer. Because
 * everything is static, concurrent calls share and overwrite the same settings and results.
 */
package com.oblatix.yurikanan.dss;

import com.oblatix.yurikanan.common.Logger;
import com.oblatix.yurikanan.common.PositionXY;
import com.oblatix.yurikanan.common.TimeStamping;
import com.oblatix.yurikanan.common.TypeSign;
import com.oblatix.yurikanan.common.Utility;
import com.oblatix.yurikanan.dao.Config;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.client.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as a static holder. Callers configure it through the setters, invoke one of PAdES, CAdES,
 * XAdES or Validation, then read getErr, getMessage and getSigner, which keep their values until
 * the next call overwrites them.
 */
public class Signature extends Thread {

    /**
     * Stored and returned by its accessors only. The signing methods read tokens and the key entry
     * from Certificate's static methods, not from this field.
     */
    private static Certificate cert;
    private static SignaturePackaging signaturePackaging;
    private static SignatureLevel signatureLevel;
    private static DigestAlgorithm digestAlgorithm;
    private static TimeStamping timeStamping;
    private static String selectRubric;
    private static String signaturePosition;
    private static String pageNumber;
    private static Boolean chekingEnd;
    private static String savePathDocument;
    private static String openDoc;
    private static String validaDoc;
    private static String motivo;
    private static TypeSign typeSign;
    /**
     * Starts false. Each signing or validation path sets it to false on success and true in every
     * catch block.
     */
    private static Boolean _Err = false;
    /**
     * Message keeps the user-facing text of the last call, either a fixed Spanish sentence or an
     * exception's toString. Signer is written only by Validation and is null when no signature or
     * SignedBy element was found.
     */
    private static String Message, signer;

    /**
     * Writes a PAdES-signed copy of the PDF at documentToSign to the path dssDocument and returns
     * true. Any failure instead sets the error flag and message and returns false. The visible
     * stamp text is built up in text, then framed by the separator line according to
     * Config.strSignerPosition.
     */
    public static Boolean PAdES(String documentToSign, String dssDocument) {
        String text = "";
        String separator =  "~~~~~~~~~~~~~~~~~~~~~~~~~~~";
        String stampText = "";
        // Only the token variable matching Certificate.getPkcs() is assigned here. The second
        // switch on the same value at signing time picks that token, so both switches must see the
        // same PKCS kind.
        SignatureTokenConnection token7 = null;
        SignatureTokenConnection token11 = null;
        Pkcs12SignatureToken token12 = null;
        try {

            switch (Certificate.getPkcs()) {
                case PKCS7:
                    token7 = Certificate.getSignatureToken7();
                    break;
                case PKCS11:
                    token11 = Certificate.getSignatureToken11();
                    break;
                case PKCS12:
                    token12 = Certificate.getSignatureToken12();
                    break;
            }
            // The key entry supplies the signing certificate, the certificate chain and the key
            // reference passed to the token's sign call.
            DSSPrivateKeyEntry privateKeyEntry = Certificate.getKeyEntry();

            String str, sTextSearch = "CN=";
            str = privateKeyEntry.getCertificate().getCertificate().getSubjectDN().getName().toUpperCase();
            int cnIndex = str.indexOf(sTextSearch);
            int intEnd = str.length();
            // The loop stops at the first comma at or after the CN position, so CN ends there, or
            // at the string end when CN is the last attribute. When CN is absent, cnIndex is -1
            // and Math.max keeps the scan start at a valid 0, though the whole subject is used in
            // that case anyway.
            for (int i = Math.max(cnIndex, 0); i <= str.length() - 1; ++i) {
                if (str.charAt(i) == ',') {
                    intEnd = i;
                    break;
                }
            }
            // For example, the subject "CN=ANA SOTO,OU=SALES" gives "ANA SOTO". The subject was
            // upper-cased earlier, so the search for "CN=" matches regardless of the original
            // case. A subject with no CN is shown whole.
            String cn = cnIndex < 0 ? str : str.substring(cnIndex + sTextSearch.length(), intEnd);
            // The stamp text accumulates three lines: the signer's CN, the reason and the date.
            text += ("Firmado digitalmente por : " + "\n" + cn.toUpperCase() + "\n");
            DSSDocument toSignDocument = new FileDocument(new File(documentToSign));
            PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();
            signatureParameters.bLevel().setSigningDate(new Date());
            signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
            // Only the first element of the chain array is passed as the certificate chain.
            signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain()[0]);
            signatureParameters.setDigestAlgorithm(getDigestAlgorithm());
            signatureParameters.setSignaturePackaging(getSignaturePackaging());
            signatureParameters.setSignatureLevel(getSignatureLevel());   
            if(getChekingEnd() == true)
            {
            }
            // The reason goes both into the visible text and into the signature's reason field. A
            // null reason appears in the stamp as "Motivo : null" through string concatenation.
            text += ("Motivo : " + getMotivo() + "\n");
            DocumentSignatureService<PAdESSignatureParameters> service = new PAdESService(new CommonCertificateVerifier());
            signatureParameters.setReason(getMotivo());
            signatureParameters.setLocation("Peru");
            signatureParameters.setContactInfo("EXAMPLE SIGNING CO");
            // With a timestamp server configured, the service gets an online TSP source for its
            // URL, using a data loader whose proxy config is set to null. In both branches the
            // stamp shows Utility.getDateTime(); the "TSA" prefix only marks that a timestamp
            // server was configured.
            if (getTimeStamping() != null) {
                OnlineTSPSource tspSource = new OnlineTSPSource(getTimeStamping().getUrl());
                TimestampDataLoader dataLoader = new TimestampDataLoader();
                dataLoader.setProxyConfig(null);
                tspSource.setDataLoader(dataLoader);
                service.setTspSource(tspSource);
                text += ("Fecha : TSA " + Utility.getDateTime());
            } else {
                text += ("Fecha : " + Utility.getDateTime());
            }

            SignatureImageParameters imageParameters = new SignatureImageParameters();
            // The page comes from a string setting. A null or non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which the matching catch below reports
            // with its toString.
            imageParameters.setPage(Integer.parseInt(getPageNumber()));

            // The image is attached only when a rubric path is set and Config.isImgVisible is
            // true, with a fixed height of 150. The extension is lower-cased before comparing, so
            // "JPG" counts as a JPEG and gets dpi 1 and zoom 1. Other formats get dpi 32 and zoom
            // 78 only when the text is hidden; otherwise those values stay at the library
            // defaults.
            if (getSelectRubric() != null && Config.isImgVisible == true) {
                imageParameters.setImage(new FileDocument(new File(getSelectRubric())));
                imageParameters.setHeight(150);
                if (Utility.getFileExtension(getSelectRubric()).toLowerCase().equals("jpg") || Utility.getFileExtension(getSelectRubric()).toLowerCase().equals("jpeg")) {
                    imageParameters.setDpi(1);
                    imageParameters.setZoom(1);
                } else {
                    if(Config.isTextVisible == false)
                    {
                        imageParameters.setDpi(32);
                        imageParameters.setZoom(78);
                    }
                }
            }
            // The stamp position is taken from PositionXY whether or not an image or text is
            // shown.
            imageParameters.setxAxis(PositionXY.getX());
            imageParameters.setyAxis(PositionXY.getY());
            SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
            
            // The configured position is inverted when passed to DSS: TOP maps to BOTTOM and
            // BOTTOM to TOP, while LEFT and RIGHT map directly, and any other value behaves like
            // TOP. The separator line is added only when an image is visible. It goes before the
            // text for TOP and the default, and after it for BOTTOM; LEFT and RIGHT never get it.
            switch (Config.strSignerPosition) {
                case TOP: {
                    if (Config.isImgVisible == true) {
                        stampText = separator + "\n" + text;
                    } else {
                        stampText = text;
                    }
                    textParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.BOTTOM);
                    break;
                }
                case BOTTOM: {
                    if (Config.isImgVisible == true) {
                        stampText = text + "\n" + separator ;
                    } else {
                        stampText = text;
                    }
                    textParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.TOP);
                    break;
                }

                case LEFT: {
                    stampText = text;
                    textParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.LEFT);
                    break;
                }
                case RIGHT: {
                    stampText = text;
                    textParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.RIGHT);
                    break;
                }
                default: {
                    if (Config.isImgVisible == true) {
                        stampText = separator + "\n" + text;
                    } else {
                        stampText = text;
                    }
                    textParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.BOTTOM);
                    break;
                }
            }
            
            // The text block is attached only when text is visible. It uses 6-point plain Arial on
            // white at alpha 100 out of 255, so the background is partly transparent.
            if(Config.isTextVisible == true)
            {
                textParameters.setText(stampText);
                textParameters.setFont(new Font("Arial",Font.PLAIN,6));
                textParameters.setBackgroundColor(new Color(255,255,255,100));
                imageParameters.setTextParameters(textParameters);
            }
            // With neither image nor text visible, no appearance parameters are set, so the
            // signature has no visible stamp.
            if (Config.isImgVisible == true || Config.isTextVisible == true) {
                signatureParameters.setSignatureImageParameters(imageParameters);
            }
            // Get the SignedInfo segment that need to be signed.
            ToBeSigned toBeSigned = service.getDataToSign(toSignDocument, signatureParameters);
            SignatureValue signatureValue = null;
            // This switch must use the token fetched by the first switch. The digest passed to
            // sign is read back from the parameters, so it matches what getDataToSign used.
            switch (Certificate.getPkcs()) {
                case PKCS7:
                    signatureValue = token7.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS11:
                    signatureValue = token11.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS12:
                    signatureValue = token12.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
            }
            DSSDocument signedDocument;
            // The service combines the original document, the same parameters and the signature
            // value into the signed PDF. The second argument of this method is the output path
            // that save writes to.
            signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
            signedDocument.save(dssDocument);
            setErr(false);
            setMessage("Los documentos fueron firmados correctamente!");

            return true;
        } catch (DSSException ex) {
            ex.printStackTrace();
            Logger.exception(ex);
            setErr(true);
            // The third colon-separated part of the exception text selects the message. For
            // example, a text like "X: Y: load failed" splits into three parts; part 2 trimmed is
            // "load failed", which yields "PIN invalido". Texts with fewer than three parts give
            // "", which falls to the default and shows the whole exception text.
            String[] errParts = ex.toString().split(":");
            String _err = errParts.length > 2 ? errParts[2].trim() : "";
            switch (_err) {
                case "PKCS11 not found": {
                    setMessage("SmartCard no inicializada, por favor ingrese su smartcard");
                    break;
                }
                case "load failed": {
                    setMessage("PIN invalido");
                    break;
                }
                case "Not a PKCS#11 library": {
                    setMessage("Seleccione el criptográfico correcto");
                    break;
                }
                default: {
                    setMessage(ex.toString());
                    break;
                }
            }
            return false;

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ex: " + ex);
            Logger.exception(ex);
            setErr(true);
            setMessage("La página a firmar no existe");
            return false;
        }
    }

    /**
     * Same flow as PAdES but produces a CAdES signature. There is no visible appearance, reason or
     * location, and the same DSSException-to-message mapping applies.
     */
    public static Boolean CAdES(String documentToSign, String dssDocument) {
        // Token selection and signing work exactly as in PAdES, and no appearance parameters are
        // built.
        SignatureTokenConnection token7 = null;
        SignatureTokenConnection token11 = null;
        Pkcs12SignatureToken token12 = null;
        try {
            switch (Certificate.getPkcs()) {
                case PKCS7:
                    token7 = Certificate.getSignatureToken7();
                    break;
                case PKCS11:
                    token11 = Certificate.getSignatureToken11();
                    break;
                case PKCS12:
                    token12 = Certificate.getSignatureToken12();
                    break;
            }
            DSSPrivateKeyEntry privateKeyEntry = Certificate.getKeyEntry();
            DSSDocument toSignDocument = new FileDocument(new File(documentToSign));
            CAdESSignatureParameters signatureParameters = new CAdESSignatureParameters();
            signatureParameters.bLevel().setSigningDate(new Date());
            signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
            signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain()[0]);
            signatureParameters.setDigestAlgorithm(getDigestAlgorithm());
            signatureParameters.setSignaturePackaging(getSignaturePackaging());
            signatureParameters.setSignatureLevel(getSignatureLevel());
            // The parameters, the service and later the data to sign and the signed document are
            // printed to standard output, besides being used.
            System.out.println("signatureParameters : " + signatureParameters);
            DocumentSignatureService<CAdESSignatureParameters> service = new CAdESService(new CommonCertificateVerifier());
            System.out.println("service : " + service);
            if (getTimeStamping() != null) {
                OnlineTSPSource tspSource = new OnlineTSPSource(getTimeStamping().getUrl());
                TimestampDataLoader dataLoader = new TimestampDataLoader();
                dataLoader.setProxyConfig(null);
                tspSource.setDataLoader(dataLoader);
                service.setTspSource(tspSource);
            }
            // Get the SignedInfo segment that need to be signed.
            ToBeSigned toBeSigned = service.getDataToSign(toSignDocument, signatureParameters);
            SignatureValue signatureValue = null;
            switch (Certificate.getPkcs()) {
                case PKCS7:
                    signatureValue = token7.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS11:
                    signatureValue = token11.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS12:
                    signatureValue = token12.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
            }
            DSSDocument signedDocument;
            // Build the signed document from the computed signature value.
            signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
            // Write the signed document to the output path.
            signedDocument.save(dssDocument);
            System.out.println("toBeSigned : " + toBeSigned);
            System.out.println("signedDocument : " + signedDocument);
            setErr(false);
            setMessage("Los documentos fueron firmados correctamente!");
            return true;
        } catch (DSSException ex) {
            // Unlike PAdES, no stack trace is printed here.
            Logger.exception(ex);
            setErr(true);
            String[] errParts = ex.toString().split(":");
            String _err = errParts.length > 2 ? errParts[2].trim() : "";
            switch (_err) {
                case "PKCS11 not found": {
                    setMessage("SmartCard no inicializada, por favor ingrese su smartcard");
                    break;
                }
                case "load failed": {
                    setMessage("PIN invalido");
                    break;
                }
                case "Not a PKCS#11 library": {
                    setMessage("Seleccione el criptográfico correcto");
                    break;
                }
                default: {
                    setMessage(ex.toString());
                    break;
                }
            }
            return false;
        } catch (NumberFormatException ex) {
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (IOException ex) {
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (Exception ex) {
            System.out.println("ex: " + ex);
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        }
    }

    /**
     * Produces a XAdES signature of documentToSign at the path dssDocument with the same token
     * selection, parameters, timestamp handling and DSSException-to-message mapping as CAdES,
     * using XAdESService. The packaging form comes entirely from the caller's
     * getSignaturePackaging setting, and nothing is printed to standard output.
     */
    public static Boolean XAdES(String documentToSign, String dssDocument) {
        SignatureTokenConnection token7 = null;
        SignatureTokenConnection token11 = null;
        Pkcs12SignatureToken token12 = null;
        try {
            switch (Certificate.getPkcs()) {
                case PKCS7:
                    token7 = Certificate.getSignatureToken7();
                    break;
                case PKCS11:
                    token11 = Certificate.getSignatureToken11();
                    break;
                case PKCS12:
                    token12 = Certificate.getSignatureToken12();
                    break;
            }
            DSSPrivateKeyEntry privateKeyEntry = Certificate.getKeyEntry();
            DSSDocument toSignDocument = new FileDocument(new File(documentToSign));
            XAdESSignatureParameters signatureParameters = new XAdESSignatureParameters();
            signatureParameters.bLevel().setSigningDate(new Date());
            signatureParameters.setSigningCertificate(privateKeyEntry.getCertificate());
            signatureParameters.setCertificateChain(privateKeyEntry.getCertificateChain()[0]);
            signatureParameters.setDigestAlgorithm(getDigestAlgorithm());
            signatureParameters.setSignaturePackaging(getSignaturePackaging());
            signatureParameters.setSignatureLevel(getSignatureLevel());
            DocumentSignatureService<XAdESSignatureParameters> service = new XAdESService(new CommonCertificateVerifier());
            if (getTimeStamping() != null) {
                OnlineTSPSource tspSource = new OnlineTSPSource(getTimeStamping().getUrl());
                TimestampDataLoader dataLoader = new TimestampDataLoader();
                dataLoader.setProxyConfig(null);
                tspSource.setDataLoader(dataLoader);
                service.setTspSource(tspSource);
            }
            ToBeSigned toBeSigned = service.getDataToSign(toSignDocument, signatureParameters);
            SignatureValue signatureValue = null;
            switch (Certificate.getPkcs()) {
                case PKCS7:
                    signatureValue = token7.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS11:
                    signatureValue = token11.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
                case PKCS12:
                    signatureValue = token12.sign(toBeSigned, signatureParameters.getDigestAlgorithm(), privateKeyEntry);
                    break;
            }
            DSSDocument signedDocument;
            signedDocument = service.signDocument(toSignDocument, signatureParameters, signatureValue);
            signedDocument.save(dssDocument);
            setErr(false);
            setMessage("Los documentos fueron firmados correctamente!");
            return true;
        } catch (DSSException ex) {
            Logger.exception(ex);
            setErr(true);
            String[] errParts = ex.toString().split(":");
            String _err = errParts.length > 2 ? errParts[2].trim() : "";
            switch (_err) {
                case "PKCS11 not found": {
                    setMessage("SmartCard no inicializada, por favor ingrese su smartcard");
                    break;
                }
                case "load failed": {
                    setMessage("PIN invalido");
                    break;
                }
                case "Not a PKCS#11 library": {
                    setMessage("Seleccione el criptográfico correcto");
                    break;
                }
                default: {
                    setMessage(ex.toString());
                    break;
                }
            }
            return false;

        } catch (NumberFormatException ex) {
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (IOException ex) {
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        } catch (Exception ex) {
            System.out.println("ex: " + ex);
            Logger.exception(ex);
            setErr(true);
            setMessage(ex.toString());
            return false;
        }
    }

    /**
     * Returns true when the file holds at least one signature and false otherwise, including on
     * error; getErr tells these two false cases apart. True only means signatures were found and a
     * report was built, since the outcome of validateDocument is not checked. A file without
     * signatures clears the signer and message.
     */
    public static Boolean Validation(String pathDocument) {
        try {
            DSSDocument dssDocument = new FileDocument(new File(pathDocument));
            SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(dssDocument);
            // A fresh CommonCertificateVerifier is used, as in the signing methods.
            validator.setCertificateVerifier(new CommonCertificateVerifier());
            if(validator.getSignatures().isEmpty() == true){
                setSigner(null);
                setErr(false);
                setMessage(null);
                return false;
            } else {
                // The full validation runs only when signatures exist, and its reports are used
                // only to read the signer's name.
                Reports reports = validator.validateDocument();
                setSigner(getSignedBy(reports));
                setErr(false);
                setMessage(null);
                return true;
            }
        } catch (SAXException e) {
            Logger.exception(e);
            setErr(true);
            setMessage(e.toString() );
            return false;
        }catch (IOException e) {
            Logger.exception(e);
            setErr(true);
            setMessage(e.toString() );
            return false;
        }catch (ParserConfigurationException | DSSException e) {
            Logger.exception(e);
            setErr(true);
            setMessage(e.toString() );
            return false;
        }
    }

    /**
     * Parses the XML simple report that DSS produces with a DOM parser and returns the text
     * content of a SignedBy element. Parse and configuration errors propagate to Validation, which
     * turns them into the error flag and message.
     */
    private static String getSignedBy(Reports reports) 
        throws SAXException, IOException, ParserConfigurationException {
        String xmlStr = reports.getXmlSimpleReport();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // DOCTYPE declarations are refused, so a report containing one fails with SAXException. A
        // parser that does not support this feature makes setFeature throw
        // ParserConfigurationException.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new InputSource(new StringReader(xmlStr)));
        NodeList signedByNodes = doc.getElementsByTagName("SignedBy");
        // Only the first SignedBy element is read, so for a multi-signature document this is the
        // first signer listed in the report; a report with none gives no signer.
        return signedByNodes.getLength() == 0 ? null : signedByNodes.item(0).getTextContent();
    }
    
    /**
     * @return the cert
     */
    public static Certificate getCertificate() {
        // Returns the stored value only; the signing methods use Certificate's static accessors
        // instead.
        return cert;
    }

    /**
     * @param cert the cert to set
     */
    public static void setCertificate(Certificate cert) {
        Signature.cert = cert;
    }

    /**
     * @return the signaturePackaging
     */
    public static SignaturePackaging getSignaturePackaging() {
        return signaturePackaging;
    }

    /**
     * @param signaturePackaging the signaturePackaging to set
     */
    public static void setSignaturePackaging(SignaturePackaging signaturePackaging) {
        Signature.signaturePackaging = signaturePackaging;
    }

    /**
     * @return the signatureLevel
     */
    public static SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    /**
     * @param signatureLevel the signatureLevel to set
     */
    public static void setSignatureLevel(SignatureLevel signatureLevel) {
        Signature.signatureLevel = signatureLevel;
    }

    /**
     * @return the digestAlgorithm
     */
    public static DigestAlgorithm getDigestAlgorithm() {
        // Used for every signature type and read back from the parameters when the token signs.
        return digestAlgorithm;
    }

    /**
     * @param digestAlgorithm the digestAlgorithm to set
     */
    public static void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
        Signature.digestAlgorithm = digestAlgorithm;
    }

    /**
     * @return the timeStamping
     */
    public static TimeStamping getTimeStamping() {
        // A null value means no timestamp server; otherwise its URL feeds an online TSP source in
        // every signing method.
        return timeStamping;
    }

    /**
     * @param timeStamping the timeStamping to set
     */
    public static void setTimeStamping(TimeStamping timeStamping) {
        Signature.timeStamping = timeStamping;
    }

    /**
     * @return the selectRubric
     */
    public static String getSelectRubric() {
        // The path of the stamp image. Its extension decides the dpi and zoom in PAdES, and null
        // means no image.
        return selectRubric;
    }

    /**
     * @param selectRubric the selectRubric to set
     */
    public static void setSelectRubric(String selectRubric) {
        Signature.selectRubric = selectRubric;
    }

    /**
     * @return the signaturePosition
     */
    public static String getSignaturePosition() {
        return signaturePosition;
    }

    /**
     * @param signaturePosition the signaturePosition to set
     */
    public static void setSignaturePosition(String signaturePosition) {
        Signature.signaturePosition = signaturePosition;
    }

    /**
     * @return the pageNumber
     */
    public static String getPageNumber() {
        // Kept as text and parsed with Integer.parseInt in PAdES, so it must hold a plain integer.
        return pageNumber;
    }

    /**
     * @param pageNumber the pageNumber to set
     */
    public static void setPageNumber(String pageNumber) {
        Signature.pageNumber = pageNumber;
    }

    /**
     * @return the chekingEnd
     */
    public static Boolean getChekingEnd() {
        return chekingEnd;
    }

    /**
     * @param chekingEnd the chekingEnd to set
     */
    public static void setChekingEnd(Boolean chekingEnd) {
        Signature.chekingEnd = chekingEnd;
    }

    /**
     * @return the savePathDocument
     */
    public static String getSavePathDocument() {
        return savePathDocument;
    }

    /**
     * @param savePathDocument the savePathDocument to set
     */
    public static void setSavePathDocument(String savePathDocument) {
        Signature.savePathDocument = savePathDocument;
    }

    /**
     * @return the openDoc
     */
    public static String getOpenDoc() {
        return openDoc;
    }

    /**
     * @param openDoc the openDoc to set
     */
    public static void setOpenDoc(String openDoc) {
        Signature.openDoc = openDoc;
    }

    /**
     * @return the validaDoc
     */
    public static String getValidaDoc() {
        return validaDoc;
    }

    /**
     * @param validaDoc the validaDoc to set
     */
    public static void setValidaDoc(String validaDoc) {
        Signature.validaDoc = validaDoc;
    }

    /**
     * @return the motivo
     */
    public static String getMotivo() {
        // Used by PAdES as both the stamp's reason line and the signature reason.
        return motivo;
    }

    /**
     * @param motivo the motivo to set
     */
    public static void setMotivo(String motivo) {
        Signature.motivo = motivo;
    }

    /**
     * @return the typeSign
     */
    public static TypeSign getTypeSign() {
        return typeSign;
    }

    /**
     * @param typeSign the typeSign to set
     */
    public static void setTypeSign(TypeSign typeSign) {
        Signature.typeSign = typeSign;
    }

    /**
     * @return the _Err
     */
    public static Boolean getErr() {
        // Reflects only the most recent call, since every signing and validation path overwrites
        // it.
        return _Err;
    }

    /**
     * @param aErr the _Err to set
     */
    public static void setErr(Boolean aErr) {
        _Err = aErr;
    }

    /**
     * @return the Message
     */
    public static String getMessage() {
        // Holds a fixed Spanish sentence on success or mapped errors, an exception's text
        // otherwise, or null after Validation.
        return Message;
    }

    /**
     * @param aMessage the Message to set
     */
    public static void setMessage(String aMessage) {
        Message = aMessage;
    }

    /**
     * @return the signer
     */
    public static String getSigner() {
        // Holds the first SignedBy text from the last Validation, or null.
        return signer;
    }

    /**
     * @param aSigner the signer to set
     */
    public static void setSigner(String aSigner) {
        signer = aSigner;
    }
}
