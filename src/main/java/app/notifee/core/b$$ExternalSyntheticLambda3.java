package app.notifee.core;

public final class b$$ExternalSyntheticLambda3 {
    /**
     * HTTP method name for HttpRequestTask's method code: 1 GET, 2 POST, 3 PUT. Any other value
     * throws a NullPointerException.
     */
    public static String getA(int i) {
        switch (i) {
            case 1:
                return "GET";
            case 2:
                return "POST";
            case 3:
                return "PUT";
            default:
                throw null;
        }
    }
}
