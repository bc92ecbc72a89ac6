/*
 * Caches API access records looked up either by user id or by API key. On a miss it loads from the
 * DAO and stores only non-null results in one shared static Guava cache. Entries expire a fixed
 * time after each write and, being soft values, may also be dropped under memory pressure. Calling
 * either init method swaps in a new, empty cache.
 */
package com.renvalor.framework.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheAPIAccess {
	private static final Logger s_logger = LogManager.getLogger(CacheAPIAccess.class);

	private static Cache<String, APIAccessData> apiAccessCache;
	static {
		initAPIAccessCache();
	}
	
	public static void initAPIAccessCache(){
		// Default lifetime is 60 minutes after each write; reads do not extend it.
		apiAccessCache = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).softValues().build();
	}
	public static void initAPIAccessCache(int ttlInMillis){
		apiAccessCache = CacheBuilder.newBuilder().expireAfterWrite(ttlInMillis, TimeUnit.MILLISECONDS).softValues().build();
	}
	public static Cache<String, APIAccessData> getInstance() {
		return apiAccessCache;
	}
	// Use this method for APIAccess calls which will be fetched by userId.
	public static APIAccessData getAPIAccessByUserId(int userId) {
		// User id 42 becomes the key "42", which lives in the same key space as API-key lookups.
		String key = String.valueOf(userId);
		APIAccessData data = apiAccessCache.getIfPresent(key);
		if (data == null) {
			try{
				data = (new APIAccessDAO()).selectAPIAccessByUserId(userId);
				if(data!=null)
				apiAccessCache.put(key, data);
			}catch (Exception e) {
				// On failure data stays null, so the caller gets null and the next call tries the
				// DAO again.
				s_logger.error("Failed to fetch data from api_access for user " + userId +
						" to store in cache, due to " + ExceptionUtil.getDetails(e));
			}					
		}
		return data;
	
	}
	// Use this method for APIAccess calls which will be fetched by apiKey
	public static APIAccessData getAPIAccessByAPIKey(String apiKey) {
		APIAccessData data = apiAccessCache.getIfPresent(apiKey);
		if (data == null) {
			try{
				data = (new APIAccessDAO()).select(apiKey);
				if(data!=null)
				apiAccessCache.put(apiKey, data);
			}catch (Exception e) {
				s_logger.error("Failed to fetch data from api_access for apikey " + apiKey +
						" to store in cache, due to " + ExceptionUtil.getDetails(e));
			}					
		}
		return data;
	}

}
