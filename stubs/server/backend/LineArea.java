// Part of the stand-in for the app's backend server (see BackendServer): lines: ride records and road books (line/*) with info points, comments and collections.
package backend;

public class LineArea {
    private final BackendServer server;

    LineArea(BackendServer server) {
        this.server = server;
    }

    void register() {
    }
}
