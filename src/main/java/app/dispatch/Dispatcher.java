package app.dispatch;

import app.model.Message;

/**
 * Hands a message to its handler; returns whether one took it.
 */
public interface Dispatcher {
    boolean dispatch(Message message, boolean async);
}
