// Stand-in for the Facebook SDK (a sign-in and social service not had here): an app invite.
package com.facebook.share.model;

/**
 * Unlike the SDK, build() returns one shared object that later setters still change.
 */
public final class AppInviteContent extends ShareModel {
    public static class Builder {
        private final AppInviteContent content = new AppInviteContent();

        public Builder setApplinkUrl(String url) {
            content.bundle.putString("app_link_url", url);
            return this;
        }

        public Builder setPreviewImageUrl(String url) {
            content.bundle.putString("preview_image_url", url);
            return this;
        }

        public Builder setPromotionDetails(String text, String code) {
            content.bundle.putString("promo_text", text);
            content.bundle.putString("promo_code", code);
            return this;
        }

        public AppInviteContent build() {
            return content;
        }
    }
}
