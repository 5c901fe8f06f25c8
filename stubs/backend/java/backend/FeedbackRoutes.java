// Backend replacement (a stand-in for the app's server): routes for new feedback, meetings and trainings (E1-E9).
package backend;

final class FeedbackRoutes {
    private FeedbackRoutes() {
    }

    static void register(Router r) {
    }
}
