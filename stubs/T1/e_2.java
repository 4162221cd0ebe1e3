// Plain stand-in for the consent SDK's form error (obfuscated name kept as the app uses it):
// a() is the error message.
package T1;

public class e_2 {
    private final String message;

    public e_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
