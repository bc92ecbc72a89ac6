/*
 * Defines the kinds of garbage-collection problem, each with a display label and a priority, and
 * converts between lists of them and comma-separated strings. generateText writes each constant's
 * name joined by DELIMITER, and parseText splits on DELIMITER, trims and resolves each piece with
 * valueOf, so generateText output parses back to an equal list. fromDisplayText is looser and also
 * accepts the label in any case. Both converters return null on bad input and log through the
 * shared s_logger instead of throwing.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum GCProblemType {

        /**
         * Declaration order differs from priority order (LONG_PAUSE is 3 but follows CONS_FULL_GC
         * at 4), so anything ranking problems must sort by getPriority and not by ordinal.
         */
        MEMORY_LEAK ("Memory Leak", 1),
        METASPACE_MEMORY_LEAK ("Metaspace Memory Leak", 2),
        CONS_FULL_GC ("Back to Back Full GCs", 4),
        LONG_PAUSE ("Long GC Pauses", 3),
        THROUGHPUT_SUFFERING ("Poor GC Throughput", 5),
        /**
         * Every constant from here on has priority -1, below the 1 to 5 given to the first five.
         */
        METADATA_THRESHOLD ("Metadata Threshold hit", -1),
        APP_WAITING_RESOURCES ("App waiting resources", -1),
        EVACUATION_FAILURE ("Evacuation Failures", -1),
        SYS_MORE_USER_TIME ("Sys more than User time", -1),
        SAFE_POINT_FAILURE ("Safe point failure", -1),
        OVER_ALLOCATED_MEMORY ("Over Allocated Memory", -1),
        ALLOCATION_STALL ("Allocation Stall", -1);

        private String displayText;
        private final int priority;

        GCProblemType(String displayText, int priority) {
            this.displayText = displayText;
            this.priority = priority;
        }

        public String getDisplayText() {
            return this.displayText;
        }

        public int getPriority() {
            return this.priority;
        }
        
        /**
         * Matches either the constant name or the display text, ignoring case.
         */
        public static GCProblemType fromDisplayText(String displayText) {
            
            // Scans in declaration order and returns the first hit; a null argument matches
            // nothing, because equalsIgnoreCase(null) is false, so the method returns null.
            for (GCProblemType test : GCProblemType.values()) {
                if (test.name().equalsIgnoreCase(displayText)
                        || test.displayText.equalsIgnoreCase(displayText)) return test;
            }
            return null;
        }

        public static final Logger s_logger = LogManager.getLogger(GCProblemType.class);
        public static final String DELIMITER = ",";
        
        public static List<GCProblemType> parseText(String problemsString) {
            
            // Input rejected by StringUtil.isValid gives null, not an empty list.
            if (!StringUtil.isValid(problemsString)) return null;
            
            try{
                // String.split drops trailing empty pieces, so "MEMORY_LEAK," yields one element,
                // but "A,,B" keeps an empty middle piece, which then fails valueOf.
                String[] problemsList = problemsString.split(GCProblemType.DELIMITER);
                List<GCProblemType> gcProblemTypes = new ArrayList<GCProblemType>(problemsList.length);
                for (String problem : problemsList) {
                    // valueOf needs the exact constant name after trimming, so " LONG_PAUSE ,
                    // MEMORY_LEAK" parses to [LONG_PAUSE, MEMORY_LEAK], while the label "Long GC
                    // Pauses" or "long_pause" throws. Duplicates are kept in input order.
                    GCProblemType problemType = GCProblemType.valueOf(problem.trim());
                    gcProblemTypes.add(problemType);
                }
                return gcProblemTypes;
            } catch(Exception e) {
                
                s_logger.error("Failed to parseText: " + problemsString + ", " + ExceptionUtil.getDetails(e));
                return null;
            }
        }
        
        public static String generateText(List<GCProblemType> problemTypes) {
            
            // A null or empty list gives null, matching parseText's result for blank input.
            if (problemTypes == null || problemTypes.size() == 0) return null;
            
            try {
                boolean isFirstElement = Boolean.TRUE;
                StringBuilder builder = new StringBuilder();
                for (GCProblemType gcProblemType : problemTypes) {
                    if(! isFirstElement) builder.append(GCProblemType.DELIMITER);
                    // Appends the enum's toString, which is its name because this enum does not
                    // override it. A null element is written as "null", which parseText would
                    // later reject.
                    builder.append(gcProblemType);
                    isFirstElement = Boolean.FALSE;
                }
                
                return builder.toString();
            } catch (Exception e) {
                s_logger.error("Failed to generateText: " + ExceptionUtil.getDetails(e));
                return null;
            }
        }
    }
