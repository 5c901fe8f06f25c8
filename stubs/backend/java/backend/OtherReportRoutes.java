// Backend replacement (a stand-in for the app's server): routes for other reports (I1, I2).
package backend;

final class OtherReportRoutes {
    private OtherReportRoutes() {
    }

    static void register(Router r) {
    }
}
