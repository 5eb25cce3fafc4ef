/*
 * Holds one integer resource identifier in a static field that is not final, so any code can
 * reassign it.
 */
package app.resources;

public abstract class ResourceIds {
    public static int resourceId = 2131296439;
}
