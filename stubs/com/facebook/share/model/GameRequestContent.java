// Stand-in for the Facebook SDK (a sign-in and social service not had here): a game request.
package com.facebook.share.model;

/**
 * Unlike the SDK, build() returns one shared object that later setter calls still change.
 */
public final class GameRequestContent extends ShareModel {
    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.bundle.putString("message", message);
            return this;
        }

        public Builder setTo(String to) {
            content.bundle.putString("to", to);
            return this;
        }

        public Builder setTitle(String title) {
            content.bundle.putString("title", title);
            return this;
        }

        public Builder setData(String data) {
            content.bundle.putString("data", data);
            return this;
        }

        public GameRequestContent build() {
            return content;
        }
    }
}
