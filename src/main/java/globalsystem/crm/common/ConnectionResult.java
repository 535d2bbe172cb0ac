/*
 * Holds one shared string result in a static field; getResult hands it out once and then resets it
 * to empty.
 */
package globalsystem.crm.common;

public class ConnectionResult {
    private static String datos;

    public static void setResult(String datos) {
        ConnectionResult.datos = datos;
    }

    public static String getResult() {
        String res = datos;
        datos = "";
        return res;
    }

}
