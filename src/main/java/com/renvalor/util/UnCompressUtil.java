/*
 * Classifies file names by their extension or by substrings of the name. Names whose extension
 * equals or contains an entry of unsupportedCompressedFormats are flagged, as are names containing
 * ".hprof-". isSupportedCompressedFormat passes the text from the last dot onward to FileUtil's
 * per-format checks. All three methods return false for names that fail StringUtil.isValid.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UnCompressUtil {

	public static List<String> unsupportedCompressedFormats = new ArrayList<String>();
	public static List<String> unsupportedFormats;
	static {
		// Compressed extensions that are not extracted
		unsupportedCompressedFormats.add("mar-");
		unsupportedCompressedFormats.add("mar");
		unsupportedCompressedFormats.add("lz-");
		unsupportedCompressedFormats.add("lzo-");
		unsupportedCompressedFormats.add("lzo");
		unsupportedCompressedFormats.add("apk-");
		unsupportedCompressedFormats.add("tlz-");
		unsupportedCompressedFormats.add("tlz");
		unsupportedCompressedFormats.add("wim");
		unsupportedCompressedFormats.add("wim-");
		unsupportedCompressedFormats.add("rar");
		unsupportedCompressedFormats.add("rar-");
		
		unsupportedFormats = new ArrayList<String>();
		unsupportedFormats.add(".hprof-");
	}

	public static final String UNSUPPORTED_FORMATS = ".hprof";
	
	public static boolean isUnsupportedCompressedFormat(String fileName){
		if(!StringUtil.isValid(fileName))
			return false;
		
		for(String compressedFormat : unsupportedCompressedFormats){
			String fileExtension = FilenameUtils.getExtension(fileName);
			// The contains test matches substrings, so "file.marker" has extension "marker", which
			// contains "mar", and is flagged.
			if(fileExtension.equalsIgnoreCase(compressedFormat) || fileExtension.contains(compressedFormat)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isUnSupportedFormat(String fileName){
		if(!StringUtil.isValid(fileName))
			return false;
		
		for(String unSupportedFormat : unsupportedFormats){
			// Matches anywhere in the name, so "heap.hprof-2" is flagged while "heap.hprof" is
			// not, because the list holds only ".hprof-".
			if(fileName.indexOf(unSupportedFormat) !=-1){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isSupportedCompressedFormat(String fileName) {

		if (!StringUtil.isValid(fileName))
			return false;

		if (!fileName.contains("."))
			return false;
		// The extension keeps its dot and only the last one counts, so "dump.tar.gz" yields ".gz".
		String extention = fileName.substring(fileName.lastIndexOf("."), fileName.length());

		return FileUtil.isZipFile(extention)
				|| FileUtil.isGZFile(extention)
				|| FileUtil.isPIGZFile(extention)
				|| FileUtil.isXZFile(extention)
				|| FileUtil.isLZMAFile(extention)
				|| FileUtil.isDEFLATEFile(extention)
				|| FileUtil.isSnappyFile(extention)
				|| FileUtil.isLz4File(extention)
				|| FileUtil.isZstandardFile(extention)
				|| FileUtil.isBZip2File(extention)
				|| FileUtil.isZFile(extention)
				|| FileUtil.isTGZFile(extention)
				|| FileUtil.isTarGZFile(extention)
				|| FileUtil.is7ZipFile(extention)
				;
	}

}
