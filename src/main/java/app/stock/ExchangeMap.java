/*
 * Turns exchange codes into Yahoo symbol forms. exchangeTable rows hold an exchange code, an
 * alternate code and a Yahoo suffix. getYahooSuffix looks a code up in column 0 and returns the
 * suffix from column 2. mapIndexSymbol handles index quotes on its own, rewriting known
 * exchange/code pairs to caret-prefixed Yahoo index symbols. The two methods share no state beyond
 * the read-only table, and neither calls the other.
 */
package app.stock;

// Exchange code table: exchange code, alternate exchange code, Yahoo symbol suffix
public abstract class ExchangeMap {
    /**
     * Rows with XXX in column 0 are reached only by looking up "XXX", and then only the first of
     * them, with suffix .TWO, is returned. The alternate code TLV appears in two rows, both with
     * suffix .TA.
     */
    public static final String[][] exchangeTable = {
            {"AMS",     "AEX",   ".AS"},
            {"ASX",     "ASX",   ".AX"},
            {"BCBA",    "BUE",   ".BA"},
            {"BIT",     "MIL",  ".MI"},
            {"BKK",     "SET",  ".BK"},
            {"BME",     "MAD",  ".MA"},
            {"BMV",     "MEX",  ".MX"},
            {"BOM",     "BSE",  ".BO"},
            {"BVMF",    "SAO",  ".SA"},
            {"CPH",     "CPH",  ".CO"},
            {"CVE",     "VAN",  ".V"},
            {"TSE",     "TOR",  ".TO"},
            {"CNSX",    "XXX",  ".CN"},
            {"EPA",     "PAR",  ".PA"},
            {"ETR",     "GER",  ".DE"},
            {"HKG",     "HKG",  ".HK"},
            {"FRA",     "FRA",  ".F"},
            {"IDX",     "JKT",  ".JK"},
            {"KLSE",    "KLS",  ".KL"},
            {"KRX",     "KSC",  ".KS"},
            {"LON",     "LSE",  ".L"},
            {"NZE",     "NZE",  ".NZ"},
            {"NSE",     "NSI",  ".NS"},
            {"SGX",     "SES",  ".SI"},
            {"SHA",     "SHH",  ".SS"},
            {"SHE",     "SHZ",  ".SZ"},
            {"STO",     "STO",  ".ST"},
            {"SWX",     "SWX",  ".SW"},
            {"TLV",     "TLV",  ".TA"},
            {"TPE",     "TAI",  ".TW"},
            {"VIE",     "VIE",  ".VA"},
            {"VTX",     "SWX",  ".VX"},
            {"XXX",     "TWO",  ".TWO"},
            {"TYO",     "TYO",  ".T"},
            {"XXX",     "BER",  ".BE"},
            {"XXX",     "HAM",  ".H"},
            {"XXX",     "STU",  ".SG"},
            {"XXX",     "OSL",  ".OL"},
            {"XXX",     "TLV",  ".TA"},
            {"XXX",     "LMA",  ".LM"},
            {"XXX",     "BAR",  ".BC"},
            {"XXX",     "MUN",  ".MU"},
    };

