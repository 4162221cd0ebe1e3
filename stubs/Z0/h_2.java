// Plain stand-in for the ads SDK's ad size (obfuscated name kept as the app uses it); o is the
// standard 320x50 dp banner.
package Z0;

public class h_2 {
    public static final h_2 o = new h_2(320, 50);
    final int widthDp;
    final int heightDp;

    public h_2(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
