/*
 * Declares one decoder per compression or archive format, each taking the encoded stream.
 * HttpUncompressUtilFile writes the decoded output to a file and returns null rather than the
 * bytes.
 */
package com.renvalor.util;

import java.io.InputStream;

public interface HttpUncompressUtil
{
	byte[] uncompressZip(InputStream iStream, boolean isContentAppend);
	byte[] uncompressGZ(InputStream iStream);
	byte[] uncompress7Zip(InputStream iStream);
	byte[] uncompressXZ(InputStream iStream);
	byte[] uncompressZ(InputStream iStream);
	byte[] uncompressLZMA(InputStream iStream);
	byte[] uncompressDEFLATE(InputStream iStream);
	byte[] uncompressSZ(InputStream iStream);
	byte[] uncompressLZ4(InputStream iStream);
	byte[] uncompressBZ2(InputStream iStream);
	byte[] uncompressZSTD(InputStream iStream);
	byte[] uncompressTAR(InputStream iStream);
	byte[] uncompressTGZ(InputStream iStream);
}
