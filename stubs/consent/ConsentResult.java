// Plain stand-in for the consent SDK's error as YStockMainActivity names it; one type with T1.e_2.
package consent;

public class ConsentResult extends T1.e_2 {
    public ConsentResult(String message) {
        super(message);
    }

    public String getMessage() {
        return a();
    }
}
