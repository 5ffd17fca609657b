/*
 * Plain stand-in for androidx.javascriptengine.JavaScriptConsoleCallback (Google Maven only), not
 * the library: a console message carries its level (as in the library: 1 log, 2 debug, 4 info,
 * 8 error, 16 warning) and its text.
 */
package androidx.javascriptengine;

public interface JavaScriptConsoleCallback {

    void onConsoleMessage(ConsoleMessage message);

    final class ConsoleMessage {
        private final int level;
        private final String message;

        public ConsoleMessage(int level, String message) {
            this.level = level;
            this.message = message;
        }

        public int getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }
}
