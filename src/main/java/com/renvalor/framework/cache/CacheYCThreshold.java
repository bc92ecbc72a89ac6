/*
 * Caches per-organization threshold settings and a per-organization device generic error flag,
 * each in its own static Guava cache keyed by org id and filled from the DAO on a miss. The org is
 * taken from the HTTP request. When no org is found, the settings lookup returns null, while the
 * flag falls back to the global setting in the threshold JSON file, which is read on every such
 * call and never cached. Both caches expire entries a fixed time after writing and hold soft
 * values, and each init method replaces its cache with a new, empty one.
 */
package com.renvalor.framework.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ThresholdLoader;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheYCThreshold {
    private static final Logger s_logger = LogManager.getLogger(CacheYCThreshold.class);

    private static Cache<Integer, List<YCThreshold>> thresholdSettingsCache;
    private static Cache<Integer, Boolean> deviceGenericCache;
    static {
        initThresholdSettingsCache();
        initDeviceGenericCache();
    }

    public static void initThresholdSettingsCache(){
        // Default lifetime is 60 minutes after each write, the same default the flag cache uses.
        thresholdSettingsCache = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).softValues().build();
    }
    public static void initThresholdSettingsCache(int ttlInMillis){
        // The millisecond overload allows short lifetimes; for example, 500 replaces the hour with
        // half a second.
        thresholdSettingsCache = CacheBuilder.newBuilder().expireAfterWrite(ttlInMillis, TimeUnit.MILLISECONDS).softValues().build();
    }

    public static void initDeviceGenericCache(){
        deviceGenericCache = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).softValues().build();
    }
    public static void initDeviceGenericCache(int ttlInMillis){
        deviceGenericCache = CacheBuilder.newBuilder().expireAfterWrite(ttlInMillis, TimeUnit.MILLISECONDS).softValues().build();
    }

    public static Cache<Integer, List<YCThreshold>> getThresholdSettingsCacheInstance() {
        return thresholdSettingsCache;
    }
    public static Cache<Integer, Boolean> getDeviceGenericCacheInstance() {
        return deviceGenericCache;
    }

    public static List<YCThreshold> getThresholdSettings(HttpServletRequest httpRequest) {
        Org org = CloudUtil.getOrg(httpRequest);
        if (org == null) {
            return null;
        }
        int orgId = org.getOrgId();
        List<YCThreshold> ycThreshold = thresholdSettingsCache.getIfPresent(orgId);
        if (ycThreshold == null) {
            try {
                ycThreshold = YCThresholdDAO.select(orgId);
                // Guava caches reject null values, so a null result from the DAO makes this put
                // throw; the catch logs it and the method returns null.
                thresholdSettingsCache.put(orgId, ycThreshold);
            } catch (Exception e) {
                s_logger.error("Failed to fetch threshold settings for org " + orgId +
                        " to store in cache, due to " + ExceptionUtil.getDetails(e));
            }
        }
        return ycThreshold;

    }

    public static Boolean isDeviceGenericErrorEnabled(HttpServletRequest httpRequest) {
        Org org = CloudUtil.getOrg(httpRequest);
        if (org == null) {
            try {
                ThresholdSettings thresholdSettingsFromJSON = ThresholdLoader.loadThresholdSettingsFromJSON();
                if (thresholdSettingsFromJSON != null) {
                    ThresholdValues values = thresholdSettingsFromJSON.getGlobalSetting();
                    // A file that has no global setting yields false rather than null.
                    return values!=null ? values.isDeviceGenericError() : Boolean.FALSE;
                } else {
                    s_logger.info("thresholdsettings file is not configured");
                    return Boolean.FALSE;
                }
            } catch (Exception e) {
                s_logger.error("Failed to read threshold settings config file to store values in cache, due to " + ExceptionUtil.getDetails(e));
                // Any failure reading the file also yields false, so the no-org branch never
                // returns null.
                return Boolean.FALSE;
            }
        }
        int orgId = org.getOrgId();
        Boolean cachedValue = deviceGenericCache.getIfPresent(orgId);
        if (cachedValue == null) {
            try {
                cachedValue = (new YCThresholdDAO()).selectGenericErrorByOrgId(orgId);
                deviceGenericCache.put(orgId, cachedValue);
            } catch (Exception e) {
                // Unlike the no-org branch, a failed load here leaves cachedValue null, which is
                // returned and retried on the next call.
                s_logger.error("Failed to fetch generic device error for org " + orgId +
                        " to store in cache, due to " + ExceptionUtil.getDetails(e));
            }
        }
        return cachedValue;
    }

}
