/*
 * Guards file uploads against sizes the running JVM cannot analyze, and builds the user-facing
 * error text when a limit is hit. validateUploadLimits runs three checks in order: a fixed
 * per-edition size cap in KB (validateFileSize), a heap ceiling of the heap maximum divided by a
 * threshold multiple (validate or validateAppLogMemoryLimit), and a check of current free heap
 * that may trigger one System.gc (validateFreeMemory). Each failure throws IllegalStateException.
 * Its message comes from a template constant whose @name@ placeholders are filled by appendValue.
 * The heap maximum can be overridden through initMemorySize, a static field shared by every check
 * until resetMemorySize restores the -1 sentinel.
 */
package com.renvalor.util;

import com.renvalor.framework.notification.EmailConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemorySizeValidator {
    private static final Logger s_logger = LogManager.getLogger(MemorySizeValidator.class);

    /**
     * Prefix of the six EE_ and PE_MAX_LIMIT templates below; the sentence that follows it is
     * appended verbatim.
     */
    public static final String INSUFFICIENT_MEMORY = "Insufficient Memory_@_";

    public static final String EE_FIX = ", whereas this tool's allocated memory is only @xmx_size@. "
            + "Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. "
            + "Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool.";
    /**
     * Built from EmailConfig at class load, so unlike the surrounding literals it is not a
     * compile-time constant. PE_FIX, the PE_MAX_LIMIT templates and PE_RUNTIME_LIMIT_MSG depend on
     * it, and they must stay after it because static initializers run top to bottom.
     */
    public static final String CONTACT = "reach out to " + EmailConfig.supportEmail() + " if you need further help!";
    public static final String PE_FIX = ". Tool doesn't have sufficient capacity to analyze this big "
            + "file. Please " + CONTACT;

    public static final String COMPRESSED_MSG = "Your file's size, is @size@ (when uncompressed)";

    public static final String COMPRESSED_MSG2 = "Your file size is @size@ (when compressed)";

    public static final String UNCOMPRESSED_MSG = "Your file size is @size@";

    public static final String EE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + EE_FIX;

    public static final String EE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + EE_FIX;

    public static final String EE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + EE_FIX;

    public static final String PE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + PE_FIX;

    public static final String PE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + PE_FIX;

    public static final String PE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + PE_FIX;

    public static final String LIMIT_EXCEED_MSG = "Online Cloud Edition does not process heap dumps larger than @size@. "
            + "To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";

    public static final String LIMIT_EXCEED_MSG_COMPRESSED = "Online Cloud Edition does not process compressed heap dumps larger than @size@. "
            + "To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";


	public static final String LIMIT_EXCEED_MSG_APPLOG =
            "Your file size is @fileSize@. Online Cloud Edition does not process app logs larger than @size@. "
                    + "We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> "
                    + "and try analyzing your @logType@ file again.";

    public static final String LIMIT_EXCEED_MSG_APPLOG_COMPRESSED =
            "Your file size is @fileSize@. Online Cloud Edition does not process compressed app logs larger than @size@. "
                    + "We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> "
                    + "and try analyzing your @logType@ file again.";


    /**
     * Returned by getLimitMessage's fallback case in the free edition: a heap dump that is not
     * flagged as compressed.
     */
    public static final String LIMIT_EXCEED_AFTER_UNCOMPRESS_FILE_SIZE_ERROR = "After uncompressing your file, the file size is @fileSize@. Online Cloud Edition does not process heap dumps larger than @size@. "
            + "To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";

    public static final String LIMIT_EXCEED_AFTER_UNCOMPRESS_FILE_SIZE_ERROR_APPLOG = "After uncompressing your file, the file size is @fileSize@. Online Cloud Edition does not process app logs larger than @size@. "
            + "We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> and try analyzing your @logType@ file again.";

    /**
     * Non-free counterparts of the limit messages; they contain no link or log-type placeholders,
     * so skipping setPlaceholder outside the free edition leaves nothing unfilled.
     */
    public static final String LIMIT_EXCEED_AFTER_UNCOMPRESS_SIZE_YC_EE_ERROR = "After uncompressing your file, the file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";

    public static final String LIMIT_EXCEED_AFTER_UNCOMPRESS_SIZE_YC_APPLOG_EE_ERROR = "After uncompressing your file, the file size is @fileSize@. The tool is capable of analyzing app logs only upto @size@.";

    public static final String LIMIT_EXCEED_COMPRESSED_FILE__SIZE_YC_EE_ERROR = "Your compressed file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";

    public static final String LIMIT_EXCEED_UNCOMPRESSED_FILE_SIZE_YC_EE_ERROR = "Your file size is @fileSize@. The tool is capable of analyzing heap dumps only upto @size@.";

    public static final String LIMIT_EXCEED_COMPRESSED_FILE_SIZE_YC_APPLOG_EE_ERROR = "Your compressed file size is @fileSize@. The tool is capable of analyzing app logs only upto @size@.";

    public static final String LIMIT_EXCEED_UNCOMPRESSED_FILE_SIZE_YC_APPLOG_EE_ERROR = "Your file size is @fileSize@. The tool is capable of analyzing app logs only upto @size@.";

    public static final String DOWNLOAD_HEAPHERO_TRIAL = "To analyze larger files, please download <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a>.";

    public static final String DOWNLOAD_TRIAL = "We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> and try analyzing your @logType@ file again.";

	public static final String PE_MAX_FILE_LIMIT_COMPRESSED_MSG =
			"Your file size (@size@ when uncompressed) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> and try analyzing your @logType@ file again.";
	
	public static final String PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG =
			"Your file size (@size@) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend downloading <a href=\"@trialLink@\" target=\"_blank\" class=\"@hyperlinkClass@ text-decoration-underline\"><u>Enterprise Edition</u></a> and try analyzing your @logType@ file again.";


    /**
     * Returned by validateFreeMemory and throwRuntimeLimitError when the edition is not free; the
     * PE variant below adds the support contact, which is also resolved at class load.
     */
    public static final String EE_RUNTIME_LIMIT_MSG = "<strong>System Busy:</strong><br/>The tool is currently processing other requests and temporarily cannot handle new requests. Please try again in a few minutes.<br/><br/>"
            + "<a href=\"https://docs.product-docs.example/features/faq/how-to-resolve-system-busy-error.html\" target=\"_blank\"><u>Why am I getting this error?</u></a>";

    public static final String PE_RUNTIME_LIMIT_MSG = "<strong>System Busy:</strong><br/>The tool is currently processing other requests and temporarily cannot handle new requests. Please try again in a few minutes.<br/><br/>"
            + "<a href=\"https://docs.product-docs.example/features/faq/how-to-resolve-system-busy-error.html\" target=\"_blank\"><u>Why am I getting this error?</u></a> If the issue persists, feel free to reach out to us at <a href=\"mailto:" + EmailConfig.supportEmail() + "\"><u>" + EmailConfig.supportEmail() + "</u></a> for further assistance.";

    /**
     * Fixed inflation factor applied to compressed uploads to estimate their unpacked size, so a
     * 100 MB archive is treated as 600 MB.
     */
    public static final int COMPRESSED_FILE_SIZE_MULTIPLE = 6;

    /**
     * Per-edition cap in KB, evaluated once when the class loads and compared with
     * bytesToKB(fileSize) in validateFileSize. For non-enterprise offerings, 1572864 KB shows
     * through convertFromKBNew as "1.50 GB". Otherwise 512000 * 1024 = 524288000 KB shows as
     * "500.00 GB".
     */
    public static int EDITION_LIMIT = (!AppOfferingEnum.isEnterprise()) && (!AppOfferingEnum.isEnterpriseHosted()) ? 1572864 : 512000 * 1024;

    /**
     * Compressed cap in KB. 358400 KB is below 1024 squared, so convertFromKBNew picks i = 1 and
     * shows "350.00 MB".
     */
    public static int EDITION_LIMIT_COMPRESSED = (!AppOfferingEnum.isEnterprise()) && (!AppOfferingEnum.isEnterpriseHosted()) ? 358400 : 512000 * 1024;

    /**
     * Compared against getServletPath in isAppLogRequest.
     */
    private static final String LOG_API_URL = "/analyze-log-api";

    /**
     * Estimates the unpacked size from a path. Tar files, or names UnCompressUtil accepts, are
     * multiplied by COMPRESSED_FILE_SIZE_MULTIPLE, and other files pass through unchanged. The
     * heap-ceiling check then runs on the estimate, and the estimate is what gets returned.
     */
    public static long validate(long payloadSize, final String filePath) {

        final String fileName = FileUtil.getFileName(filePath);
        boolean isCompressedFile = Boolean.FALSE;
        long uncompressedFileSize = payloadSize;
        if ((FileUtil.isTarFile(filePath)) || (UnCompressUtil.isSupportedCompressedFormat(fileName))) {
            uncompressedFileSize = payloadSize * COMPRESSED_FILE_SIZE_MULTIPLE; // multiply this by 6
            isCompressedFile = Boolean.TRUE;
        }

        return validate(uncompressedFileSize, isCompressedFile);

    }

    /**
     * Rejects when size times getXmxThreshold exceeds the heap maximum. With a 4 GB maximum and
     * threshold 2, a 2 GB file passes because 4 GB is not greater than 4 GB, while anything larger
     * throws via throwMaxLimitError. On success the size is returned unchanged.
     */
    public static long validate(long unCompressedFileSize, boolean isCompressedFile) {
        long maxMemory = getMaxMemorySize();
        double xmxThreshold = getXmxThreshold();
        if(unCompressedFileSize * xmxThreshold > maxMemory) {
            throwMaxLimitError(unCompressedFileSize, maxMemory, xmxThreshold, isCompressedFile);
        }else {
            String fileSizeGB = BytesFormatterHack.toStringInputInBytes(unCompressedFileSize);
            String maxMemoryGB = BytesFormatterHack.toStringInputInBytes(maxMemory);
            s_logger.info("File size: "+fileSizeGB +" is with in -Xmx "+ maxMemoryGB + " limit");
        }
        return unCompressedFileSize;
    }

    /**
     * Same rule as validate but with the fixed 4.5 multiple, so with a 4 GB heap the largest
     * accepted app log is about 910 MB (4096 MB / 4.5).
     */
    public static long validateAppLogMemoryLimit(long unCompressedFileSize, boolean isCompressedFile) {
        long maxMemory = getMaxMemorySize();
        double xmxThreshold = getAppLogXmxThreshold();
        if(unCompressedFileSize * xmxThreshold > maxMemory) {
            throwMaxLimitError(unCompressedFileSize, maxMemory, xmxThreshold, isCompressedFile);
        }else {
            String fileSizeGB = BytesFormatterHack.toStringInputInBytes(unCompressedFileSize);
            String maxMemoryGB = BytesFormatterHack.toStringInputInBytes(maxMemory);
            s_logger.info("File size: "+fileSizeGB +" is with in -Xmx "+ maxMemoryGB + " limit");
        }
        return unCompressedFileSize;
    }

	/**
	 * Entry point for an upload. The first failing check throws IllegalStateException and the
	 * later checks do not run. fileSize is in bytes, and no compression multiple is applied here,
	 * so the caller's figure is used as is.
	 */
	public static void validateUploadLimits(HttpServletRequest request, long fileSize, String fileType, boolean isCompressedFile) {
		boolean isAppLog = isAppLogRequest(request);

		// File size validation based on type and compression
		validateFileSize(fileSize, fileType, isAppLog, isCompressedFile);

		// Memory validation
		if (isAppLog) {
			validateAppLogMemoryLimit(fileSize, isCompressedFile);
		} else {
			validate(fileSize, isCompressedFile);
		}

		// Free memory check
		validateFreeMemory(fileSize);
	}

	/*
	 * An app log request is either flagged by the "dt" parameter or sent to the log API path.
	 */
	private static boolean isAppLogRequest(HttpServletRequest request) {
		// A null request counts as a non-app-log upload, so validateUploadLimits can be called
		// without one.
		if (request == null) {
			return false;
		}

		String dt = request.getParameter("dt");
		String servletPath = request.getServletPath();
		// Calling equalsIgnoreCase on the literal tolerates a missing dt parameter; either
		// condition alone marks the request as an app log.
		return "applog".equalsIgnoreCase(dt) || LOG_API_URL.equals(servletPath);
	}


    /**
     * Throws with the runtime-limit message when the two-argument overload reports one; a null
     * result means there is enough headroom and the call returns normally.
     */
    public static void validateFreeMemory(long fileSize) {
        App app = App.getApp(null);
        String message = validateFreeMemory(fileSize, app);
        s_logger.error(message);
        if (StringUtil.isValid(message)) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Compares headroom from getTotalFreeMemory, not Runtime.freeMemory, against size times
     * getXmxThreshold, so heap the JVM can still grow into counts. On a shortfall it requests one
     * full collection and checks again once. Only if that also falls short does it return the
     * edition's System Busy text; otherwise it returns null.
     */
    public static String validateFreeMemory(long fileSize, App app) {
        double xmxThreshold = MemorySizeValidator.getXmxThreshold();
        long freeMemory = MemorySizeValidator.getTotalFreeMemory();
        s_logger.info("Free Memory - " + MemorySizeValidator.convertSize(freeMemory));
        // Enough free memory to process the above file size
        if (freeMemory > fileSize * xmxThreshold) {
            return null; // indicate there are enough resources to process this file size.
        } else { // Do GC
            // System.gc is only a request to the JVM, so the recheck below reads fresh figures
            // rather than assuming anything was reclaimed.
            System.gc();
            s_logger.info("After full GC rechecking free memory...");
            freeMemory = MemorySizeValidator.getTotalFreeMemory();
            s_logger.info("Free Memory - " + MemorySizeValidator.convertSize(freeMemory));

            if (freeMemory > fileSize * xmxThreshold) {
                return null;
            }
        } // GC
        String errMsg = AppOfferingEnum.isFree() ? MemorySizeValidator.PE_RUNTIME_LIMIT_MSG : EE_RUNTIME_LIMIT_MSG;
        return errMsg;
    }

    /**
     * A non-app-log upload is checked only when fileType is heap_dump, ignoring case; any other
     * type returns at once. A compressed file above the compressed cap fails and reports that cap.
     * Otherwise any file above the general cap fails and reports the general cap. In a
     * non-enterprise offering, a 400 MB compressed heap dump is 409600 KB, above 358400, so it
     * throws reporting 350.00 MB.
     */
    public static void validateFileSize(final long fileSize, final String fileType, final boolean isAppLog, final boolean isCompressedFile) {
        s_logger.info("Request came to validateFileSize");
        if (!isAppLog && (!StringUtil.isValid(fileType) || !"heap_dump".equalsIgnoreCase(fileType))) {
            return;
        }

        double fileSizeInKB = bytesToKB(fileSize);
        s_logger.info("File size is :" + fileSizeInKB);
        s_logger.info("is Enterprise edition:" + AppOfferingEnum.isEnterprise());
        String licenseeName = AppOfferingEnum.getLicenseeName();
        s_logger.info("licensee name: " + licenseeName);
        double compressedFileSizeThreshold = EDITION_LIMIT_COMPRESSED;
        double uncompressedFileSizeThreshold = EDITION_LIMIT;

        if (isCompressedFile && fileSizeInKB > compressedFileSizeThreshold) {
            Map<String, String> placeHolders = new HashMap<>();
            placeHolders.put("@size@", convertFromKBNew(EDITION_LIMIT_COMPRESSED));
            // convertFromKB takes bytes and divides by 1024 itself, whereas @size@ uses
            // convertFromKBNew because the edition limit is already in KB.
            placeHolders.put("@fileSize@", convertFromKB(fileSize));
            String message = getLimitMessage(isAppLog, isCompressedFile);
            // Only the free-edition templates carry link and log-type placeholders.
            if (AppOfferingEnum.isFree()) {
                setPlaceholder(placeHolders);
            }
            message = appendValue(message, placeHolders);
            throw new IllegalStateException(message);
        } else if (fileSizeInKB > uncompressedFileSizeThreshold) {
            s_logger.info("after the filesize");
            s_logger.info("uncompressedFileSizeThreshold" + uncompressedFileSizeThreshold);
            Map<String, String> placeHolders = new HashMap<>();
            placeHolders.put("@size@", convertFromKBNew(EDITION_LIMIT));
            placeHolders.put("@fileSize@", convertFromKB(fileSize));
            String message = getLimitMessage(isAppLog, isCompressedFile);
            if (AppOfferingEnum.isFree()) {
                s_logger.info("it is an free version");
                setPlaceholder(placeHolders);
            }
            message = appendValue(message, placeHolders);
            throw new IllegalStateException(message);
        }
    }

    /**
     * Picks the template from the app-log flag, the compressed flag and the edition; the remaining
     * case, a heap dump not flagged as compressed, uses the after-uncompressing wording.
     */
    private static String getLimitMessage(final boolean isAppLog, final boolean isCompressedFile) {
        if (isAppLog && !isCompressedFile) {
            return AppOfferingEnum.isFree() ? LIMIT_EXCEED_MSG_APPLOG : LIMIT_EXCEED_UNCOMPRESSED_FILE_SIZE_YC_APPLOG_EE_ERROR;
        }
        if (isCompressedFile && isAppLog) {
            return AppOfferingEnum.isFree() ? LIMIT_EXCEED_MSG_APPLOG_COMPRESSED : LIMIT_EXCEED_COMPRESSED_FILE_SIZE_YC_APPLOG_EE_ERROR;
        }
        if (isCompressedFile && !isAppLog) {
            return AppOfferingEnum.isFree() ? LIMIT_EXCEED_MSG_COMPRESSED : LIMIT_EXCEED_COMPRESSED_FILE__SIZE_YC_EE_ERROR;
        }

        return AppOfferingEnum.isFree() ? LIMIT_EXCEED_AFTER_UNCOMPRESS_FILE_SIZE_ERROR : LIMIT_EXCEED_AFTER_UNCOMPRESS_SIZE_YC_EE_ERROR;
    }

    /**
     * Fills the link, log type and link style for the free-edition limit messages, using the app
     * returned by App.getApp(null). HEAP_HERO gets heap-dump values, and every other app gets
     * app-log values. It mutates and returns the same map.
     */
    private static Map<String, String> setPlaceholder(Map<String, String> placeHolders) {
        App app = App.getApp(null);
        s_logger.info("app name" + app.toString());
        if (App.HEAP_HERO == app) {
            s_logger.info("Request came to heaphero" + app.toString());
            placeHolders.put("@trialLink@", "https://heap-tool.example/heap-trial-registration.jsp");
            placeHolders.put("@logType@", "heap dump");
            placeHolders.put("@hyperlinkClass@", "");
        } else {
            s_logger.info("Request came to other" + app.toString());
            placeHolders.put("@trialLink@", "https://main-tool.example/trial.jsp");
            placeHolders.put("@logType@", "app log");
            placeHolders.put("@hyperlinkClass@", "yc-green");
        }

        return placeHolders;
    }

    /**
     * Exact fractional KB, so 1536 bytes gives 1.5.
     */
    public static double bytesToKB(long bytes) {
        final long kiloByte = 1024;
        return (double) bytes / kiloByte;
    }

    /**
     * Takes bytes and integer-divides them to whole KB, dropping the remainder, then scales by
     * powers of 1024. 5368709120 bytes is 5242880 KB, i = floor(log 5242880 / log 1024) = 2,
     * giving "5.00 GB". Up to 1024 KB, the whole number is returned with KB. String.format uses
     * the default locale, so the decimal separator can be a comma.
     */
    public static String convertFromKB(long bytes) {
        long kilobytes = bytes / 1024;
        if (kilobytes <= 1024)
            return kilobytes + " KB";

        long kilo = 1024;
        String[] suffix = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
        int i = (int) Math.floor(Math.log(kilobytes) / Math.log(kilo));

        return String.format("%.2f %s", kilobytes / Math.pow(kilo, i), suffix[i]);
    }

    /**
     * Same scaling as convertFromKB, for a value already in KB.
     */
    public static String convertFromKBNew(long kilobytes) {
        if (kilobytes <= 1024)
            return kilobytes + " KB";

        long kilo = 1024;
        String[] suffix = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
        int i = (int) Math.floor(Math.log(kilobytes) / Math.log(kilo));

        return String.format("%.2f %s", kilobytes / Math.pow(kilo, i), suffix[i]);
    }

    /**
     * Builds the memory-ceiling error and always throws it, so the String return is never reached.
     * The free edition uses a PE_MAX_FILE template with per-app link and log type. Otherwise the
     * EE template gets the heap maximum, the threshold and a suggested -Xmx. removeDecimal trims
     * "4.00 GB" to "4 GB". The thrown exception's cause carries ERROR_INEFFICIENT_MEMORY.
     */
    public static String throwMaxLimitError(long unCompressedFileSize, long maxMemory, double xmxThreshold,
            boolean isCompressedFile) {
        String fileSizeGB = convertSize(unCompressedFileSize);
        String maxMemoryGB = convertSize(maxMemory);
        String xmxThresholdStr = removeDecimal(xmxThreshold);
        // The suggested size rounds up, so 3 GB at threshold 2 gives "-Xmx6g".
        String expectedXmx = getExpectedXmx(unCompressedFileSize, xmxThreshold);
        String errMsg = null;
        Map<String, String> placeHolders = new HashMap<>();
        placeHolders.put("@size@", fileSizeGB);
        if (AppOfferingEnum.isFree()) {
            Map<String, String> dynamicVals = getPEMemoryValidationMessageDynamicValues();
            placeHolders.put("@trialLink@", dynamicVals.get("trialLink"));
            placeHolders.put("@logType@", dynamicVals.get("logType"));
            placeHolders.put("@hyperlinkClass@", dynamicVals.get("hyperlinkClass"));
            errMsg = isCompressedFile ? PE_MAX_FILE_LIMIT_COMPRESSED_MSG : PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG;
            errMsg = appendValue(errMsg, placeHolders);
        } else {
            errMsg = isCompressedFile ? EE_MAX_LIMIT_COMPRESSED_MSG : EE_MAX_LIMIT_UNCOMPRESSED_MSG;
            String launchFileExtension = findLaunchScriptExtensionByOS();
            placeHolders.put("@xmx_size@", removeDecimal(maxMemoryGB));
            placeHolders.put("@xmx_threshold@", removeDecimal(xmxThresholdStr));
            placeHolders.put("@expected_xmx@", removeDecimal(expectedXmx));
            placeHolders.put("@launch_extenstion@", launchFileExtension);
            errMsg = appendValue(errMsg, placeHolders);
        }
        s_logger.error(errMsg);
        throw new IllegalStateException(errMsg, new IllegalStateException(ERROR_INEFFICIENT_MEMORY));
    }

    /**
     * Per-app values for the free-edition memory message, keyed without @ signs;
     * throwMaxLimitError maps them onto placeholders. An app matching none of the three cases gets
     * the generic log values.
     */
    private static Map<String, String> getPEMemoryValidationMessageDynamicValues() {
        App app = App.getApp(null);
        Map<String, String> map = new HashMap<>();
        if (App.GC_EASY == app) {
            map.put("trialLink", "https://gc-tool.example/gc-trial-registration.jsp");
            map.put("logType", "GC log");
            map.put("hyperlinkClass", "");
        } else if (App.FAST_THREAD == app) {
            map.put("trialLink", "https://thread-tool.example/ft-trial-registration.jsp");
            map.put("logType", "thread dump");
            map.put("hyperlinkClass", "");
        } else if (App.HEAP_HERO == app) {
            map.put("trialLink", "https://heap-tool.example/heap-trial-registration.jsp");
            map.put("logType", "heap dump");
            map.put("hyperlinkClass", "");
        } else {
            map.put("trialLink", "https://main-tool.example/trial.jsp");
            map.put("logType", "log");
            map.put("hyperlinkClass", "yc-green");
        }
        return map;
    }

    /**
     * Always throws; the edition decides whether the support contact is included.
     */
    public static String throwRuntimeLimitError() {
        String errMsg = (AppOfferingEnum.isFree() ? PE_RUNTIME_LIMIT_MSG : EE_RUNTIME_LIMIT_MSG);
        s_logger.error(errMsg);
        throw new IllegalStateException(errMsg);
    }

    /**
     * Heap-maximum override. -1 means none, so getMaxMemorySize reads the runtime value; any other
     * value applies to every caller in the JVM until resetMemorySize.
     */
    private static long s_uniTestMaxMemory = -1;

    public static final String ONLY_TROUBLESHOOTING_REPORT = "onlyTroubleshootingReport";
    private static final String EXT_BAT = "bat";
    private static final String EXT_SH = "sh";
    /**
     * Message of the cause attached by throwMaxLimitError.
     */
    private static final String ERROR_INEFFICIENT_MEMORY = "Error inefficient memory";

    /**
     * This method sets the memory size.
     * The only method utilizes this is the unit test class.
     *
     * @param memorySize
     */
    public static void initMemorySize(long memorySize) {
        s_uniTestMaxMemory = memorySize;
    }

    /**
     * Reset the memory back to original
     */
    public static void resetMemorySize() {
        s_uniTestMaxMemory = -1;
    }


    /**
     * Runtime.maxMemory is the most heap the JVM will try to use, which is the figure every
     * threshold is compared against.
     */
    public static long getMaxMemorySize() {
        if (s_uniTestMaxMemory != -1) {
            return s_uniTestMaxMemory;
        } else {
            return Runtime.getRuntime().maxMemory();
        }
    }

    public static long getTotalMemorySize() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeMemorySize() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * True only when the system property onlyTroubleshootingReport equals true, ignoring case;
     * unset or any other value gives false.
     */
    private static boolean isOnlyTroubleshootingReport() {
        String troubleshootingReport = System.getProperty(ONLY_TROUBLESHOOTING_REPORT);
        if (StringUtil.isValid(troubleshootingReport) && "true".equalsIgnoreCase(troubleshootingReport)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Heap currently occupied: committed heap minus its free part.
     */
    public static long getUsedMememorySize() {
        long totalMemory = getTotalMemorySize();
        long freeMemory = getFreeMemorySize();

        long usedMemory = totalMemory - freeMemory;
        return usedMemory;
    }

    /**
     * Headroom that includes heap not yet committed. With a 4 GB maximum, 3 GB committed and 1 GB
     * of that free, used is 2 GB and the result is 2 GB.
     */
    public static long getTotalFreeMemory() {
        long maxMemory = getMaxMemorySize();
        long usedMemory = getUsedMememorySize();
        return getTotalFreeMemory(maxMemory, usedMemory);
    }

    public static long getTotalFreeMemory(long maxMemory, long usedMemory) {
        return (maxMemory - usedMemory);
    }

    /**
     * Multiple of the file size that the heap must cover: 1.25 when only the troubleshooting
     * report is wanted, else 2. Shared by validate and by the free-memory check.
     */
    public static double getXmxThreshold() {
        if(isOnlyTroubleshootingReport()) {
            return 1.25;
        }else {
            return 2;
        }
    }

    public static double getAppLogXmxThreshold() {
        return 4.5;
    }



    /**
     * Reads the number before the first space, so "3.5 GB" at threshold 2 yields ceil(7.0) = 7 and
     * "-Xmx7g". The input's unit is dropped, and the result always ends in g. A non-numeric first
     * token makes Double.valueOf throw NumberFormatException.
     */
    public static String getExpectedXmx(String fileSize, double xmxThreshold) {
        String[] splittedValue = fileSize.split(" ");
        if(splittedValue.length > 1) {
            fileSize = splittedValue[0];
        }
        double size = Double.valueOf(fileSize);
        int expectedXmxSize =(int) Math.ceil(size * xmxThreshold);

        return "-Xmx"+expectedXmxSize+"g";
    }

    /**
     * Scales bytes by the threshold, formats the result with getXmxBySize's lower-case unit
     * letters, then rounds the number up. 3 GB at 2 is 6442450944 bytes, formatted "6.00 g",
     * giving "-Xmx6g". 2.5 GB at 1.25 is 3355443200 bytes, formatted "3.13 g", giving "-Xmx4g".
     */
    public static String getExpectedXmx(long fileSize, double xmxThreshold) {
        long roundSize =(long) Math.ceil(fileSize * xmxThreshold);
        String xmx = getXmxBySize(roundSize);
        String[] splittedValue = xmx.split(" ");
        // Swapping a locale decimal comma from String.format for a point lets Double.valueOf parse
        // the number.
        int expectedXmx = (int) Math.ceil(Double.valueOf(splittedValue[0].replace(',', '.')));
        return "-Xmx" + expectedXmx +splittedValue[1];
    }

    /**
     * 2.0 becomes "2" when TextUtil reports only zeros after the point, while 1.25 stays "1.25".
     */
    public static String removeDecimal(double value) {
        if(TextUtil.hasZeroAfterDecimal(value)) {
            String deciamlValue = Double.toString(value);
            return deciamlValue.replaceAll("\\.0*$", "");
        }
        return String.valueOf(value);
    }

    public static String removeDecimal(String value) {
        // Drops zero-only fractions that are followed by whitespace. "4.00 GB" becomes "4 GB",
        // while "4.50 GB" stays unchanged, and so does a string with no space after the number,
        // such as "-Xmx6g".
        return value.replaceAll("\\.0+\\s", " ");
    }

    public static String findLaunchScriptExtensionByOS() {
        String os = System.getProperty("os.name");
        // Any os.name starting with Windows selects the batch script extension; every other name
        // gets the shell one.
        if (os.startsWith("Windows")) {
            return EXT_BAT;
        } else {
            return EXT_SH;
        }
    }

    /**
     * Binary units from bytes: 1536 gives i = 1 and "1.50 KB", while 1024 or less returns the
     * plain count in B.
     */
    public static String convertSize(long bytes) {
        if (bytes <= 1024)
            return bytes + " B";

        long kilo = 1024;
        String[] suffix = { "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
        int i = (int) Math.floor(Math.log(bytes) / Math.log(kilo));

        return String.format("%.2f %s", bytes / Math.pow(kilo, i), suffix[i]);
    }

    /**
     * Same scaling as convertSize, but with single lower-case unit letters, the form the -Xmx
     * option takes.
     */
    public static String getXmxBySize(long bytes) {
        if (bytes <= 1024)
            return bytes + " B";

        long kilo = 1024;
        String[] suffix = { "b", "k", "m", "g" };
        int i = (int) Math.floor(Math.log(bytes) / Math.log(kilo));

        return String.format("%.2f %s", bytes / Math.pow(kilo, i), suffix[i]);
    }
    
    /**
     * Replaces every occurrence of each literal key, @ signs included, with its value. Keys absent
     * from the text are harmless, and placeholders with no key stay in the text. A null value
     * makes String.replace throw NullPointerException. A null map, or a message StringUtil
     * rejects, is returned unchanged.
     */
    public static String appendValue(String message, Map<String, String> values) {
        if(values != null && StringUtil.isValid(message)) {
            String msg = message;
            Iterator<String> keyIterator = values.keySet().iterator();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = values.get(key);
                msg = msg.replace(key, value);
            }
            return msg;
        }
        
        return message;
    }


}
