package ir.zallemex.app;
/* SKELETON */
final class Blu3Ota {
    static void beforeBridge(android.app.Activity a) {}
    static void checkAsync(android.content.Context c) {}
    static void ready(android.content.Context c) {}
    static String info(android.content.Context c) { return "{}"; }
}
