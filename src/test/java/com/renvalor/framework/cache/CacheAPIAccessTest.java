/*
 * Checks that CacheAPIAccess loads an api_access row on first lookup by user id or key and keeps
 * serving it after the row is deleted. A lookup that misses is not kept: the row inserted after
 * the first null lookup is still found. Re-initialising the cache forgets what it held.
 */
package com.renvalor.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.servlet.DeleteUserServlet;

import org.junit.jupiter.api.Test;

public class CacheAPIAccessTest {

	/**
	 * A key is read from api_access by user id or by key and then kept; what is not there is not kept.
	 */
	@Test
	public void keysAreReadOnceAndKept() {
		int userId = (int) (System.nanoTime() % 1_000_000_000);
		String apiKey = "key-" + userId;
		assertNull(CacheAPIAccess.getAPIAccessByUserId(userId));
		new APIAccessDAO().insert(userId, apiKey, 20, 24, "127.0.0.1");

		assertEquals(apiKey, CacheAPIAccess.getAPIAccessByUserId(userId).getApiKey());
		assertEquals(userId, CacheAPIAccess.getAPIAccessByAPIKey(apiKey).getUserId());
		DeleteUserServlet.deleteAPIAccessData(userId);
		assertEquals(apiKey, CacheAPIAccess.getAPIAccessByUserId(userId).getApiKey());
		assertEquals(20, CacheAPIAccess.getAPIAccessByAPIKey(apiKey).getMaxCount());

		// Re-initialising empties the cache, so the deleted row now reads as null. The call
		// without arguments afterwards restores the default setup for other tests.
		CacheAPIAccess.initAPIAccessCache(60_000);
		assertNull(CacheAPIAccess.getAPIAccessByUserId(userId));
		assertNull(CacheAPIAccess.getAPIAccessByAPIKey(apiKey));
		CacheAPIAccess.initAPIAccessCache();
	}
}
