package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enum representing different types of GC (Garbage Collection) problems.
 * Each enum constant has a display text and an associated priority.
 *
 * The GCProblemType enum provides a set of common Garbage Collection problems such as
 * Memory Leak, Metaspace Memory Leak, Back to Back Full GCs, etc. These problem types are used
 * for diagnosing issues in a Java application's GC behavior.
 */
public enum GCProblemType {

    MEMORY_LEAK("Memory Leak", 1),
    METASPACE_MEMORY_LEAK("Metaspace Memory Leak", 2),
    CONS_FULL_GC("Back to Back Full GCs", 4),
    /**
     * Declaration order does not follow priority: CONS_FULL_GC (4) comes before LONG_PAUSE (3), so
     * rank by getPriority() rather than by ordinal.
     */
    LONG_PAUSE("Long GC Pauses", 3),
    THROUGHPUT_SUFFERING("Poor GC Throughput", 5),
    /**
     * The constants from here on all share priority -1, so priority alone does not tell them
     * apart.
     */
    METADATA_THRESHOLD("Metadata Threshold hit", -1),
    APP_WAITING_RESOURCES("App waiting resources", -1),
    EVACUATION_FAILURE("Evacuation Failures", -1),
    SYS_MORE_USER_TIME("Sys more than User time", -1),
    SAFE_POINT_FAILURE("Safe point failure", -1),
    OVER_ALLOCATED_MEMORY("Over Allocated Memory", -1),
    ALLOCATION_STALL("Allocation Stall", -1),
    ACUTE_MEMORY_LEAK("Detected AML", -1);

    private String displayText;  // The human-readable text for each GC problem type.
    private final int priority;  // The priority associated with the GC problem.
    public static final Logger s_logger = LogManager.getLogger(GCProblemType.class);  // Logger for the class.
    public static final String DELIMITER = ",";  // The delimiter used for text conversion.

    /**
     * Constructor for the GCProblemType enum.
     *
     * @param displayText The human-readable text for the problem type.
     * @param priority The priority level of the problem.
     */
    GCProblemType(String displayText, int priority) {
        this.displayText = displayText;
        this.priority = priority;
    }

    /**
     * Gets the display text for the GC problem type.
     *
     * @return The display text.
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Gets the priority associated with this GC problem type.
     *
     * @return The priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Converts a display text string to the corresponding GCProblemType enum.
     * Matches both the enum name and the display text in a case-insensitive manner.
     *
     * @param displayText The display text to match.
     * @return The matching GCProblemType or null if no match is found.
     */
    public static GCProblemType fromDisplayText(String displayText) {
        for (GCProblemType type : GCProblemType.values()) {
            // A null argument matches nothing, since equalsIgnoreCase returns false for null, and
            // the method then returns null. Either the enum name or the display text is accepted,
            // and the first constant in declaration order wins.
            if (type.name().equalsIgnoreCase(displayText)  // Matches enum name
                    || type.displayText.equalsIgnoreCase(displayText)) {  // Matches display text
                return type;
            }
        }
        return null;  // Return null if no match is found
    }

    /**
     * Parses a comma-separated string of problem names into a list of `GCProblemType` enums.
     *
     * @param problemsString The comma-separated string of problem type names.
     * @return A list of corresponding `GCProblemType` enums or null if parsing fails.
     */
    public static List<GCProblemType> parseText(String problemsString) {
        if (!StringUtil.isValid(problemsString)) { return null; }  // Return null if the string is invalid

        try {
            // String.split drops trailing empty tokens, so "MEMORY_LEAK," yields one entry, but
            // "MEMORY_LEAK,,LONG_PAUSE" yields an empty token that makes valueOf fail.
            String[] problemsList = problemsString.split(DELIMITER);  // Split the string by delimiter
            List<GCProblemType> gcProblemTypes = new ArrayList<>(problemsList.length);

            for (String problem : problemsList) {
                // valueOf needs the exact, case-sensitive constant name after trimming, so display
                // texts such as "Long GC Pauses" are rejected here. One bad token makes the whole
                // call return null, never a partial list.
                GCProblemType problemType = GCProblemType.valueOf(problem.trim());  // Convert each string to enum
                gcProblemTypes.add(problemType);
            }
            return gcProblemTypes;
        } catch (Exception e) {  // Catch any exceptions during parsing
            s_logger.error("Failed to parseText: " + problemsString + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Converts a list of `GCProblemType` enums to a comma-separated string.
     *
     * @param problemTypes The list of `GCProblemType` enums to convert.
     * @return A comma-separated string of problem types or null if input is invalid.
     */
    public static String generateText(List<GCProblemType> problemTypes) {
        if (problemTypes == null || problemTypes.size() == 0) { return null; }  // Return null for invalid input

        try {
            boolean isFirstElement = Boolean.TRUE;
            StringBuilder builder = new StringBuilder();

            for (GCProblemType gcProblemType : problemTypes) {
                if (!isFirstElement) { builder.append(DELIMITER); }  // Append the delimiter between items
                // The enum's default toString() gives name(), so [MEMORY_LEAK, LONG_PAUSE] becomes
                // "MEMORY_LEAK,LONG_PAUSE", the form parseText reads back.
                builder.append(gcProblemType);  // Append the enum to the string
                isFirstElement = Boolean.FALSE;
            }

            return builder.toString();
        } catch (Exception e) {  // Catch any exceptions during conversion
            s_logger.error("Failed to generateText: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
