// Stand-in for the Facebook SDK (a sign-in and social service not had here): the result of a share or message
// dialog.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
