/*
 * Round-trips a small two-line log through the compression formats the project writes, then reads
 * it back, and checks the messages for unsupported, broken and oversized input. setUp writes the
 * log into a temp dir and points FileUtil.UPLOAD_DIR there; tearDown clears that property and
 * resets MemorySizeValidator, whose limit one test lowers. The compress helper derives its output
 * name from each encoding's extension. The uncompress helper routes each encoding to the matching
 * HttpUncompressUtil method, so one dispatch serves both the file-writing and the in-memory
 * implementation.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CompressionAndReadingTest {

	/**
	 * Readers must return exactly these lines, without line terminators, for the list comparisons
	 * to pass.
	 */
	private static final List<String> LINES = List.of("2024-01-01 GC pause 12ms", "2024-01-01 GC pause 8ms");

	@TempDir
	Path dir;

	private File source;

	@BeforeEach
	public void setUp() throws Exception {
		System.setProperty(FileUtil.UPLOAD_DIR, dir.resolve("upload").toString());
		source = dir.resolve("gc.log").toFile();
		Files.write(source.toPath(), LINES);
	}

	@AfterEach
	public void tearDown() {
		System.clearProperty(FileUtil.UPLOAD_DIR);
		// Runs even when a test fails midway, so a lowered limit never carries into the next test.
		MemorySizeValidator.resetMemorySize();
	}

	private File compress(ContentEncoding ce) {
		// For GZ this yields gc.log.gz; the same extension is what fromType later maps back to the
		// encoding.
		File target = dir.resolve("gc.log." + ce.fileExtension()).toFile();
		CompressUtil.compressFile(source.getPath(), target.getPath(), ce);
		return target;
	}

	private static byte[] uncompress(HttpUncompressUtil util, ContentEncoding ce, InputStream in) {
		// ZIP is called with false, and GZ and PIGZ share the gzip reader. Any value without its
		// own case, TGZ included, falls through to uncompressTGZ, so a new enum value goes there
		// unless it is given a case.
		switch (ce) {
		case ZIP: return util.uncompressZip(in, false);
		case GZ: case PIGZ: return util.uncompressGZ(in);
		case SEVEN_ZIP: return util.uncompress7Zip(in);
		case XZ: return util.uncompressXZ(in);
		case LZMA: return util.uncompressLZMA(in);
		case DEFLATE: return util.uncompressDEFLATE(in);
		case SNAPPY: return util.uncompressSZ(in);
		case LZ4: return util.uncompressLZ4(in);
		case ZSTD: return util.uncompressZSTD(in);
		case BZ2: return util.uncompressBZ2(in);
		case TAR: return util.uncompressTAR(in);
		default: return util.uncompressTGZ(in);
		}
	}

	// every format CompressUtil writes comes back through both uncompressors and StorageFileReadHelper
	@Test
	public void eachFormatRoundTrips() throws Exception {
		byte[] original = Files.readAllBytes(source.toPath());
		for (ContentEncoding ce : ContentEncoding.values()) {
			if (ce == ContentEncoding.Z) {
				continue; // CompressUtil has no .Z writer
			}
			File compressed = compress(ce);
			// The bare extension must be prefixed with a dot to map back to the same encoding.
			assertEquals(ce, ContentEncoding.fromType("." + ce.fileExtension()));

			File out = dir.resolve("out-" + ce.name()).toFile();
			try (InputStream in = new FileInputStream(compressed)) {
				// The file variant writes into out; its returned bytes are ignored and the written
				// file is compared instead.
				uncompress(new HttpUncompressUtilFile(out.getPath()), ce, in);
			}
			assertArrayEquals(original, Files.readAllBytes(out.toPath()), ce + " file");
			// Each check opens a new stream because the one before it has already been read to the
			// end.
			try (InputStream in = new FileInputStream(compressed)) {
				assertArrayEquals(original, uncompress(new HttpUncompressUtilMemory(), ce, in), ce + " memory");
			}
			try (InputStream in = new FileInputStream(compressed)) {
				// The reader chooses the format from the extension of the storage path it is
				// given.
				assertEquals(LINES, StorageFileReadHelper.readStorageFileContents("logs/" + compressed.getName(), in), ce + " read");
			}
		}
	}

	@Test
	public void unsupportedAndBrokenArchivesAreRefused() throws Exception {
		// rar is not among the supported encodings; it is found among the unsupported ones, looked
		// up with its dot.
		assertNull(ContentEncoding.fromType("rar"));
		assertEquals(ContentEncodingUnsupported.RAR, ContentEncodingUnsupported.fromType(".rar"));
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> StorageFileReadHelper.readStorageFileContents("logs/gc.rar", new ByteArrayInputStream(new byte[10])));
		assertTrue(refused.getMessage().startsWith("Failed to read the compressed file format you have sent."));

		IllegalStateException broken = assertThrows(IllegalStateException.class,
				() -> new HttpUncompressUtilMemory().uncompressGZ(new FileInputStream(source)));
		assertEquals("Please upload a file in valid GZip format.", broken.getMessage());
		broken = assertThrows(IllegalStateException.class,
				() -> new HttpUncompressUtilFile(dir.resolve("bad").toString()).uncompressZip(new FileInputStream(source), false));
		assertEquals("Please upload a file in valid zip format.", broken.getMessage());
	}

	@Test
	public void zipWithSeveralEntriesIsReadEntryByEntry() throws Exception {
		File zip = dir.resolve("logs.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (String name : new String[] { "a.log", "sub/b.log" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write((name + " line 1\n" + name + " line 2\n").getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		// Entries come back in archive order, the subdirectory entry included; the flat read joins
		// all their lines into one list.
		try (InputStream in = new FileInputStream(zip)) {
			assertEquals(List.of("a.log line 1", "a.log line 2", "sub/b.log line 1", "sub/b.log line 2"),
					StorageFileReadHelper.readStorageFileContents("logs/logs.zip", in));
		}
		// The multi-entry read instead keeps one list of lines per entry.
		try (InputStream in = new FileInputStream(zip)) {
			assertEquals(List.of(List.of("a.log line 1", "a.log line 2"), List.of("sub/b.log line 1", "sub/b.log line 2")),
					StorageFileReadHelper.readStorageZipFileWithMultipleEntries(in, "logs/logs.zip", Boolean.TRUE));
		}
	}

	@Test
	public void archivesWithSeveralEntriesAreUncompressedWhole() throws Exception {
		File sevenZip = dir.resolve("logs.7z").toFile();
		try (SevenZOutputFile out = new SevenZOutputFile(sevenZip)) {
			for (String name : new String[] { "a.log", "b.log" }) {
				// The entry's metadata is taken from source, but each entry's content is just its
				// own name and a newline.
				out.putArchiveEntry(out.createArchiveEntry(source, name));
				out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
				out.closeArchiveEntry();
			}
		}
		File uncompressed = dir.resolve("logs").toFile();
		try (InputStream in = new FileInputStream(sevenZip)) {
			// All entries are written one after another into a single file, so both names come
			// back as consecutive lines.
			new HttpUncompressUtilFile(uncompressed.getPath()).uncompress7Zip(in);
		}
		assertEquals(List.of("a.log", "b.log"), Files.readAllLines(uncompressed.toPath()));
		try (InputStream in = new FileInputStream(sevenZip)) {
			// decompressFile returns a file with the same joined content for the 7z archive.
			assertEquals(List.of("a.log", "b.log"), Files.readAllLines(StorageFileReadHelper.decompressFile("logs.7z", in).toPath()));
		}

		File tgz = dir.resolve("logs.tgz").toFile();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
			for (String name : new String[] { "a.log", "b.log" }) {
				out.putArchiveEntry(out.createArchiveEntry(source, name));
				// The tar entry's size comes from source, so exactly its bytes are written;
				// writing fewer makes closeArchiveEntry fail.
				out.write(Files.readAllBytes(source.toPath()));
				out.closeArchiveEntry();
			}
		}
		try (InputStream in = new FileInputStream(tgz)) {
			// The log appears twice, once per entry, in entry order.
			assertEquals(List.of(LINES.get(0), LINES.get(1), LINES.get(0), LINES.get(1)),
					StorageFileReadHelper.readStorageFileContents("logs/logs.tgz", in));
		}
	}

	// free edition (no licence): the refusals name the size, the limit and the trial
	@Test
	public void filesOverTheLimitsAreRefusedWithTheirMessage() throws Exception {
		// At this limit the two-line log is already too big to read.
		MemorySizeValidator.initMemorySize(64);
		IllegalStateException tooBig = assertThrows(IllegalStateException.class, () -> UncompressedContentReader.read(source.getPath()));
		// The size appears as the file length in bytes followed by " B".
		assertTrue(tooBig.getMessage().startsWith("Your file size (" + source.length()
				+ " B) is too large. The tool doesn't have sufficient capacity to analyze this sizable file."), tooBig.getMessage());
		assertTrue(tooBig.getMessage().contains("your GC log file again"), tooBig.getMessage());
		try (InputStream in = new FileInputStream(compress(ContentEncoding.GZ))) {
			IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
					() -> StorageFileReadHelper.readStorageFileContents("logs/gc.log.gz", in));
			// Through the storage reader the size refusal surfaces as IllegalArgumentException,
			// with a prefix ahead of the size text.
			assertTrue(refused.getMessage().startsWith("Failed to read the file, because: Your file size ("), refused.getMessage());
		}
		MemorySizeValidator.resetMemorySize();
		// With the default restored, the same file reads normally.
		assertEquals(LINES, UncompressedContentReader.read(source.getPath()));

		IllegalStateException heapDump = assertThrows(IllegalStateException.class,
				() -> MemorySizeValidator.validateUploadLimits(null, 2L * 1024 * 1024 * 1024, "heap_dump", false));
		assertTrue(heapDump.getMessage().startsWith("After uncompressing your file, the file size is 2.00 GB. "
				+ "Online Cloud Edition does not process heap dumps larger than 1.50 GB."), heapDump.getMessage());
		IllegalStateException appLog = assertThrows(IllegalStateException.class,
				() -> MemorySizeValidator.validateFileSize(400L * 1024 * 1024, null, true, true));
		assertTrue(appLog.getMessage().startsWith("Your file size is 400.00 MB. "
				+ "Online Cloud Edition does not process compressed app logs larger than 350.00 MB."), appLog.getMessage());
		// A 2 GB thread_dump with both flags false passes without throwing.
		MemorySizeValidator.validateFileSize(2L * 1024 * 1024 * 1024, "thread_dump", false, false);
	}

	@Test
	public void charsetOfANonUtf8FileIsDetected() throws Exception {
		// Cyrillic text, whose bytes in windows-1251 differ from its UTF-8 bytes, so a UTF-8
		// decode would not reproduce it.
		String text = "Привет, это журнал сборщика мусора, записанный не в UTF-8.";
		Path file = dir.resolve("cp1251.log");
		Files.write(file, List.of(text, text), Charset.forName("windows-1251"));
		// The detector returns the charset's name as a string.
		assertEquals("windows-1251", CharsetDetector.detect(file.toString()));
		// Both readers return the original text, so they decode with the charset the file was
		// written in.
		assertEquals(List.of(text, text), UncompressedContentReader.read(file.toString()));
		try (InputStream in = Files.newInputStream(file)) {
			assertEquals(List.of(text, text), StorageFileReadHelper.readStorageFileContents("logs/cp1251.log", in));
		}
	}
}
