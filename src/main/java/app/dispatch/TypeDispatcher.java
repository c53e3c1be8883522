/*
 * Routes a message to one of two handlers according to the type of its origin, and passes the
 * async flag through unchanged.
 */
package app.dispatch;

import app.model.Message;

public class TypeDispatcher implements Dispatcher {

    private final JavaHandler javaHandler;
    private final NativeHandler nativeHandler;

    public TypeDispatcher(JavaHandler javaHandler, NativeHandler nativeHandler) {
        this.javaHandler = javaHandler;
        this.nativeHandler = nativeHandler;
    }

    @Override
    public boolean dispatch(Message message, boolean async) {
        // Any origin type other than JAVA or NATIVE falls to default, which reports that no
        // handler took the message.
        switch (message.origin.getType()) {
            case JAVA:
                javaHandler.handle(message, async);
                return true;
            case NATIVE:
                nativeHandler.handle(message, async);
                return true;
            default:
                return false;
        }
    }
}
