// Plain stand-in for the ads SDK's initialisation status (obfuscated name kept as the app uses it);
// the app reads nothing from it.
package f1;

public class b_2 {
}
