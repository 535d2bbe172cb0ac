/*
 * Turns one-letter status codes for orders and tasks into upper-case display text. Both methods
 * map the same five codes: N, I, P, F and A. Any other code yields an empty string.
 */
package globalsystem.crm.common;

public class clsComun {

    public static String ObtenerTextoEstadoPedido(String c_estado_pedido) {

        String RetVal = "";

        // Each letter must match exactly; for example, "P" gives "Pausada", which is upper-cased
        // below to "PAUSADA". A null code throws from compareTo.
        RetVal = (c_estado_pedido.compareTo("N") == 0 ? "No iniciada" :
                (c_estado_pedido.compareTo("I") == 0 ? "Iniciada" :
                        (c_estado_pedido.compareTo("P") == 0 ? "Pausada" :
                                (c_estado_pedido.compareTo("F") == 0 ? "Finalizada" :
                                        (c_estado_pedido.compareTo("A") == 0 ? "Anulada" : "")))));

        RetVal = RetVal.toUpperCase();

        return RetVal;

    }

    public static String ObtenerTextoEstadoTarea(String c_estado_tarea) {

        String RetVal = "";

        // This mapping is separate from the one for orders, so editing one list does not change
        // the other.
        RetVal = (c_estado_tarea.compareTo("N") == 0 ? "No iniciada" :
                (c_estado_tarea.compareTo("I") == 0 ? "Iniciada" :
                        (c_estado_tarea.compareTo("P") == 0 ? "Pausada" :
                                (c_estado_tarea.compareTo("F") == 0 ? "Finalizada" :
                                        (c_estado_tarea.compareTo("A") == 0 ? "Anulada" : "")))));

        RetVal = RetVal.toUpperCase();

        return RetVal;

    }
}
