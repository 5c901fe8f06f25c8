// Backend replacement (a stand-in for the app's server): routes for history, feedback reports, participants (D5, E11-E13, F1-F5).
package backend;

final class HistoryRoutes {
    private HistoryRoutes() {
    }

    static void register(Router r) {
    }
}
