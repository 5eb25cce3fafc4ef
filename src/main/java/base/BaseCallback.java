package base;

/**
 * Common type of the callbacks in the callbacks package.
 */
public interface BaseCallback {
}
