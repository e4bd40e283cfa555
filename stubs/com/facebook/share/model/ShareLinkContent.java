// Stand-in for the Facebook SDK (a sign-in and social service not had here): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareModel {
    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.bundle.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description) {
            content.bundle.putString("description", description);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            content.bundle.putString("link", String.valueOf(url));
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
