// Plain stand-in for the ads SDK's ad listener (obfuscated name kept as the app uses it);
// k() is called when an ad has loaded.
package Z0;

public abstract class d_2 {
    public void k() {
    }
}
