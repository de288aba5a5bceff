/*
 * A JCA provider whose Windows-MY keystore reads every entry from a PKCS#12 file named by system
 * properties, ignoring the stream and the passwords it is given.
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

/**
 * STAND-IN for the Windows certificate store, which doesn't exist off Windows: a JCA provider whose
 * keystore type "Windows-MY" (what DSS's MSCAPISignatureToken asks for) serves the entries of the
 * PKCS#12 file named by the system property windows.my.file, opened with windows.my.password. As
 * the Windows store does, it hands out a key whatever key password is asked with. Read-only.
 * Put in place with Security.addProvider(new WindowsStoreProvider()), or a java.security line
 * security.provider.N=stubs.WindowsStoreProvider.
 */
public final class WindowsStoreProvider extends Provider {

    public WindowsStoreProvider() {
        super("WindowsStoreStandIn", "1.0", "Windows-MY keystore read from a PKCS#12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        private KeyStore file;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) {
            password = System.getProperty("windows.my.password").toCharArray();
            file = call(() -> {
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("windows.my.file"))) {
                    store.load(in, password);
                }
                return store;
            });
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            return call(() -> file.getKey(alias, password));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> file.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> file.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> file.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> file.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> file.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> file.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> file.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> file.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> file.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pwd, Certificate[] chain) {
            // The SunMSCAPI Windows-MY keystore can add and delete entries in the Windows store.
            // Here every change throws UnsupportedOperationException.
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pwd) {
            throw new UnsupportedOperationException("read-only");
        }

        private static <T> T call(Callable<T> action) {
            try {
                return action.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
