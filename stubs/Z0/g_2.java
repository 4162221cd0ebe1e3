// Plain stand-in for the ads SDK's ad request and its builder a_2 (obfuscated names kept as the
// app uses them); the stand-in request carries nothing.
package Z0;

public class g_2 {
    g_2() {
    }

    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}
