/*
 * Holds the program's settings as public static fields that the window and the signing read and
 * change directly. reader() overlays the values found in the settings file on the defaults
 * declared here, and writer() saves the current values back to the same file.
 */
package com.oblatix.yurikanan.dao;

import eu.europa.esig.dss.pades.SignatureImageTextParameters.SignerPosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings, shared by the window and the signing. reader() and writer() keep them in
 * a properties file in the user's settings folder; the defaults serve a first start.
 */
public class Config {

    /**
     * Platform path separator; the folder constants below end with it, so a file name can be
     * appended directly.
     */
    public static final String DS = File.separator;
    /** The user's settings folder: the settings file and the activity log. */
    public static final String PATH_SETTINGS = System.getProperty("user.home") + DS + ".yurikanan" + DS;
    /** Where the smart-card libraries are installed, then where they are looked for otherwise. */
    public static final String PATH_LIBRARY_INSTALL = System.getProperty("user.dir") + DS + "lib" + DS;
    public static final String PATH_LIBRARY_TEMP = System.getProperty("java.io.tmpdir") + DS;
    /**
     * The single settings file that both reader() and writer() use.
     */
    private static final File FILE = new File(PATH_SETTINGS + "config.properties");

    public static String strTypeSign = "PAdES";
    public static String strDriver = "";
    public static String strTimeStamping = "Ninguno";
    public static String strPackaging = "";
    public static String strLevel = "";
    public static String strAlgorithm = "";
    public static String strSavePathDocument = "";
    /**
     * Null defaults stay null after reader() when their key is absent, since getProperty then
     * returns the given null default.
     */
    public static String strSelectRubric = null;
    public static String strImgRubric = null;
    /**
     * Saved as text and parsed back by reader(), so a non-number in the file makes reader() throw.
     */
    public static Integer strPageNumber = 1;
    public static Boolean strChekingEnd = false;
    public static String strOpenDoc = null;
    public static String strValidaDoc = null;
    public static Boolean isImgVisible = true;
    public static Boolean isTextVisible = true;
    /**
     * Read back by exact enum name, such as "TOP"; any other text makes reader() throw.
     */
    public static SignerPosition strSignerPosition = SignerPosition.TOP;
    public static Boolean strPkcs7 = true;
    public static Boolean strPkcs11 = true;
    public static Boolean strPkcs12 = true;
    /** Addresses of the licence service and of the timestamp authority. */
    public static String urlLicencia = "https://licencia.northwind.example/";
    public static String urlCamerfirma = "http://tsa.camerfirma.com/";

    /** Set by Login only; 0 while logged out. */
    public static int user_id = 0;
    /**
     * Not read or written by reader() or writer(); these values last only for the session.
     */
    public static String user_email;
    public static String license;
    public static String license_date_start;
    public static String license_date_end;

    /**
     * A missing or unreadable settings file returns before any field changes, so a first start
     * keeps every default.
     */
    public static void reader() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(FILE)) {
            p.load(in);
        } catch (IOException ex) {
            return;
        }
        // A key absent from the file falls back to the field's current value, so a file that lacks
        // some keys still loads.
        strTypeSign = p.getProperty("strTypeSign", strTypeSign);
        strDriver = p.getProperty("strDriver", strDriver);
        strTimeStamping = p.getProperty("strTimeStamping", strTimeStamping);
        strPackaging = p.getProperty("strPackaging", strPackaging);
        strLevel = p.getProperty("strLevel", strLevel);
        strAlgorithm = p.getProperty("strAlgorithm", strAlgorithm);
        strSavePathDocument = p.getProperty("strSavePathDocument", strSavePathDocument);
        strSelectRubric = p.getProperty("strSelectRubric", strSelectRubric);
        strImgRubric = p.getProperty("strImgRubric", strImgRubric);
        strPageNumber = Integer.valueOf(p.getProperty("strPageNumber", strPageNumber.toString()));
        strChekingEnd = Boolean.valueOf(p.getProperty("strChekingEnd", strChekingEnd.toString()));
        strOpenDoc = p.getProperty("strOpenDoc", strOpenDoc);
        strValidaDoc = p.getProperty("strValidaDoc", strValidaDoc);
        isImgVisible = Boolean.valueOf(p.getProperty("isImgVisible", isImgVisible.toString()));
        isTextVisible = Boolean.valueOf(p.getProperty("isTextVisible", isTextVisible.toString()));
        strSignerPosition = SignerPosition.valueOf(p.getProperty("strSignerPosition", strSignerPosition.name()));
        strPkcs7 = Boolean.valueOf(p.getProperty("strPkcs7", strPkcs7.toString()));
        strPkcs11 = Boolean.valueOf(p.getProperty("strPkcs11", strPkcs11.toString()));
        strPkcs12 = Boolean.valueOf(p.getProperty("strPkcs12", strPkcs12.toString()));
        urlLicencia = p.getProperty("urlLicencia", urlLicencia);
        urlCamerfirma = p.getProperty("urlCamerfirma", urlCamerfirma);
    }

    /**
     * Rewrites the whole file from the current field values; the caller must handle the
     * IOException, for example when the folder can't be created or written.
     */
    public static void writer() throws IOException {
        Properties p = new Properties();
        put(p, "strTypeSign", strTypeSign);
        put(p, "strDriver", strDriver);
        put(p, "strTimeStamping", strTimeStamping);
        put(p, "strPackaging", strPackaging);
        put(p, "strLevel", strLevel);
        put(p, "strAlgorithm", strAlgorithm);
        put(p, "strSavePathDocument", strSavePathDocument);
        put(p, "strSelectRubric", strSelectRubric);
        put(p, "strImgRubric", strImgRubric);
        put(p, "strPageNumber", strPageNumber);
        put(p, "strChekingEnd", strChekingEnd);
        put(p, "strOpenDoc", strOpenDoc);
        put(p, "strValidaDoc", strValidaDoc);
        put(p, "isImgVisible", isImgVisible);
        put(p, "isTextVisible", isTextVisible);
        put(p, "strSignerPosition", strSignerPosition);
        put(p, "strPkcs7", strPkcs7);
        put(p, "strPkcs11", strPkcs11);
        put(p, "strPkcs12", strPkcs12);
        put(p, "urlLicencia", urlLicencia);
        put(p, "urlCamerfirma", urlCamerfirma);
        // Creates the settings folder on a first save; without it the FileOutputStream would fail.
        FILE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(FILE)) {
            // store writes each value as escaped text, which load in reader() turns back into the
            // same string.
            p.store(out, null);
        }
    }

    /** A value left null stays out of the file, so reader() keeps its default. */
    private static void put(Properties p, String key, Object value) {
        if (value != null) {
            p.setProperty(key, value.toString());
        }
    }
}
