// Plain stand-in for the ads SDK's initialisation status as YStockMainActivity names it; the same
// type as f1.b_2 to every caller of MobileAds.a.
package adinit;

public class AdInitStatus extends f1.b_2 {
}
