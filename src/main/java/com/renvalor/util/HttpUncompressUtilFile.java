/*
 * Decodes a compressed or archived input stream into one output file fixed at construction. Each
 * single-stream codec method wraps the input in the matching decoder and hands it to uncompress,
 * which appends the decoded bytes. The ZIP, 7z, TAR and TGZ methods walk the archive's entries and
 * write their contents one after another into that same file. Every method returns null, so
 * callers read the result from the file. Failures are logged and rethrown as IllegalStateException
 * with a message from ContentEncoding.getMessage for the format.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilFile implements HttpUncompressUtil
{
	/**
	 * Logs under the interface's class name, so entries share a logger with anything else keyed to
	 * HttpUncompressUtil.
	 */
	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);
	
	/**
	 * Single destination for all decoded output; every method appends to it except uncompressZip,
	 * where the caller chooses.
	 */
	private String filePath;
	
	/**
	 * The parent directory is created once here, so later FileOutputStream opens of filePath find
	 * it.
	 */
	public HttpUncompressUtilFile(String filePath)
	{
		this.filePath = filePath;
		FileUtil.createParentDirectory(filePath);
	}
	
	/**
	 * Shared copy loop for the single-stream codecs: reads the decoding stream in 8 KB chunks and
	 * appends each to filePath until read returns -1. Corrupt data surfaces as an IOException
	 * during read and becomes an IllegalStateException with the codec's message. Bytes written
	 * before the error stay in the file.
	 */
	public byte[] uncompress(InputStream iStream, ContentEncoding ce)
	{
		try (FileOutputStream out = new FileOutputStream(filePath, true))
		{
			byte[] buffer = new byte[8192];
			int len;
            while((len = iStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
		}
		catch (IOException e)
		{
			s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ce, e.getMessage());
			throw new IllegalStateException(message);
		}
		return null;
	}

	/**
	 * Opens filePath for append or overwrite per isContentAppend, then copies each file entry's
	 * bytes in archive order, skipping directory entries. The flag is set only after an entry's
	 * data is copied, so input with no file entries throws "Not in ZIP format", which the catch
	 * rewraps. With isContentAppend false, the file is already truncated by then.
	 */
	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend)
	{
		try (FileOutputStream zos = new FileOutputStream(filePath, isContentAppend); ZipInputStream zis = new ZipInputStream(iStream))
		{
			s_logger.info("uncompressed zip file path: " + filePath);
			LocalFileHeader localFileHeader;
			boolean isZip = false;
			int readLen = -1;
			byte[] buff = new byte[8192];
			while ((localFileHeader = zis.getNextEntry()) != null)
			{
				if (localFileHeader.isDirectory()) continue;

				while ((readLen = zis.read(buff)) != -1)
				{
					zos.write(buff, 0, readLen);
				}
				isZip = true;
			}

			if (isZip)
			{
				s_logger.info("File uncompressed successfully!");
			}
			else
			{
				throw new IllegalStateException("Not in ZIP format");
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.ZIP, e.getMessage());
			throw new IllegalStateException(message);
		}
		return null;
	}
	
	@Override
	public byte[] uncompressGZ(InputStream iStream)
	{
		// GZIPInputStream reads the gzip header in its constructor, so non-gzip input fails here
		// before uncompress runs and lands in the catch below.
		try (GZIPInputStream gzipInput = new GZIPInputStream(iStream))
		{
			return uncompress(gzipInput, ContentEncoding.GZ);
		}
		catch (Exception e)
		{
			// An IllegalStateException from uncompress is caught here too and wrapped again, so
			// its message passes through ContentEncoding.getMessage twice.
			s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.GZ, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * The input is first copied to a temp file, because SevenZFile reads from a file, not a
	 * stream. The temp file sits in a directory named filePath plus "-temp", e.g. /out/a.csv-temp,
	 * and its entries are then extracted. finally removes the temp file whether or not extraction
	 * worked; the directory is kept.
	 */
	@Override
	public byte[] uncompress7Zip(InputStream iStream)
	{
		Path tempFile = null;
		try
		{
            Path tempDir = Paths.get(filePath + "-temp");
            if (!Files.exists(tempDir))
            {
                Files.createDirectories(tempDir);
            }

            // The millisecond clock reading keeps names apart across calls, and REPLACE_EXISTING
            // lets a repeated name overwrite instead of failing.
            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            Files.copy(iStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile()))
            {
            	extract7ZipEntries(sevenZFile);
            }
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.SEVEN_ZIP, e.getMessage());
			throw new IllegalStateException(message);
		}
		finally
		{
			if (tempFile != null)
			{
                try
                {
                    Files.deleteIfExists(tempFile);
                }
                catch (Exception ex)
                {
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
		}
		return null;
	}
	
	/**
	 * Appends each non-directory entry's bytes to filePath in archive order, reopening the output
	 * per entry. SevenZFile.read returns data of the current entry only, so the inner loop ends at
	 * each entry's end. IOExceptions pass to the caller.
	 */
	private File extract7ZipEntries(SevenZFile sevenZFile) throws IOException
	{
		try
		{
			SevenZArchiveEntry entry;
			while ((entry = sevenZFile.getNextEntry()) != null)
			{
				if (entry.isDirectory())
				{
					continue;
				}

				try (FileOutputStream out = new FileOutputStream(filePath, true))
				{
					byte[] buffer = new byte[8192];
					int len;
					while ((len = sevenZFile.read(buffer)) > 0)
					{
						out.write(buffer, 0, len);
					}
				}
			}
			s_logger.info("File uncompressed successfully!");
		}
		catch (Exception e) { throw e; }
		return null;
	}

	/**
	 * XZ container data, decoded and appended through uncompress.
	 */
	@Override
	public byte[] uncompressXZ(InputStream iStream)
	{
		try (XZCompressorInputStream xzInput = new XZCompressorInputStream(iStream))
		{
			return uncompress(xzInput, ContentEncoding.XZ);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get XZCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.XZ, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Unix compress (.Z) data, decoded and appended through uncompress.
	 */
	@Override
	public byte[] uncompressZ(InputStream iStream)
	{
		try (ZCompressorInputStream zInput = new ZCompressorInputStream(iStream))
		{
			return uncompress(zInput, ContentEncoding.Z);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get ZCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.Z, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * The bare .lzma stream format; XZ containers go through uncompressXZ instead.
	 */
	@Override
	public byte[] uncompressLZMA(InputStream iStream)
	{
		try (LZMACompressorInputStream lzmaInput = new LZMACompressorInputStream(iStream))
		{
			return uncompress(lzmaInput, ContentEncoding.LZMA);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get LZMACompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.LZMA, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	@Override
	public byte[] uncompressDEFLATE(InputStream iStream)
	{
		try (DeflateCompressorInputStream deflateInput = new DeflateCompressorInputStream(iStream))
		{
			return uncompress(deflateInput, ContentEncoding.DEFLATE);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get DeflateCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Expects framed Snappy data; failures are reported under the SNAPPY encoding.
	 */
	@Override
	public byte[] uncompressSZ(InputStream iStream)
	{
		try (FramedSnappyCompressorInputStream snappyInput = new FramedSnappyCompressorInputStream(iStream))
		{
			return uncompress(snappyInput, ContentEncoding.SNAPPY);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get FramedSnappyCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Expects the LZ4 frame format, not raw LZ4 blocks.
	 */
	@Override
	public byte[] uncompressLZ4(InputStream iStream)
	{
		try (FramedLZ4CompressorInputStream lz4Input = new FramedLZ4CompressorInputStream(iStream))
		{
			return uncompress(lz4Input, ContentEncoding.LZ4);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get FramedLZ4CompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.LZ4, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	@Override
	public byte[] uncompressBZ2(InputStream iStream)
	{
		try (BZip2CompressorInputStream bz2Input = new BZip2CompressorInputStream(iStream))
		{
			return uncompress(bz2Input, ContentEncoding.BZ2);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get BZip2CompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.BZ2, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	@Override
	public byte[] uncompressZSTD(InputStream iStream)
	{
		try (ZstdCompressorInputStream zstdInput = new ZstdCompressorInputStream(iStream))
		{
			return uncompress(zstdInput, ContentEncoding.ZSTD);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to get ZstdCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Appends the data of all tar entries into filePath in archive order. Directory entries add
	 * nothing, because their read returns -1 at once.
	 */
	@Override
	public byte[] uncompressTAR(InputStream iStream)
	{
		try (FileOutputStream out = new FileOutputStream(filePath, true); TarArchiveInputStream tis = new TarArchiveInputStream(iStream))
		{
			byte[] buffer = new byte[8192];
			
			TarArchiveEntry entry = null;
			while ((entry = tis.getNextEntry()) != null)
			{
				int len;
	            while((len = tis.read(buffer)) != -1)
	            {
	                out.write(buffer, 0, len);
	            }
			}
			out.close();
			tis.close();
		}
		catch (Exception e)
		{
			s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TAR, e.getMessage());
			throw new IllegalStateException(message);
		}
		return null;
	}
	
	/**
	 * Resources open as file, gzip decoder, then tar reader, and close in reverse. The tar reader
	 * sees decompressed bytes, and entries are appended as in uncompressTAR.
	 */
	@Override
	public byte[] uncompressTGZ(InputStream iStream)
	{
		try (FileOutputStream out = new FileOutputStream(filePath, true); GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream); TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn))
		{
			byte[] buffer = new byte[8192];
			
			TarArchiveEntry entry = null;
			while ((entry = tarIn.getNextEntry()) != null)
			{
				int len;
	            while((len = tarIn.read(buffer)) != -1)
	            {
	                out.write(buffer, 0, len);
	            }
			}
			out.close();
			tarIn.close();
		}
		catch (Exception e)
		{
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TGZ, e.getMessage());
			throw new IllegalStateException(message);
		}
		return null;
	}
}
