// Stand-in for the device's check of an APK archive's signature. Robolectric parses an archive's
// manifest with the platform's own parser, but cannot read its signatures (the platform reads them
// through native zip and memory-mapping code that Robolectric lacks), so getPackageArchiveInfo
// returns null whenever GET_SIGNATURES is asked. Here the manifest is still parsed by the platform,
// and the signatures come from the JDK's verification of the archive's v1 (JAR) signature: the
// signer certificates that sign every entry, or null for an unsigned or altered archive, as the
// platform would answer. Host side only: tests and the start command add it with
// @Config(shadows = ShadowArchiveSigning.class).
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchiveSigning extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        info.signatures = signatures(path);
        return info.signatures == null ? null : info;
    }

    /** The signer certificates common to every entry, or null when an entry is unsigned or does not match. */
    private static Signature[] signatures(String path) {
        Set<Signature> signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); } // verifies the entry
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Set<Signature> these = new LinkedHashSet<>();
                for (CodeSigner s : codeSigners) these.add(new Signature(s.getSignerCertPath().getCertificates().get(0).getEncoded()));
                if (signers != null && !signers.equals(these)) return null;
                signers = these;
            }
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
        return signers == null ? null : signers.toArray(new Signature[0]);
    }
}
