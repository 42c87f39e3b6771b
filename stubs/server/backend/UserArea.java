// Part of the stand-in for the app's backend server (see BackendServer): the person area: profiles (user/*), feedback, notices (message/*) and upgrade info (upgrade/*).
package backend;

public class UserArea {
    private final BackendServer server;

    UserArea(BackendServer server) {
        this.server = server;
    }

    void register() {
    }
}
