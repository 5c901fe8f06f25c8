// Backend replacement (a stand-in for the app's server): routes for the 360 process (H1-H11, D3).
package backend;

final class ProcessRoutes {
    private ProcessRoutes() {
    }

    static void register(Router r) {
    }
}
