/*
 * Holds one resource identifier, assigned once in a static initializer.
 */
package app.res;

public abstract class ResourceIds {
    public static final int resourceId;

    static
    {
        resourceId = 2131296805;
    }
}
