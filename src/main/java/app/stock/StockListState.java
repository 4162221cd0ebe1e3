/*
 * Mutable holder for a list's symbols, names, count and default exchange.
 */
package app.stock;

import java.util.ArrayList;

public class StockListState {

    public ArrayList symbols = new ArrayList();
    public ArrayList names = new ArrayList();
    public int count = 0;
    public String defaultExchange = "tse";
}
