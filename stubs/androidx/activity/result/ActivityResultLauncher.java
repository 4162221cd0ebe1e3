// Stand-in for androidx.activity.result.ActivityResultLauncher (AndroidX is not available here):
// starts what its contract describes for the input; the result reaches the registered callback.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
