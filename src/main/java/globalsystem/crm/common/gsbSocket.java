/*
 * Client for a length-prefixed text protocol over TCP. Connect opens the socket with a two-second
 * timeout and consumes one initial block from the server. Logon and rgsb then build requests and
 * pass them to Envia. Envia writes "command, separator, parameters" behind a six-hex-digit length,
 * reads until the announced size has arrived while reporting progress to escuchador, and returns
 * the body decoded as UTF-8. Each public call updates Estado and the technical and user-facing
 * error messages. Failures return -1 or an empty string, and callers then read GetLastErrorStr or
 * GetLastErrorUserStr.
 */
package globalsystem.crm.common;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class gsbSocket {
    /**
     * Progress and outcome of the last operation. Each public method leaves it in a success state
     * or an ERROR_ state, which callers read through GetEstado.
     */
    public enum EstadoConexion {
        DESCONECTADO,
        ERROR_CONECTAR,
        CONECTADO,
        ENVIANDO_DATOS,
        ERROR_ENVIANDO_DATOS,
        DATOS_ENVIADOS,
        RECIBIENDO_DATOS,
        ERROR_RECIBIENDO_DATOS,
        DATOS_RECIBIDOS,
        ERROR_LOGIN,
        LOGIN_OK,
        EJECUTANDO_ACCION,
        ERROR_EJECUTAR_ACCION,
        ACCION_EJECUTADA_OK
    }

    /**
     * Field separator, the character with code 2. It sits between command and parameters in
     * requests, and between status and message in replies.
     */
    private @SuppressLint("UseValueOf")
    Character SEP = new Character((char) 2);
    public String tiempo_respuesta = "";
    /**
     * Bytes received so far in the current reply; Envia updates it after every read.
     */
    public long bytes_descargados = 0;
    /**
     * Largest read buffer Envia allocates; it is smaller only when fewer bytes are already waiting
     * before the first read.
     */
    public int maxBufferSize = 8192;

    /**
     * Envia calls this after every read without checking for null. If it is unset, the first read
     * ends in the catch and is reported as a receive error.
     */
    public OnReceivedDataListener escuchador;


    //Variables privadas de la clase.
    private Socket misocket = new Socket();

    private EstadoConexion Estado = EstadoConexion.DESCONECTADO;

    private String LastErrorMsg = "";
    private String LastErrorMsgUser = "";

    public String GetLastErrorStr() {
        return LastErrorMsg;
    }

    public String GetLastErrorUserStr() {
        return LastErrorMsgUser;
    }

    /**
     * Returns 0 on success. On failure it returns -1 with both error messages filled in; an
     * IOException from closing the previous socket still escapes.
     */
    public int Connect(String IP, int port) throws IOException {
        int RetVal = 0;

        LastErrorMsgUser = "";
        LastErrorMsg = "";

        // A socket that has been used (any state other than DESCONECTADO) or dropped by Disconnect
        // is replaced, because a closed java.net.Socket cannot connect again.
        if ((Estado != EstadoConexion.DESCONECTADO) || (misocket == null)) {
            if (misocket != null) {
                misocket.close();
            }
            misocket = new Socket();
        }

        try {
            if (misocket != null) {
                InetAddress serverAddr = InetAddress.getByName(IP);
                SocketAddress endpoint = new InetSocketAddress(serverAddr, port);
                // The timeout is 2000 ms, so an unreachable host ends in SocketTimeoutException
                // and the catch below instead of blocking indefinitely.
                misocket.connect(endpoint, 2000);
            }
        } catch (UnknownHostException e) {
            //Error al resolver el nombre de equipo
            LastErrorMsgUser = "Ha ocurrido un error al intentar conectar. No se puede resolver la dirección IP " + IP;
            LastErrorMsg = "UnknownHostException => " + e.getMessage();
            misocket = new Socket();
            Estado = EstadoConexion.ERROR_CONECTAR;
            return -1;
        } catch (SocketTimeoutException e) {
            LastErrorMsgUser = "Ha ocurrido un error al intentar conectar. Se ha agotado el tiempo de espera para la conexión a la IP " + IP + " y puerto " + GssUtil.CStr(port);
            LastErrorMsg = "SocketTimeoutException => " + e.getMessage();
            misocket = new Socket();
            Estado = EstadoConexion.ERROR_CONECTAR;
            return -1;
        } catch (IOException e) {
            LastErrorMsgUser = "Ha ocurrido un error al conectar con el servidor. Revise la red y los parámetros de conexión";
            LastErrorMsg = "IOException => " + e.getMessage();
            misocket = new Socket();
            Estado = EstadoConexion.ERROR_CONECTAR;
            return -1;
        }

        //Comprobaré inmediatamente, si todo va bien, tengo datos que leer.
        try {
            if (misocket != null) {
                // Consumes up to 1024 bytes the server sends right after accepting, so they are
                // not parsed as the length prefix of the first reply in Envia. The content is
                // discarded, and this read blocks until data arrives.
                DataInputStream din = new DataInputStream(misocket.getInputStream());
                byte[] incoming = new byte[1024];
                din.read(incoming);
            }
        } catch (IOException e) {
            LastErrorMsgUser = "Ha ocurrido un error interno al recibir datos del servidor tras la conexión.";
            LastErrorMsg = "IOException => " + e.getMessage();
            misocket = new Socket();
            Estado = EstadoConexion.ERROR_CONECTAR;
            return -1;
        }

        Estado = EstadoConexion.CONECTADO;
        LastErrorMsgUser = "";
        LastErrorMsg = "";

        return RetVal;
    }

    /**
     * Closes the socket and drops the reference, so the next Connect builds a fresh one. Returns 0
     * and sets DESCONECTADO.
     */
    public int Disconnect() throws IOException {
        int RetVal = 0;

        //Reseteo los errores.
        LastErrorMsg = "";
        LastErrorMsgUser = "";

        try {
            if (misocket != null) {
                misocket.close();
            }
        } catch (UnknownHostException e) {
            LastErrorMsgUser = "Ha ocurrido un error al cerrar la conexión.";
            LastErrorMsg = e.getMessage();
            return -1;
        }

        Estado = EstadoConexion.DESCONECTADO;
        misocket = null;
        System.runFinalization();
        System.gc();
        return RetVal;
    }

    /**
     * Sends the seven values joined by commas as the parameters of the p_logon command, so a comma
     * inside any value shifts the fields the server sees. Success needs a non-empty reply whose
     * text before the first separator is "Ok".
     */
    public int Logon(String empresa, String usuario, String password, String aplicacion, String ejercicio, String DatabaseAlias, String DeviceECR) throws IOException {
        int RetVal = 0;

        String datos_entrada = empresa + "," + usuario + "," + password + "," + aplicacion + "," + ejercicio + "," + DatabaseAlias + "," + DeviceECR;
        ;
        String[] datos_salida = new String[1];
        RetVal = Envia("p_logon", datos_entrada, datos_salida);
        if (RetVal != 0) {
            LastErrorMsgUser = "Ha ocurrido un error al realizar el login. " + LastErrorMsg;
            LastErrorMsg = "Ha ocurrido un error al realizar el login. " + LastErrorMsg;
            Estado = EstadoConexion.ERROR_LOGIN;
            return -1;
        }

        if (datos_salida[0].equals("")) {
            LastErrorMsgUser = "No se ha podido realizar el login. El servidor ha enviado una respuesta vacía.";
            LastErrorMsg = "No se ha podido realizar el login. El servidor ha enviado una respuesta vacía.";
            Estado = EstadoConexion.ERROR_LOGIN;
            return -1;
        }

        //Obtengo la respuesta del servidor (tiene formato Ok=0 | Mensaje de error de Ok < 0)
        String RetLogin = datos_salida[0];
        // The limit of 2 splits only at the first separator, so any later separators stay inside
        // the server's message.
        String[] error = RetLogin.split(SEP.toString(), 2);
        if (error[0].equals("Ok")) {
        } else {
            LastErrorMsgUser = "No se ha podido realizar el login. " + error[1];
            LastErrorMsg = "No se ha podido realizar el login. " + error[1];
            Estado = EstadoConexion.ERROR_LOGIN;
            return -1;
        }
        Estado = EstadoConexion.LOGIN_OK;
        return RetVal;
    }

    /**
     * Runs a server action using the command "accion|ventana", with the parameters sent unchanged.
     * It returns the reply text before the first separator. An empty status part means the server
     * reported an error, and the message after the separator is stored.
     */
    public String rgsb(String accion, String ventana, String parametros) throws IOException {
        int RetVal = 0;
        String[] datos_salida = new String[1];
        if (accion == "") {
            LastErrorMsgUser = "No ha indicado la acción a ejecutar.";
            LastErrorMsg = "No ha indicado la acción a ejecutar.";
            Estado = EstadoConexion.ERROR_EJECUTAR_ACCION;
            return "";
        }
        if (ventana == "") {
            LastErrorMsgUser = "No ha indicado la ventana donde se ejecuta la acción.";
            LastErrorMsg = "No ha indicado la ventana donde se ejecuta la acción.";
            Estado = EstadoConexion.ERROR_EJECUTAR_ACCION;
            return "";
        }

        RetVal = Envia(accion + "|" + ventana, parametros, datos_salida);
        if (RetVal != 0) {
            Estado = EstadoConexion.ERROR_EJECUTAR_ACCION;
            return "";
        }

        String RetString = datos_salida[0];

        //Compruebo que no fue un error generado por el servidor.
        String[] error = RetString.split(SEP.toString(), 2);
        // For example, the reply "datos" returns "datos", while a separator followed by "Sin
        // permiso" returns "" and stores "Sin permiso". In a successful reply, anything after the
        // first separator is dropped.
        if (!(error[0]).equals("")) {
            RetString = error[0];
        } else {
            String mensaje = (error.length > 1) ? error[1] : "El servidor ha enviado una respuesta vacía.";
            LastErrorMsgUser = "Ha ocurrido un error al realizar la acción servidor. " + mensaje;
            LastErrorMsg = mensaje;
            Estado = EstadoConexion.ERROR_EJECUTAR_ACCION;
            return "";
        }
        Estado = EstadoConexion.ACCION_EJECUTADA_OK;
        return RetString;
    }

    /**
     * Envia un comando al servidor con los parametros indicados y devuelve los datos obtenidos en la variable resultado
     */
    private int Envia(String comando, String parametros, String[] resultado) throws IOException {
        // Returns 0 with the body in resultado[0], or -1 on any failure. When sending, receiving
        // or the socket itself fails, resultado[0] is emptied.
        String datos = "";
        String solicitud;

        if (misocket != null) {

            // For example, command "p_logon" with parameters "a,b" becomes "p_logon", then the
            // separator, then "a,b".
            datos = comando + SEP.toString() + parametros;

            DataOutputStream dout = new DataOutputStream(misocket.getOutputStream());
            dout.flush();
            DataInputStream din = new DataInputStream(misocket.getInputStream());

            LastErrorMsgUser = "";
            LastErrorMsg = "";

            Estado = EstadoConexion.ENVIANDO_DATOS;
            // writeBytes sends exactly one byte per char (its low eight bits), so the character
            // count in the prefix equals the number of bytes written.
            solicitud = StringHexLen(datos);
            try {
                dout.writeBytes(solicitud);  // write the message with its length prefix
                dout.flush();
            } catch (Exception e) {
                Estado = EstadoConexion.ERROR_ENVIANDO_DATOS;
                LastErrorMsgUser = "No se ha podido enviar datos al servidor.";
                LastErrorMsg = "No se ha podido enviar datos al servidor." + e.getMessage();
                resultado[0] = "";
                return -1;
            }
            Estado = EstadoConexion.DATOS_ENVIADOS;
            String received_big = "";
            List<String> list = new ArrayList<String>();
            try {
                long total = 0;
                int bytesRead = 0;
                int max_tamano_mensaje = 0;
                int bytesAvailable = 0;
                int bufferSize = 0;
                byte[] buffer;

                // This is often 0 right after the write, since the reply has not arrived yet. In
                // that case the full maxBufferSize is used, and the first read blocks until data
                // comes.
                bytesAvailable = din.available();
                //Si aun no hay nada que leer porque el servidor todavia no ha respondido.

                bufferSize = (bytesAvailable != 0) ? Math.min(bytesAvailable, maxBufferSize) : maxBufferSize;

                Estado = EstadoConexion.RECIBIENDO_DATOS;
                buffer = new byte[bufferSize];
                do {


                    // At end of stream read returns -1. Building a String with length -1 then
                    // throws, and the catch reports it as a receive error.
                    bytesRead = din.read(buffer);
                    // Cada byte pasa a un carácter (ISO-8859-1): la longitud del mensaje se cuenta en bytes
                    // y un carácter de varios bytes partido entre dos lecturas no se pierde.
                    list.add(new String(buffer, 0, bytesRead, StandardCharsets.ISO_8859_1));
                    // The first read must hold at least six bytes. The hex value plus 6 for the
                    // prefix itself is the total to read; for example, "00000A" means 10 body
                    // bytes and 16 in all.
                    if (max_tamano_mensaje == 0) {
                        //Obtengo la longitud del mensaje => ATENCIÓN: se incluyen en el mismo los 6 primeros dígitos
                        max_tamano_mensaje = Integer.parseInt((new String(buffer)).substring(0, 6), 16) + 6;
                    }
                    total = total + bytesRead;
                    bytes_descargados = total;
                    // total_bytes includes the six prefix digits, so the progress reaches its
                    // maximum exactly when the loop ends.
                    escuchador.OnReceivedData(bytesRead, total, max_tamano_mensaje);
                } while (total < max_tamano_mensaje);
            } catch (Exception e) {
                Estado = EstadoConexion.ERROR_RECIBIENDO_DATOS;
                LastErrorMsgUser = "No se ha podido enviar la petición al servidor.";
                LastErrorMsg = "No se ha podido enviar la petición al servidor. " + e.getMessage();
                resultado[0] = "";
                return -1;
            }
            Estado = EstadoConexion.DATOS_RECIBIDOS;
            received_big = concatenateStrings(list);
            String longitud_str = received_big.substring(0, 6);
            String received_body = received_big.substring(6, received_big.length());
            // The body is measured in ISO-8859-1 characters, one per byte, so it is compared
            // against the byte count the prefix announced. Any extra bytes read past that count
            // remain in the body and fail this check.
            if (!(Integer.parseInt(longitud_str, 16) == received_body.length())) {
                LastErrorMsgUser = "La respuesta recibida es incorrecta: El mensaje tiene una longitud no esperada.";
                LastErrorMsg = "La respuesta recibida es incorrecta: El mensaje tiene una longitud no esperada.";
                Estado = EstadoConexion.ERROR_RECIBIENDO_DATOS;
                return -1;
            }

            // La respuesta completa se decodifica en UTF-8.
            resultado[0] = new String(received_body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } else {
            LastErrorMsgUser = "No hay conexión con el servidor.";
            LastErrorMsg = "No hay conexión con el servidor.";
            resultado[0] = "";
            return -1;
        }
        return 0;
    }

    /**
     * Antepone al texto su longitud en hexadecimal, rellenada con ceros hasta 6 dígitos
     */
    private String StringHexLen(String s) {
        // For example, a 300-character request gives hex "12c", which is padded to "00012c".
        // Lengths above 0xFFFFFF produce more than six digits.
        String hexa = Integer.toHexString(s.length());
        while (hexa.length() < 6) {
            hexa = "0" + hexa;
        }
        return hexa + s;
    }

    /**
     * Concatena una lista de String
     */
    public static String concatenateStrings(List<String> list) {
        // A null list gives null and an empty list gives "". Otherwise the total length is summed
        // first, so the buffer is sized once.
        if (list == null) return null;
        if (list.size() == 0) return "";

        int length = 0;
        for (String s : list) {
            length += s.length();
        }

        StringBuffer sb = new StringBuffer(length);
        for (String s : list) {
            sb.append(s);
        }

        String result = sb.toString();
        System.gc();
        return result;

    }

    /**
     * Call this before Logon or rgsb, because Envia reports every read to this listener.
     */
    public void setOnReceivedDataListener(OnReceivedDataListener escuchador) {
        this.escuchador = escuchador;
    }

    public EstadoConexion GetEstado() {
        return this.Estado;
    }

}
