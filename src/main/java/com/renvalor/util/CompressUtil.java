/*
 * Compresses one source file into a target file in the format named by a ContentEncoding.
 * compressFile is the entry point: it picks a private helper for each constant and falls back to
 * zip for null or any constant without a case. Each helper opens its streams in try-with-resources
 * and copies the source in BUFFER-sized chunks, so the stack closes in reverse order and finishes
 * the compressor or archive before the file closes. Helpers log failures through
 * ExceptionUtil.getDetails and do not rethrow; compressFile catches and logs whatever zipFile lets
 * through.
 */
package com.renvalor.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompressUtil {
	private static final Logger s_logger = LogManager.getLogger(CompressUtil.class);

	/**
	 * Chunk size in bytes for every copy loop; each read returns up to 1024 bytes, so a 2500-byte
	 * file needs at least three reads, for instance 1024, 1024 and 452.
	 */
	private static final int BUFFER = 1024;

	/**
	 * Wraps a single path into a one-element array so that the multi-file overload does the work.
	 */
	public static void zipFile(String file, String targetZipFile) throws IOException {
		File[] srcFiles = new File[1];
		srcFiles[0] = new File(file);
		File targetFile = new File(targetZipFile);
		zipFile(srcFiles, targetFile);
	}

	/**
	 * Opens the target first, so it is created or truncated even when a source turns out to be
	 * missing. Each non-directory file becomes one entry named by getName() alone, which drops the
	 * parent path, so two sources with the same base name clash. ZipOutputStream rejects a
	 * duplicate entry name with a ZipException, which is not caught here. Only
	 * FileNotFoundException, from the target or any source, is logged; other IOExceptions reach
	 * the caller.
	 */
	public static void zipFile(File[] files, File targetZipFile) throws IOException {

		try (FileOutputStream fos = new FileOutputStream(targetZipFile);
				ZipOutputStream zos = new ZipOutputStream(fos)) {

			byte[] buffer = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				File currentFile = files[i];
				if (!currentFile.isDirectory()) {
					// Only file will be zipped and directory will
					// be ignored

					ZipEntry entry = new ZipEntry(currentFile.getName());
					FileInputStream fis = new FileInputStream(currentFile);
					zos.putNextEntry(entry);
					int read = 0;
					while ((read = fis.read(buffer)) != -1) {
						zos.write(buffer, 0, read);
					}

					// closeEntry finishes this entry's compressed data before the next file's
					// putNextEntry starts a new one.
					zos.closeEntry();
					fis.close();
				}
			}
		} catch (FileNotFoundException e) {
			s_logger.error("Failed to compress file to Zip format - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Streams the source through a buffered gzip stream. The gzip trailer is written only when
	 * gzOut closes, and try-with-resources closes it first, before out and fout.
	 */
	private static void compressGZip(String file, String targetZipFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetZipFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				gzOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to GZip format - " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Reads the whole source into a byte array before the single write, so heap use grows with
	 * file size. The entry is registered with putArchiveEntry before the write and closed with
	 * closeArchiveEntry after it, and the archive is finalized when sevenZOutput closes.
	 */
	private static void compress7Zip(String file, String targetZipFile) {
		File sourceFile = new File(file);
		File targetFile = new File(targetZipFile);
		try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(targetFile)) {
			SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(sourceFile, sourceFile.getName());
			sevenZOutput.putArchiveEntry(entry);

			byte[] contentOfEntry;
			try (FileInputStream fis = new FileInputStream(sourceFile);
					ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[BUFFER];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					baos.write(buffer, 0, length);
				}
				contentOfEntry = baos.toByteArray();
			}

			sevenZOutput.write(contentOfEntry);
			sevenZOutput.closeArchiveEntry();
		} catch (Exception e) {
			s_logger.error("Failed to compress file to 7Zip format - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Nests tar inside gzip inside a buffer, so bytes written to tarOut are framed as a tar entry
	 * and then compressed. The entry built from the File takes its size from that file. Closing
	 * tarOut first lets the tar end blocks and the gzip trailer be written before the file stream
	 * closes.
	 */
	private static void compressTGZFile(String file, String targetZipFile) {
		File fileToCompress = new File(file);
		File tarGzFile = new File(targetZipFile);

		try (FileOutputStream fileOut = new FileOutputStream(tarGzFile);
				BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
				GzipCompressorOutputStream gzipOut = new GzipCompressorOutputStream(bufferedOut);
				TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut)) {

			TarArchiveEntry entry = new TarArchiveEntry(fileToCompress, fileToCompress.getName());
			tarOut.putArchiveEntry(entry);

			try (FileInputStream fis = new FileInputStream(fileToCompress)) {
				byte[] buffer = new byte[BUFFER];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					tarOut.write(buffer, 0, length);
				}
			}

			tarOut.closeArchiveEntry();

		} catch (Exception e) {
			s_logger.error("Failed to compress file to tgz or tar.gz fomat - " + ExceptionUtil.getDetails(e));
		}
	}

	private static void compressTarFile(String file, String targetZipFile) {
		File fileToCompress = new File(file);
		File tarFile = new File(targetZipFile);

		try (FileOutputStream fileOut = new FileOutputStream(tarFile);
				BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
				TarArchiveOutputStream tarOut = new TarArchiveOutputStream(bufferedOut)) {

			TarArchiveEntry entry = new TarArchiveEntry(fileToCompress, fileToCompress.getName());
			// The header size must equal the bytes written afterwards, because closeArchiveEntry
			// checks the written count against it; a file that changes length during the copy
			// makes the entry fail.
			entry.setSize(fileToCompress.length());
			tarOut.putArchiveEntry(entry);

			try (FileInputStream fis = new FileInputStream(fileToCompress)) {
				byte[] buffer = new byte[BUFFER];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					tarOut.write(buffer, 0, length);
				}
			}

			tarOut.closeArchiveEntry();

		} catch (Exception e) {
			s_logger.error("Failed to compress file to tar format - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Uses the same streaming pattern as compressGZip with a BZip2 compressor. The deflate, LZ4
	 * framed, LZMA, framed Snappy, XZ and Zstandard helpers below repeat it and change only the
	 * compressor class.
	 */
	private static void compressBZ2(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				BZip2CompressorOutputStream bzOut = new BZip2CompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				bzOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to bz2 format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdDeflate(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				DeflateCompressorOutputStream defOut = new DeflateCompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				defOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to defalte format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdLZ4(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				FramedLZ4CompressorOutputStream lzOut = new FramedLZ4CompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				lzOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to lz4 format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdLZMA(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				LZMACompressorOutputStream lzmaOut = new LZMACompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				lzmaOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to lzma format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdSnappy(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				FramedSnappyCompressorOutputStream snOut = new FramedSnappyCompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				snOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to snappy format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdXZ(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				XZCompressorOutputStream xzOut = new XZCompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				xzOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to xz format - " + ExceptionUtil.getDetails(e));
		}

	}

	private static void compressdZSTD(String file, String targetFile) {
		try (InputStream in = Files.newInputStream(Paths.get(file));
				OutputStream fout = Files.newOutputStream(Paths.get(targetFile));
				BufferedOutputStream out = new BufferedOutputStream(fout);
				ZstdCompressorOutputStream zOut = new ZstdCompressorOutputStream(out)) {
			final byte[] buffer = new byte[BUFFER];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				zOut.write(buffer, 0, n);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compress file to zstd format - " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Dispatches by constant: GZ and PIGZ both produce plain gzip, TGZ and TAR_GZ both produce a
	 * gzipped tar, and null or a constant with no case, such as Z, produces a zip. For example,
	 * compressFile("a.log", "a.log.bz2", BZ2) calls compressBZ2. Nothing is returned, so a failure
	 * shows up only in the log.
	 */
	public static void compressFile(String sourceFile, String targetFile, ContentEncoding ce) {
		try {
			if (ce == null) {
				zipFile(sourceFile, targetFile);
				return;
			}

			switch (ce) {
			case ZIP:
				zipFile(sourceFile, targetFile);
				break;
			case GZ:
				compressGZip(sourceFile, targetFile);
				break;
			case PIGZ:
				compressGZip(sourceFile, targetFile);
				break;
			case SEVEN_ZIP:
				compress7Zip(sourceFile, targetFile);
				break;
			case TAR_GZ:
				compressTGZFile(sourceFile, targetFile);
				break;
			case TGZ:
				compressTGZFile(sourceFile, targetFile);
				break;
			case TAR:
				compressTarFile(sourceFile, targetFile);
				break;
			case BZ2:
				compressBZ2(sourceFile, targetFile);
				break;
			case DEFLATE:
				compressdDeflate(sourceFile, targetFile);
				break;
			case LZ4:
				compressdLZ4(sourceFile, targetFile);
				break;
			case LZMA:
				compressdLZMA(sourceFile, targetFile);
				break;
			case SNAPPY:
				compressdSnappy(sourceFile, targetFile);
				break;
			case XZ:
				compressdXZ(sourceFile, targetFile);
				break;
			case ZSTD:
				compressdZSTD(sourceFile, targetFile);
				break;
			default:
				zipFile(sourceFile, targetFile);
				break;
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to compress file for content encoding " + ce + ", due to " + ExceptionUtil.getDetails(e));
		}
	}
}
