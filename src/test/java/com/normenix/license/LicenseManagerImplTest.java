/*
 * Covers reading a licence, choosing the edition, counting days to expiry, parsing features and
 * checking signatures. Each test writes a licence file into the JUnit temporary directory with
 * licenseFile, builds a LicenseManagerImpl on that path, and reads its state directly or through
 * AppOfferingEnum. AppOfferingEnum's edition checks go through the static
 * LicenseManager.getInstance. Tests that ask about the edition therefore stub that method with
 * Mockito's mockStatic inside try-with-resources, so the stub exists only inside the block and on
 * the calling thread. The signature test signs text with a DSA key pair generated during the run
 * instead of reading a licence file.
 */
package com.normenix.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.normenix.util.ByteHex;
import com.renvalor.util.AppOfferingEnum;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

public class LicenseManagerImplTest {

    @TempDir
    Path dir;

    /**
     * Writes one licence with a fixed licensee and the given EXPIRATION, FEATURE_1 and SIGNATURE
     * values, one KEY=VALUE per line. A second call in the same test overwrites license.lic, and
     * the returned path is what the LicenseManagerImpl constructor takes.
     */
    private String licenseFile(String expiration, String feature, String signature) throws Exception {
        Path file = dir.resolve("license.lic");
        Files.writeString(file, "LICENSEE=Acme\nEXPIRATION=" + expiration + "\nFEATURE_1=" + feature + "\nSIGNATURE=" + signature + "\n");
        return file.toString();
    }

    @Test
    public void missingLicenseFileIsNotFound() {
        // This path is never written, so the constructor finds no file.
        LicenseManagerImpl manager = new LicenseManagerImpl(dir.resolve("none.lic").toString());
        assertFalse(manager.isLicenseFileFound());
    }

    @Test
    public void badSignatureIsRefusedAndLeavesTheFreeEdition() throws Exception {
        // The file exists and parses, but the test expects this signature not to verify. The
        // manager reports the file as found yet invalid, and the edition falls back to free
        // although FEATURE_1 names ENTERPRISE.
        String path = licenseFile(LocalDate.now().plusDays(30).toString(), "ENTERPRISE, IC=5, AC=10", "302C02140123456789ABCDEF0123456789ABCDEF0123456702140123456789ABCDEF0123456789ABCDEF01234567");
        LicenseManagerImpl manager = new LicenseManagerImpl(path);
        assertTrue(manager.isLicenseFileFound());
        assertFalse(manager.isValid());
        try (MockedStatic<LicenseManager> mocked = mockStatic(LicenseManager.class)) {
            mocked.when(LicenseManager::getInstance).thenReturn(manager);
            assertTrue(AppOfferingEnum.isFree());
            assertFalse(AppOfferingEnum.isEnterprise());
        }
    }

    @Test
    public void editionFollowsTheLicenceManagerAtEachCall() throws Exception {
        // A mock instead of a file, so its answers can change between calls, showing that
        // AppOfferingEnum asks the manager again on each check.
        LicenseManager manager = mock(LicenseManager.class);
        when(manager.isLicenseFileFound()).thenReturn(true);
        when(manager.isValid()).thenReturn(true);
        when(manager.getFeature(AppOfferingEnum.FEATURE_1)).thenReturn("ENTERPRISE, IC=5, AC=10");
        try (MockedStatic<LicenseManager> mocked = mockStatic(LicenseManager.class)) {
            mocked.when(LicenseManager::getInstance).thenReturn(manager);
            assertTrue(AppOfferingEnum.isEnterprise());
            // the licence expires while the program runs
            when(manager.isValid()).thenReturn(false);
            assertTrue(AppOfferingEnum.isFree());
            // no licence
            mocked.when(LicenseManager::getInstance).thenReturn(new LicenseManagerImpl(dir.resolve("none.lic").toString()));
            assertTrue(AppOfferingEnum.isFree());
            assertFalse(AppOfferingEnum.isEnterprise());
        }
    }

    @Test
    public void daysLeftCountsToTheExpiration() throws Exception {
        // A past date gives a negative count, the literal never gives zero, and a date ten days
        // ahead gives exactly 10, so the count is whole days from today. The signature "00" plays
        // no part, since these checks assert nothing about validity.
        assertTrue(new LicenseManagerImpl(licenseFile("2001-01-01", "ENTERPRISE", "00")).daysLeft() < 0);
        assertEquals(0, new LicenseManagerImpl(licenseFile("never", "ENTERPRISE", "00")).daysLeft());
        assertEquals(10, new LicenseManagerImpl(licenseFile(LocalDate.now().plusDays(10).toString(), "ENTERPRISE", "00")).daysLeft());
    }

    @Test
    public void featuresAreParsedIntoIncidentAndAgentCounts() throws Exception {
        // AC= has no value and is reported as -1, while IC=5 comes back as the string 5, both
        // parsed from FEATURE_1 through the stubbed getInstance.
        LicenseManagerImpl manager = new LicenseManagerImpl(licenseFile("never", "ENTERPRISE, IC=5, AC=", "00"));
        try (MockedStatic<LicenseManager> mocked = mockStatic(LicenseManager.class)) {
            mocked.when(LicenseManager::getInstance).thenReturn(manager);
            Properties features = LicenseManagerImpl.getLicenseFeatures();
            assertEquals("5", features.getProperty(LicenseManagerImpl.INCIDENT_COUNT));
            assertEquals("-1", features.getProperty(LicenseManagerImpl.AGENT_COUNT));
        }
    }

    @Test
    public void signatureIsCheckedAgainstTheSignedText() throws Exception {
        // SignatureUtil.SIGNATURE_ALGORITHM has to accept a DSA private key, or initSign throws.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance(SignatureUtil.SIGNATURE_ALGORITHM);
        signer.initSign(pair.getPrivate());
        signer.update("EXPIRATION=never\n".getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        byte[] publicKey = pair.getPublic().getEncoded();

        // Verification passes only for the exact signed bytes, so changing the signed text, for
        // example to a later expiration, is refused.
        assertTrue(SignatureUtil.verify("EXPIRATION=never\n", signature, publicKey));
        assertFalse(SignatureUtil.verify("EXPIRATION=2999-01-01\n", signature, publicKey));
        // Round-trips the encoded public key through toHex and ByteHex.convert and checks that the
        // length survives: two hex characters per byte go back to one byte.
        assertEquals(publicKey.length, ByteHex.convert(toHex(publicKey)).length);
    }

    /**
     * Upper-case, two characters per byte with a leading zero: byte 10 becomes 0A, and byte -1
     * becomes FF because %X treats a Byte as unsigned 8 bits.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
