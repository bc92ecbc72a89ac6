/*
 * Checks how StorageUtil chooses a writer and reader, and that each backend stores, reads, lists,
 * archives and deletes. The S3 test runs an S3Proxy over an in-memory jclouds blob store. The GCS
 * test runs a local HTTP server from GcsStandIn with a generated service-account key. The
 * local-disk tests mock AppOfferingEnum.isEnterprise to return true. The upload directory property
 * is set before each test and cleared after it, and StorageConfigurations is reset both times.
 * Tests that rewrite storage.xml or the GCS key file reset it again before asking for a writer.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

import com.sun.net.httpserver.HttpServer;

import stubs.GcsStandIn;
import stubs.StandIns;

public class StorageUtilTest {

	/**
	 * Package-private so ThresholdLoaderTest can create and point at the same bucket.
	 */
	static final String BUCKET = "ycrash";
	/**
	 * Both keys sit under archived/2025/, which the listing and folder-delete checks rely on.
	 */
	private static final String KEY = "archived/2025/01/5/gc.log";
	private static final String STREAM_KEY = "archived/2025/01/5/stream.log";

	@TempDir
	Path uploadDir;

	@BeforeEach
	public void useUploadDir() {
		System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
		StorageConfigurations.resetConfiguration();
	}

	@AfterEach
	public void clearSettings() {
		System.clearProperty(FileUtil.UPLOAD_DIR);
		System.clearProperty(GCSReader.GCS_ENDPOINT);
		StorageConfigurations.resetConfiguration();
	}

	@Test
	public void s3StoresReadsListsArchivesAndDeletes() throws Exception {
		// The transient provider keeps blobs in memory, and the bucket must exist before S3Proxy
		// serves it.
		BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		context.getBlobStore().createContainerInLocation(null, BUCKET);
		S3Proxy s3Proxy = StandIns.startS3Proxy(context.getBlobStore(), 0);
		try {
			writeStorageXml(uploadDir, "http://127.0.0.1:" + s3Proxy.getPort(), "secret-key");
			assertStoresReadsListsArchivesAndDeletes(S3Writer.class, S3Reader.class);
			// a folder goes with every object under it
			assertTrue(StorageUtil.getWriter().upload(BUCKET, KEY, stream("again")));
			assertTrue(StorageUtil.getWriter().deleteFolder("archived/2025", BUCKET));
			assertTrue(StorageUtil.getReader().listings(BUCKET, "archived/").isEmpty());

			// a wrong secret key: S3 refuses, and the writer says so
			writeStorageXml(uploadDir, "http://127.0.0.1:" + s3Proxy.getPort(), "wrong-secret");
			// The reset makes the wrong secret take effect. The refused upload returns false and
			// the read returns null, and neither call throws.
			StorageConfigurations.resetConfiguration();
			assertFalse(StorageUtil.getWriter().upload(BUCKET, KEY, stream("refused")));
			assertNull(StorageUtil.getReader().getStorageInputStream(BUCKET, KEY));
		} finally {
			s3Proxy.stop();
			context.close();
		}
	}

	@Test
	public void gcsStoresReadsListsArchivesAndDeletes() throws Exception {
		File gcsDir = Files.createDirectory(uploadDir.resolve("gcs")).toFile();
		HttpServer gcs = GcsStandIn.start(0, gcsDir);
		try {
			// The service account below gets this server's token URL, and the GCS endpoint
			// property sends storage calls to the same server.
			String address = "http://127.0.0.1:" + gcs.getAddress().getPort();
			System.setProperty(GCSReader.GCS_ENDPOINT, address);
			String keyFile = GcsStandIn.newServiceAccount(gcsDir, "storage@test.iam.gserviceaccount.com", BUCKET, address + "/token");
			Files.writeString(uploadDir.resolve(FileUtil.GCS_STORAGE_PROPERTIES), keyFile);
			assertStoresReadsListsArchivesAndDeletes(GCSWriter.class, GCSReader.class);

			// a key the token endpoint does not know: no token, so nothing is stored
			String otherKey = GcsStandIn.newServiceAccount(Files.createTempDirectory(uploadDir, "other").toFile(),
					"storage@test.iam.gserviceaccount.com", BUCKET, address + "/token");
			Files.writeString(uploadDir.resolve(FileUtil.GCS_STORAGE_PROPERTIES), otherKey);
			StorageConfigurations.resetConfiguration();
			assertNull(GCSClientFactory.generateGCSToken());
			assertFalse(StorageUtil.getWriter().upload(BUCKET, KEY, stream("refused")));
			assertFalse(StorageUtil.getReader().doesBucketExist(BUCKET));
		} finally {
			gcs.stop(0);
		}
	}

	@Test
	public void enterpriseWithoutStorageKeepsFilesOnLocalDisk() throws Exception {
		// CALLS_REAL_METHODS keeps every other AppOfferingEnum method real; only isEnterprise is
		// forced to true, and only inside this block.
		try (MockedStatic<AppOfferingEnum> m = mockStatic(AppOfferingEnum.class, CALLS_REAL_METHODS)) {
			m.when(AppOfferingEnum::isEnterprise).thenReturn(true);
			StorageWriter writer = StorageUtil.getWriter();
			StorageReader reader = StorageUtil.getReader();
			assertInstanceOf(LocalDiskWriter.class, writer);
			assertInstanceOf(LocalDiskReader.class, reader);

			File source = Files.writeString(uploadDir.resolve("gc.log"), "first line\nsecond line\n").toFile();
			// A null bucket is accepted, and each key becomes a path under the upload directory,
			// as the reads below show.
			assertTrue(writer.upload(null, KEY, source));
			assertTrue(writer.upload(null, STREAM_KEY, stream("from a stream")));
			File stored = uploadDir.resolve(KEY).toFile();
			assertEquals("first line\nsecond line\n", Files.readString(stored.toPath()));
			assertEquals("from a stream", Files.readString(uploadDir.resolve(STREAM_KEY)));
			assertTrue(reader.doesFolderExist(null, stored.getParent()));
			assertEquals(List.of("first line", "second line"), reader.readStorageFileContents(null, KEY));
			try (InputStream is = reader.getStorageInputStream(null, STREAM_KEY)) {
				assertEquals("from a stream", IOUtils.toString(is, StandardCharsets.UTF_8));
			}
			// Listing archived finds both stored files.
			assertEquals(2, reader.listings(null, "archived").size());
			reader.deleteFile(null, STREAM_KEY);
			assertFalse(reader.doesObjectExist(null, STREAM_KEY));
			assertTrue(reader.doesObjectExist(null, KEY));

			File copy = uploadDir.resolve("copy.log").toFile();
			// copyFile is given full file paths here, not storage keys.
			reader.copyFile(null, stored.getPath(), copy.getPath());
			assertEquals("first line\nsecond line\n", Files.readString(copy.toPath()));

			// Archiving copies the stored file into a subfolder of the archived directory, so the
			// copy's grandparent is getArchivedDir.
			File archived = writer.archiveStorageFile(KEY, null);
			assertEquals(new File(FileUtil.getArchivedDir()), archived.getParentFile().getParentFile());
			assertEquals("first line\nsecond line\n", Files.readString(archived.toPath()));

			// The folder delete removes the stored file's folder, while the archived copy, which
			// lies outside it, survives.
			assertTrue(writer.deleteFolder("archived/2025", null));
			assertFalse(reader.doesFolderExist(null, stored.getParent()));
			assertTrue(archived.isFile());
		}
	}

	@Test
	public void storageFollowsTheConfigurationsThenTheEdition() throws Exception {
		// nothing configured: the free edition uses S3, its test bucket by default; the enterprise edition the local disk
		assertInstanceOf(S3Writer.class, StorageUtil.getWriter());
		assertInstanceOf(S3Reader.class, StorageUtil.getReader());
		assertEquals("ycrash-cloud-test", StorageConfigurations.getYCBucketName());
		try (MockedStatic<AppOfferingEnum> m = mockStatic(AppOfferingEnum.class, CALLS_REAL_METHODS)) {
			m.when(AppOfferingEnum::isEnterprise).thenReturn(true);
			assertInstanceOf(LocalDiskWriter.class, StorageUtil.getWriter());
			assertNull(StorageConfigurations.getYCBucketName());

			// a storage.xml without keys is not a configuration
			writeStorageXml(uploadDir, "http://127.0.0.1:1", "");
			StorageConfigurations.resetConfiguration();
			assertInstanceOf(LocalDiskReader.class, StorageUtil.getReader());

			// GCS when its key file is complete, S3 before it when both are
			Files.writeString(uploadDir.resolve(FileUtil.GCS_STORAGE_PROPERTIES),
					GcsStandIn.newServiceAccount(uploadDir.resolve("gcs").toFile(), "a@b.example", BUCKET, "http://127.0.0.1:1/token"));
			StorageConfigurations.resetConfiguration();
			assertInstanceOf(GCSWriter.class, StorageUtil.getWriter());
			assertInstanceOf(GCSReader.class, StorageUtil.getReader());
			writeStorageXml(uploadDir, "http://127.0.0.1:1", "secret-key");
			StorageConfigurations.resetConfiguration();
			assertInstanceOf(S3Writer.class, StorageUtil.getWriter());
			assertInstanceOf(S3Reader.class, StorageUtil.getReader());
		}
		// lineantValueOf accepts a padded, hyphenated, lower-case name and returns null instead of
		// throwing for an unknown one.
		assertEquals(Storage.LOCAL_DISK, Storage.lineantValueOf(" local-disk"));
		assertEquals(Storage.GCS, Storage.lineantValueOf("gcs"));
		assertNull(Storage.lineantValueOf("ftp"));
	}

	/**
	 * Through the writer and reader that StorageUtil chooses, in the configured bucket.
	 */
	private void assertStoresReadsListsArchivesAndDeletes(Class<?> writerClass, Class<?> readerClass) throws Exception {
		// Both objects come from StorageUtil, so the backend under test is the one the
		// configuration selects, and the bucket read from the configuration must be the one
		// written.
		StorageWriter writer = StorageUtil.getWriter();
		StorageReader reader = StorageUtil.getReader();
		assertInstanceOf(writerClass, writer);
		assertInstanceOf(readerClass, reader);
		String bucket = StorageConfigurations.getYCBucketName();
		assertEquals(BUCKET, bucket);

		File source = Files.writeString(uploadDir.resolve("gc.log"), "first line\nsecond line\n").toFile();
		assertTrue(writer.upload(bucket, KEY, source));
		assertTrue(writer.upload(bucket, STREAM_KEY, stream("from a stream")));
		try (InputStream is = reader.getStorageInputStream(bucket, KEY)) {
			assertEquals("first line\nsecond line\n", IOUtils.toString(is, StandardCharsets.UTF_8));
		}
		assertEquals(List.of("first line", "second line"), reader.readStorageFileContents(bucket, KEY));
		// listings returns full keys in order, listingsFirstLevel only the next folder level with
		// a trailing slash, and listingFiles only the keys matching the given file name.
		assertEquals(List.of(KEY, STREAM_KEY), reader.listings(bucket, "archived/"));
		assertEquals(List.of("archived/2025/"), reader.listingsFirstLevel(bucket, "archived/"));
		assertEquals(List.of(STREAM_KEY), reader.listingFiles(bucket, "archived/", "stream.log"));
		assertTrue(reader.doesBucketExist(bucket));

		// archiveStorageFile returns a local file holding the object's content.
		File archived = writer.archiveStorageFile(KEY, bucket);
		assertEquals("first line\nsecond line\n", Files.readString(archived.toPath()));

		// After the delete the other key remains, and reading the deleted key gives null rather
		// than an exception.
		reader.deleteFile(bucket, KEY);
		assertFalse(reader.doesObjectExist(bucket, KEY));
		assertTrue(reader.doesObjectExist(bucket, STREAM_KEY));
		assertNull(reader.getStorageInputStream(bucket, KEY));
	}

	/**
	 * Writes storage.xml in the java.util.Properties XML format with endpoint, region, access key,
	 * secret and bucket. The tests pass an empty secret to make it an incomplete configuration and
	 * a different secret to get refusals.
	 */
	static void writeStorageXml(Path uploadDir, String endPointURL, String secretKey) throws Exception {
		Files.writeString(uploadDir.resolve(FileUtil.STORAGE_PROPERTIES), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"s3.endPointURL\">" + endPointURL + "</entry>\n<entry key=\"s3.region\">us-east-1</entry>\n"
				+ "<entry key=\"s3.accessKey\">access-key</entry>\n<entry key=\"s3.secreteKey\">" + secretKey + "</entry>\n"
				+ "<entry key=\"s3.bucketName\">" + BUCKET + "</entry>\n</properties>\n");
	}

	/**
	 * Wraps the UTF-8 bytes of the text in a fresh stream for uploads.
	 */
	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
