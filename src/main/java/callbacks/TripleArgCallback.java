/*
 * Declares a callback that takes three untyped arguments and returns an untyped result.
 */
package callbacks;

import base.BaseCallback;

public interface TripleArgCallback extends BaseCallback {
    /**
     * Arguments and result are plain Object, so callers must cast them.
     */
    Object apply(Object arg1, Object arg2, Object arg3);
}
