/*
 * Keeps one signing configuration in static fields and opens a DSS signature token from it.
 * Callers first set the PKCS kind and its inputs: a serial number for the Windows certificate
 * store, a driver, password and DNI flag for a PKCS#11 device, or a path and password for a
 * PKCS#12 file. They then call set, which builds the matching token and picks the private key
 * entry that getKeyEntry returns. Since every field is static, the whole program shares this
 * state, and each set call replaces the token of its kind. getCertificates opens its own store
 * token to list certificates with the serial numbers the PKCS7 branch matches against.
 */
package com.oblatix.yurikanan.dss;

import com.oblatix.yurikanan.common.PKCS;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Certificate {

    private static BigInteger serialNumber = null;
    /**
     * Stored and returned only; set never reads it.
     */
    private static String subjectDN = null;
    private static DSSPrivateKeyEntry keyEntry = null;
    private static PKCS pkcs = null;
    private static String driver = null; 
    private static String path = null;
    private static String pwd = null;
    /**
     * Boxed, so passing null to setDni makes the PKCS11 branch throw on unboxing.
     */
    private static Boolean DNI = false;

    private static SignatureTokenConnection token7 = null;
    private static SignatureTokenConnection token11 = null;
    private static Pkcs12SignatureToken token12 = null;
    
    public static void set () throws IOException {
        
        // A null kind throws NullPointerException here, and a kind with no case leaves the tokens
        // and key entry unchanged.
        switch (getPkcs ()) {
            case PKCS7:     token7 = new MSCAPISignatureToken ();
                            List<DSSPrivateKeyEntry> keys7 = token7.getKeys();
                            // Cleared first so that a key chosen by an earlier call is not kept
                            // when nothing matches.
                            setKeyEntry(null);

                            // The loop does not stop at a match, so if several certificates carry
                            // the same serial number the last one wins; with no match no key entry
                            // is set, and signing fails.
                            for (DSSPrivateKeyEntry entry : keys7) {
                                // If no serial number was set, equals(null) is false for every
                                // entry, so no key is chosen.
                                if (entry != null && entry.getCertificate().getCertificate().getSerialNumber().equals(getSerialNumber())) {
                                    setKeyEntry(entry);
                                }
                            }
                            break;
            // The password must be set, or toCharArray throws.
            case PKCS11:    token11 = new Pkcs11SignatureToken(getDriver(), getPwd().toCharArray());
                            // a DNI token holds the key to use in second place
                            if (getDni()) {
                                // Throws IndexOutOfBoundsException if the device exposes fewer
                                // than two keys.
                                setKeyEntry(token11.getKeys().get(1)); 
                            } else {
                                setKeyEntry(token11.getKeys().get(0));
                            }
                            break;
            case PKCS12:    token12 = new Pkcs12SignatureToken(getPath(), getPwd());
                            // The first key in the file is used, and an empty keystore throws
                            // here.
                            setKeyEntry(token12.getKeys().get(0));
                            break;
        } 

    }

    public static SignatureTokenConnection getSignatureToken7 () {
        return token7;
    }
    public static SignatureTokenConnection getSignatureToken11 () {
        return token11;
    }
    public static Pkcs12SignatureToken getSignatureToken12 () {
        return token12;
    }
      
    public static List<String> getCertificates () {
                    
            List<String> list = new ArrayList<> ();                      
            // A separate token from token7, opened only for listing and closed before returning.
            SignatureTokenConnection token = new MSCAPISignatureToken();
            List<DSSPrivateKeyEntry> keys = token.getKeys();

            for (DSSPrivateKeyEntry entry : keys) {
                if (entry != null) {
                    // upper-cased subject DN and serial number, separated by "$"
                    list.add(entry.getCertificate().getCertificate().getSubjectDN().getName().toUpperCase() + "$" + entry.getCertificate().getCertificate().getSerialNumber().toString());
                }
            }
            token.close();
            
            return list;
        
    }    
    
    public static void setSerialNumber (BigInteger _serialNumber) {
        serialNumber = _serialNumber;
    }
   
    public static BigInteger getSerialNumber () {
        return serialNumber;
    }
    public static void setSubjectDN (String _subjectDN) {
        subjectDN = _subjectDN;
    }
   
    public static String getSubjectDN () {
        return subjectDN;
    }
    
    public static void setKeyEntry (DSSPrivateKeyEntry _keyEntry) {
        keyEntry = _keyEntry;
    }
   
    public static DSSPrivateKeyEntry getKeyEntry () {
        return keyEntry;
    }
    
    public static void setPkcs (PKCS _pkcs) {
        pkcs = _pkcs;
    }
   
    public static PKCS getPkcs () {
        return pkcs;
    }
    
    public static void setDriver (String _driver) {
        driver = _driver;
    }
   
    public static String getDriver () {
        return driver;
    }
    
    public static void setPath (String _path) {
        path = _path;
    }
   
    public static String getPath () {
        return path;
    }
    
    public static void setPwd (String _pwd) {
        pwd = _pwd;
    }
   
    public static String getPwd () {
        return pwd;
    }
    
    public static Boolean getDni () {
        return DNI;
    }
    
    public static void setDni (Boolean _DNI) {
        DNI = _DNI;
    }
        
    
}
