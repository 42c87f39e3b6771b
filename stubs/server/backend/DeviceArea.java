// Part of the stand-in for the app's backend server (see BackendServer): bound devices (device/*).
package backend;

public class DeviceArea {
    private final BackendServer server;

    DeviceArea(BackendServer server) {
        this.server = server;
    }

    void register() {
    }
}
