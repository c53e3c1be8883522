/*
 * A single shared, stateless function that casts each incoming result to TaskResult and returns
 * whatever the package helper derives from it.
 */
package app.callbacks;

import app.tasks.ResultFunction;

import app.result.TaskResult;

final class ResultUnwrapper implements ResultFunction {
    private static final ResultUnwrapper INSTANCE = new ResultUnwrapper();

    private ResultUnwrapper() {
    }

    public static ResultFunction getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object result) {
        return CallbackHelper.access$100((TaskResult) result);
    }
}
