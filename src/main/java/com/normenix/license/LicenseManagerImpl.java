/*
 * Checks a signed license. The constructors load it, from a default location or from a given path,
 * and turn the hex key text into bytes. isValid verifies the license's formatted text against its
 * hex signature with that key, and then rejects the license when daysLeft is negative. A failed
 * load leaves the license and the key null and sets isLicenseFileFound to false; the other
 * instance methods read the license object, so they depend on a successful load.
 * getLicenseFeatures turns one feature's comma-separated count entries into Properties.
 */
package com.normenix.license;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.normenix.util.ByteHex;
import com.normenix.util.DateParser;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManagerImpl extends LicenseManager {
    /**
     * Hex text that both constructors convert to bytes after a license loads; isValid passes it to
     * SignatureUtil.verify as the key.
     */
    private static final String PUBLIC_KEY = "308201B73082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381840002818020E5011F3FB1495B3FF451215923E41E7FAD08D706A613BE70A24CED191CE2D09F0AAA18DA53D6A5E2FFC8EA1355D1ACC630E3B932CA137E27C1ACF6B85052288202CA14EC1DD13DFDDB4F3BBE4B642692DC604166EF5D76A310BA1018602E34C4EC3C1D417502482047C437C6F16E2DA52F0B4FFE0B9452B4B976D80F5209E6";

    private static final Logger s_logger = LogManager.getLogger(LicenseManagerImpl.class);

    /**
     * INCIDENT_COUNT and AGENT_COUNT are both the keys matched in the feature text and the keys
     * written to the returned Properties.
     */
    public static final String INCIDENT_COUNT = "IC";
    public static final String AGENT_COUNT = "AC";
    public static final String USER_COUNT = "UC";

    /**
     * The value is 86,400,000 ms, which fits in an int; daysLeft casts it to long before dividing.
     */
    private static final int MS_A_DAY = 24*3600*1000;

    private byte[] key;
    private License lic;
    /**
     * True after a successful load and false when loading throws LicenseNotFoundException; in the
     * false case lic and key stay null.
     */
    public boolean isLicenseFileFound;

    /**
     * Load the license from the default location.
     */
    protected LicenseManagerImpl() {
        try {
            lic = License.loadLicense();
            key = ByteHex.convert(PUBLIC_KEY);
            isLicenseFileFound = Boolean.TRUE;
        }catch (LicenseNotFoundException e) {
            isLicenseFileFound = Boolean.FALSE;
            s_logger.error("Failed to load License File: " + ExceptionUtil.getDetails(e));
         }

    }

    @Override
    public boolean isLicenseFileFound(){
        return isLicenseFileFound;
    }
    /**
     * @param licenseFilePath the local file location.
     */
    public LicenseManagerImpl(String licenseFilePath) {
        try {
            lic = License.loadLicense(licenseFilePath);
            key = ByteHex.convert(PUBLIC_KEY);
            isLicenseFileFound = Boolean.TRUE;
        }catch (LicenseNotFoundException e) {
            isLicenseFileFound = Boolean.FALSE;
            s_logger.error("Failed to load License File: " + ExceptionUtil.getDetails(e));
         }
    }

    @Override
    public boolean isValid() throws GeneralSecurityException {
        String signature = lic.getSignature();
        // A null or blank signature fails before any verification work is done.
        if (signature == null || signature.trim().length() == 0)
            return false;

            // The signature is hex text like the key, and the signed data is lic.format(), so any
            // change to what format() produces breaks verification.
            boolean valid = SignatureUtil.verify(lic.format(), ByteHex.convert(signature), key);
            if (!valid)
                return false;

            // Expiry is checked only after the signature passes. daysLeft returns 0 for a blank
            // expiration or one containing "never", which passes this test, and -1 for a missing
            // one, which fails it.
            if (daysLeft() < 0)
                return false;

            return true;

    }

    @Override
    public int daysLeft() {
        String expiration = lic.getExpiration();

        if (expiration == null)
            return -1;

        if (expiration.trim().length() == 0 ||
                expiration.indexOf("never") != -1)
            return 0;

        Date licDate = DateParser.toUtilDate(expiration);

        long time = licDate.getTime() - System.currentTimeMillis();

        // Integer division truncates toward zero and then one is added; an expiration 36 hours
        // ahead gives 129,600,000 / 86,400,000 = 1, plus 1 = 2 days.
        int days = 1 + (int)(time/((long) MS_A_DAY));

        return days;
    }

    @Override
    public String getFeature(String name) {
        return lic.getFeature(name);
    }

    /**
     * Reads the feature through the shared LicenseManager instance rather than this object. With
     * "ENTERPRISE, IC=50, AC=" the result is IC=50 and AC=-1. A lone field such as "IC=50"
     * produces nothing, because more than one field is required, and keys other than IC and AC are
     * skipped.
     */
    public static Properties getLicenseFeatures(){
        Properties prop = new Properties();
        LicenseManager manager = LicenseManager.getInstance();
        String [] fields = manager.getFeature(AppOfferingEnum.FEATURE_1).split(", ");
        if(fields.length > 1){
            for( String field : fields ){
                //ignore ENTERPRISE
                if ( !field.equals("ENTERPRISE") ){
                    String[] property = field.split("=");
                    // A field without "=" yields a one-element array, and that key matches no
                    // case.
                    switch(property[0]){
                        case INCIDENT_COUNT:
                            String ic = "-1";   //default when no value is given
                            if(property.length > 1 && StringUtil.isValid(property[1])){
                                ic=property[1].trim();
                            }
                            prop.setProperty(INCIDENT_COUNT, ic);
                            break;
                        case AGENT_COUNT:
                            String ac = "-1";
                            if(property.length > 1 && StringUtil.isValid(property[1])){
                                ac=property[1].trim();
                            }
                            prop.setProperty(AGENT_COUNT, ac);
                            break;

                    }
                }
            }
        }
        return prop;
    }

}
