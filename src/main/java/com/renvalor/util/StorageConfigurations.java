/*
 * Decides which object store is configured, S3 or Google Cloud Storage, and exposes that store's
 * settings through static accessors. The class initializer runs isStorageConfigured. That call
 * loads S3 settings through FileUtil and tries GCS only when S3 is not usable. Each outcome is
 * cached in a tri-state Boolean, where null means not yet computed. The flags, the loaded
 * Properties and the JSONObject are shared static state read by isS3, isGCS, bucketName and the
 * getters. resetConfiguration clears all four, so the next configured check reloads through
 * FileUtil.
 */
package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class StorageConfigurations {

    private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

    /**
     * Keeps whatever FileUtil.loadStorageProperties returned, even when the keys turn out to be
     * missing, so the accessors can return values while isS3 is false.
     */
    public static Properties s3Properties = null;
    /**
     * GCS credential JSON, read by key in the getGCS getters and bucketName; like s3Properties it
     * stays set even when validation fails.
     */
    public static JSONObject gcsProperties = null;

    public static final String PROP_END_POINT_URL = "s3.endPointURL";
    public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    public static final String PROP_REGION = "s3.region";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";
    public static final String PROP_YCC_S3_BUCKET = "s3.ycc.bucket";

    /**
     * Null until the first check, then TRUE or FALSE until resetConfiguration.
     */
    private static Boolean isS3Configured = null;
    private static Boolean isGCSConfigured = null;
    private static final String AWS_DOMAIN = ".amazonaws.com";

    static {
        // Loads eagerly at class initialization so that isS3 and isGCS, which never load anything
        // themselves, see a computed flag. Because S3 is checked first, GCS settings stay unloaded
        // and isGCS stays false whenever S3 is configured.
        isStorageConfigured();
    }

    public static void resetConfiguration() {
        isS3Configured = null;
        isGCSConfigured = null;
        s3Properties = null;
        gcsProperties = null;
        s_logger.info("StorageConfigurations are reset");
    }

    public static boolean isStorageConfigured() {
        if(isS3Configured()) {
            return Boolean.TRUE;
        }
        if(isGCSConfigured()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static boolean isS3Configured() {
        try {
            // The cached answer returns early; without it every call would reload the properties.
            if ( isS3Configured != null ) {
                return isS3Configured;
            }
            s3Properties = FileUtil.loadStorageProperties();
            if ( s3Properties == null ) {
                s_logger.info("s3Properties is null!");
                isS3Configured = Boolean.FALSE;
            } else if (!StringUtil.isValid(StorageConfigurations.accessKey()) || !StringUtil.isValid(StorageConfigurations.secreteKey())) {
                s_logger.info("s3Properties accessKey, secrete key configurations are missing!");
                isS3Configured = Boolean.FALSE;
            } else {
                s_logger.info("s3Properties loaded successfully!");
                isS3Configured = Boolean.TRUE;
            }
        }catch (Exception e){
            // A failed load is cached as FALSE and is not retried until resetConfiguration.
            isS3Configured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
        }
        return isS3Configured;
    }

    public static boolean isGCSConfigured() {
        try {
            if ( isGCSConfigured != null ) {
                return isGCSConfigured;
            }
            gcsProperties = FileUtil.loadGCSStorageProperties();
            if ( gcsProperties == null ) {
                s_logger.info("GCS properties is null!");
                isGCSConfigured = Boolean.FALSE;
            } else if (!StringUtil.isValid(StorageConfigurations.getGCSPrivateKey())
                          || !StringUtil.isValid(StorageConfigurations.getGCSPrivateKeyId())
                          || !StringUtil.isValid(StorageConfigurations.getGCSAccountId())) {
                // Requires private_key, private_key_id and client_email together; type and
                // project_id are not checked.
                s_logger.info("GCS properties - private key, private key id and client id configurations are missing!");
                isGCSConfigured = Boolean.FALSE;
            } else {
                s_logger.info("GCS properties loaded successfully!");
                isGCSConfigured = Boolean.TRUE;
            }
        }catch (Exception e){
            isGCSConfigured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
        }
        return isGCSConfigured;
    }

    public static String bucketName() {
        // isS3 only reads the cached flag, so this returns null if no configured check has run
        // since the last reset.
        if(isS3() && s3Properties != null) {
            // In the YC cloud offering the bucket comes from PROP_YCC_S3_BUCKET instead of
            // PROP_BUCKET_NAME.
            if(AppOfferingEnum.isYCCloud()) {
                return (String) s3Properties.get(PROP_YCC_S3_BUCKET);
            }
            return (String) s3Properties.get(PROP_BUCKET_NAME);
        } else if(isGCS() && gcsProperties != null) {
            // A GCS config without a bucket entry gives null rather than an exception.
            return gcsProperties.has("bucket") ? gcsProperties.getString("bucket") : null;
        }
        return null;
    }

    public static String getYCBucketName() {
        String bucketName = bucketName();
        if(StringUtil.isValid(bucketName)) {
            return bucketName;
        }
        // With no valid bucket configured, the enterprise offering gets the invalid value back
        // (null or blank), while other offerings fall back to a fixed bucket name.
        return AppOfferingEnum.isEnterprise() ? bucketName : "ycrash-cloud-test";
    }

    public static boolean isS3() {
        // Reports the cached flag without triggering a load; null counts as false.
        return isS3Configured != null ? isS3Configured : Boolean.FALSE;
    }

    public static boolean isGCS() {
        return isGCSConfigured != null ? isGCSConfigured : Boolean.FALSE;
    }

    public static String accessKey() {
        // Null when no S3 properties are loaded or the key is absent.
        return s3Properties != null ? (String) s3Properties.get(PROP_ACCESS_KEY) : null;
    }

    public static String secreteKey() {
        return s3Properties != null ? (String) s3Properties.get(PROP_SECRETE_KEY) : null;
    }

    public static String endPointURL() {
        return s3Properties != null ? (String) s3Properties.get(PROP_END_POINT_URL) : null;
    }

    public static String region() {
        return s3Properties != null ? (String) s3Properties.get(PROP_REGION) : null;
    }

    public static String getAWSIdentityPoolId() {
        return s3Properties != null ? (String) s3Properties.get(AWS_COGNITO_IDENTITY_POOL_ID) : null;
    }

    public static String getGCSPrivateKey() {
        // has() guards getString, which in org.json throws when the key is missing.
        if(gcsProperties != null && gcsProperties.has("private_key")) {
            return gcsProperties.getString("private_key");
        }
        return null;
    }

    public static String getGCSPrivateKeyId() {
        if(gcsProperties != null && gcsProperties.has("private_key_id")) {
            return gcsProperties.getString("private_key_id");
        }
        return null;
    }

    public static String getGCSAccountId() {
        if(gcsProperties != null && gcsProperties.has("client_email")) {
            return gcsProperties.getString("client_email");
        }
        return null;
    }

    public static String getGCSType() {
        if (gcsProperties != null && gcsProperties.has("type")) {
            return gcsProperties.getString("type");
        }
        return null;
    }

    public static String getGCSProjectId() {
        if (gcsProperties != null && gcsProperties.has("project_id")) {
            return gcsProperties.getString("project_id");
        }
        return null;
    }
    public void setS3Properties(Properties s3Properties) {
        // An instance method that writes the shared static field. It leaves isS3Configured
        // untouched, so isS3 and the configured checks keep their earlier answers.
        StorageConfigurations.s3Properties = s3Properties;
    }

    public static boolean isS3Endpoint(String endpoint){
        // Matches by suffix only: a host ending in .amazonaws.com gives true, and any other host,
        // null or blank gives false.
        if(StringUtil.isValid(endpoint) && endpoint.endsWith(AWS_DOMAIN)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
