package net.syvonia.monvote.utils;

/**
 * Holds shared fixed values; BackendJobsTest checks reportEmail against the send intent.
 */
public class Constants {
    /**
     * Where the reports of SendReport are addressed.
     */
    public static final String reportEmail = "rapports@monvote.example";
}
