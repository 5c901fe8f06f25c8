// Backend replacement (a stand-in for the app's server): routes for pending tasks, questionnaires, answers, confirming, attendee code (D1, D2, D4, D6, D7, E10).
package backend;

final class PendingRoutes {
    private PendingRoutes() {
    }

    static void register(Router r) {
    }
}
