/*
 * Pairs a video with a title through a Builder; build accepts null for either.
 */
package com.facebook.share.model;

/** Stand-in for the Facebook SDK's ShareVideoContent: a video with its title. */
public final class ShareVideoContent {

    private final ShareVideo video;
    private final String contentTitle;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
        contentTitle = builder.contentTitle;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public static class Builder {
        private ShareVideo video;
        private String contentTitle;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