    // Maps an index exchange/code pair to its Yahoo index symbol; other codes are returned unchanged
    public static String mapIndexSymbol(String exchCode, String queryCode) {
        // Starts as the query code, so any pair not listed is returned unchanged. For example,
        // INDEXFTSE with MCX gives ^FTMC, while INDEXFTSE with XYZ gives XYZ. exchCode must be
        // non-null, because equals is called on it first; queryCode is only dereferenced once
        // exchCode matches a listed exchange.
        String result = queryCode;
        if (exchCode.equals("INDEXDJX") && queryCode.equals(".DJI"))
            result = "^DJI";
        else if (exchCode.equals("INDEXSP") && queryCode.equals(".INX"))
            result = "^GSPC";
        else if (exchCode.equals("INDEXNASDAQ") && queryCode.equals(".IXIC"))
            result = "^IXIC";
        else if (exchCode.equals("INDEXNASDAQ") && queryCode.equals(".SOX"))
            result = "^SOX";
        else if (exchCode.equals("INDEXTSI") && queryCode.equals("OSPTX"))
            result = "^GSPTSE";
        else if (exchCode.equals("INDEXFTSE") && queryCode.equals("UKX"))
            result = "^FTSE";
        else if (exchCode.equals("INDEXFTSE") && queryCode.equals("MCX"))
            result = "^FTMC";
        else if (exchCode.equals("INDEXFTSE") && queryCode.equals("NMX"))
            result = "^FTLC";
        else if (exchCode.equals("INDEXASX") && queryCode.equals("XAO"))
            result = "^AORD";
        else if (exchCode.equals("INDEXASX") && queryCode.equals("XJO"))
            result = "^AXJO";
        else if (exchCode.equals("INDEXHANGSENG") && queryCode.equals("HSI"))
            result = "^HSI";
        else if (exchCode.equals("INDEXDB") && queryCode.equals("DAX"))
            result = "^GDAXI";
        else if (exchCode.equals("INDEXDB") && queryCode.equals("MDAX"))
            result = "^MDAXI";
        else if (exchCode.equals("INDEXDB") && queryCode.equals("TDXP"))
            result = "^TECDAX";
        else if (exchCode.equals("INDEXEURO") && queryCode.equals("PX1"))
            result = "^FCHI";
        else if (exchCode.equals("KOSDAQ") && queryCode.equals("KOSDAQ"))
            result = "^KOSDAQ";
        else if (exchCode.equals("INDEXBVMF") && queryCode.equals("IBOV"))
            result = "^BVSP";
        else if (exchCode.equals("INDEXSWX") && queryCode.equals("SMI"))
            result = "^SSMI";
        else if (exchCode.equals("INDEXBME") && queryCode.equals("IB"))
            result = "^IBEX";
        else if (exchCode.equals("NZE") && queryCode.equals("NZ50G"))
            result = "^NZ50";
        else if (exchCode.equals("NZE") && queryCode.equals("T10G"))
            result = "^NZ10G";
        else if (exchCode.equals("NZE") && queryCode.equals("ZXVG"))
            result = "^NZ15";
        // A second if chain follows the first instead of continuing it, so these pairs are tested
        // even after the first chain matched. Their exchange names differ from every one above, so
        // no input is assigned by both chains.
        if (exchCode.equals("KRX") && queryCode.equals("KOSPI") ) {
            result = "^KS11";
        } else if(exchCode.equals("KRX") && queryCode.equals("KOSPI200")) {
            result = "^KOSPI200";
        } else if(exchCode.equals("INDEXBKK") && queryCode.equals("SET")) {
            // For the two SET indices the .BK suffix is kept inside the returned symbol, unlike
            // the other caret symbols.
            result = "^SET.BK";
        } else if(exchCode.equals("INDEXBKK") && queryCode.equals("SET50")) {
            result = "^SET50.BK";
        } else if(exchCode.equals("INDEXNIKKEI") && queryCode.equals("NI225")) {
            result = "^N225";
        } else if(exchCode.equals("SGXINDEX") && queryCode.equals("STI")) {
            result = "^STI";
        }
        return result;
    }

    /**
     * Scans column 0 only and returns the first match, so a repeated code can only ever yield its
     * first row. Unmatched codes, including alternate codes found only in column 1, give an empty
     * string: "HKG" returns ".HK", but "SHH" returns "". A null argument also returns "", since
     * equals on a non-null string with null is false.
     */
    public static String getYahooSuffix(String exchCodeV7) {
        for (int i = 0; i < exchangeTable.length; i++) {
            if (exchangeTable[i][0].equals(exchCodeV7)) {
                return exchangeTable[i][2];
            }
        }
        return "";
    }
}
