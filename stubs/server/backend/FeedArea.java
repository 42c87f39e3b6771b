// Part of the stand-in for the app's backend server (see BackendServer): the feed: tweets (tweet/*), members (member/*), comments (comment/*) and replies (reply/*).
package backend;

public class FeedArea {
    private final BackendServer server;

    FeedArea(BackendServer server) {
        this.server = server;
    }

    void register() {
    }
}
