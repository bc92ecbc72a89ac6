/*
 * Sets up each threshold source in turn and checks which value Threshold returns. Requests are
 * Mockito mocks whose session holds the given Org or none. ThresholdLoader keeps static state in
 * isIntComplete and s_thresholdSettings, and clearSettings resets it after each test along with
 * the instance type, the upload directory and the storage configuration. The second test also
 * resets it part-way through, so the next source is loaded.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.framework.cache.CacheYCThreshold;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * The thresholds from ycc_threshold through the cache (dashboard or receiver instance), else the request's
 * attribute, else threshold-settings.json of the upload directory, else the one in remote storage, else the defaults.
 */
public class ThresholdLoaderTest {

	@TempDir
	Path uploadDir;

	@AfterEach
	public void clearSettings() {
		System.clearProperty(CloudUtil.INSTANCE_TYPE);
		System.clearProperty(FileUtil.UPLOAD_DIR);
		// Without this reset, settings loaded in one test would be served to the next.
		ThresholdLoader.isIntComplete = Boolean.FALSE;
		ThresholdLoader.s_thresholdSettings = null;
		StorageConfigurations.resetConfiguration();
	}

	private static HttpServletRequest request(Org org) {
		// Only getSession(false) is stubbed; on a Mockito mock any other session call returns
		// null, and the org attribute may itself be null.
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(CloudUtil.ORG)).thenReturn(org);
		when(request.getSession(false)).thenReturn(session);
		return request;
	}

	@Test
	public void dashboardInstanceReadsTheStoredRowsThroughTheCache() {
		// An org id around 800000, taken from the clock, keeps this run's rows apart from others.
		int orgId = 800000 + (int) (System.nanoTime() % 100000);
		YCThresholdDAO dao = new YCThresholdDAO();
		// One global row, with app null and 7 for the pause time, and a row for shop that sets
		// only the pause time.
		dao.insert(orgId, null, "7", "90", "70", "60", "85", "30", "12", true);
		dao.insert(orgId, "shop", "3", null, null, null, null, null, null, false);
		try {
			System.setProperty(CloudUtil.INSTANCE_TYPE, CloudUtil.DASHBOARD);
			HttpServletRequest request = request(new Org(orgId, "team"));
			assertEquals(7f, Threshold.GC_MAX_PAUSE_TIME.value(request));
			assertEquals(3f, Threshold.GC_MAX_PAUSE_TIME.value("shop", request));
			// no row for the app, or an empty column of the app row: the global row
			assertEquals(7f, Threshold.GC_MAX_PAUSE_TIME.value("other", request));
			// shop has no CPU value, so the 70 comes from the global row.
			assertEquals(70f, Threshold.APP_CPU_PERCENTAGE.value("shop", request));

			// the cache answers until it is renewed
			dao.updateByOrgIdGlobal("9", "90", "70", "60", "85", "30", "12", orgId, null);
			// The row now says 9, but the cached 7 is returned until the cache is rebuilt; after
			// the rebuild the receiver type sees 9.
			assertEquals(7f, Threshold.GC_MAX_PAUSE_TIME.value(request));
			CacheYCThreshold.initThresholdSettingsCache();
			System.setProperty(CloudUtil.INSTANCE_TYPE, CloudUtil.RECEIVER);
			assertEquals(9f, Threshold.GC_MAX_PAUSE_TIME.value(request));

			// no Org in the session: the built-in defaults
			assertEquals(5f, Threshold.GC_MAX_PAUSE_TIME.value(request(null)));
		} finally {
			dao.deleteByOrgId(orgId);
		}
	}

	@Test
	public void requestAttributeElseJsonFileOfTheUploadDirElseTheRemoteStorage() throws Exception {
		ThresholdValues values = new ThresholdValues();
		values.setGcMaxPauseTime(4f);
		ThresholdSettings attached = new ThresholdSettings();
		attached.setGlobalSetting(values);
		HttpServletRequest request = request(null);
		// A ThresholdSettings object in the request attribute threshold wins even with no Org in
		// the session.
		when(request.getAttribute("threshold")).thenReturn(attached);
		assertEquals(4f, Threshold.GC_MAX_PAUSE_TIME.value(request));

		System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
		Files.writeString(uploadDir.resolve(ThresholdLoader.THRESHOLD_SETTINGS_LOCATION),
				"{\"globalSetting\": {\"gcMaxPauseTime\": 2}, \"appsSetting\": [{\"app\": \"shop\", \"threshold\": {\"gcMaxPauseTime\": 1}}]}");
		// A fresh request without that attribute falls back to the JSON file. The shop entry
		// overrides the pause time, and throughput, absent from the file, comes from the defaults
		// as 95.
		request = request(null);
		assertEquals(2f, Threshold.GC_MAX_PAUSE_TIME.value(request));
		assertEquals(1f, Threshold.GC_MAX_PAUSE_TIME.value("shop", request));
		assertEquals(95f, Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));

		// no file and no remote storage: the built-in defaults
		Files.delete(uploadDir.resolve(ThresholdLoader.THRESHOLD_SETTINGS_LOCATION));
		// Clearing isIntComplete makes the loader look again; otherwise the settings read from the
		// deleted file would still be served.
		ThresholdLoader.isIntComplete = Boolean.FALSE;
		assertEquals(5f, Threshold.GC_MAX_PAUSE_TIME.value(request));
		// The device generic error check is off under the defaults.
		assertFalse(ThresholdLoader.isDeviceGenericErrorEnabled(null, request));

		// else the file in the bucket of storage.xml
		BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		BlobStore blobStore = context.getBlobStore();
		blobStore.createContainerInLocation(null, StorageUtilTest.BUCKET);
		// The same settings path is used as the object key in the bucket that storage.xml names.
		blobStore.putBlob(StorageUtilTest.BUCKET, blobStore.blobBuilder(ThresholdLoader.THRESHOLD_SETTINGS_LOCATION)
				.payload("{\"globalSetting\": {\"gcMaxPauseTime\": 6}}").build());
		S3Proxy s3Proxy = StandIns.startS3Proxy(blobStore, 0);
		try {
			StorageUtilTest.writeStorageXml(uploadDir, "http://127.0.0.1:" + s3Proxy.getPort(), "secret-key");
			StorageConfigurations.resetConfiguration();
			// The storage configuration and the loader flag are both reset, so the next lookup
			// reads storage.xml and fetches the file from the bucket.
			ThresholdLoader.isIntComplete = Boolean.FALSE;
			assertEquals(6f, Threshold.GC_MAX_PAUSE_TIME.value(request));
		} finally {
			s3Proxy.stop();
			context.close();
		}
	}
}
