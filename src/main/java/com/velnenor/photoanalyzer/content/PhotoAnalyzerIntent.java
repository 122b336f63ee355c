package com.velnenor.photoanalyzer.content;

/**
 * The public constants for the Photo Analyzer.
 */
public class PhotoAnalyzerIntent {

    /**
     * Every action is this prefix plus a name, keeping actions in one namespace.
     */
    private static final String PREFIX_ACTION = "com.velnenor.photoanalyzer.intent.action.";

    /**
     * Action used to request a photo analysis from the Photo Analyzer service.
     */
    public static final String ACTION_REQUEST_PHOTO_ANALYSIS =
        PREFIX_ACTION + "REQUEST_PHOTO_ANALYSIS";

}
