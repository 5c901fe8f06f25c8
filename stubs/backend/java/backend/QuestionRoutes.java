// Backend replacement (a stand-in for the app's server): routes for custom questions (G1-G5, E5).
package backend;

final class QuestionRoutes {
    private QuestionRoutes() {
    }

    static void register(Router r) {
    }
}
