/*
 * Base class holding a newline-separated error log that subclasses append to; getErrorLog gives an
 * empty string when nothing was logged.
 */
package app.velneren.request;

public class MessageBase {
    private StringBuffer errors = new StringBuffer();

    public String getErrorLog() {
        return errors.toString();
    }

    public  void appendError(String err) {
        if(errors.length() < 1)
            errors.append(err);
        else {
            errors.append("\n");
            errors.append(err);
        }
    }
}
