/*
 * Bundles a video URL with a show-controls flag in package-visible fields.
 */
package com.renrario.thee.presentation;

public class VideoOptions {

    boolean showControls;
    String videoUrl;

    /**
     * Only this package can construct one; the URL argument comes before the flag.
     */
    VideoOptions(String videoUrl, boolean showControls) {
        this.showControls = showControls;
        this.videoUrl = videoUrl;
    }
}
