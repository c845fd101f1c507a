/* Stand-in for the reply that the Flutter engine hands to a method call handler: it keeps the
   answer that would go back to Dart, and like the engine's it takes one answer only. */
package S0;

import plugin.MethodResult;

public final class n_2 implements MethodResult {
    public boolean done;
    public Object result;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    private void answer() {
        if (done) {
            throw new IllegalStateException("Reply already submitted");
        }
        done = true;
    }

    @Override
    public void success(Object result) {
        answer();
        this.result = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        answer();
        this.notImplemented = true;
    }
}
