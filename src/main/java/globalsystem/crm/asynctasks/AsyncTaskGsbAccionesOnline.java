/*
 * Runs one action against a gsbase server on a background thread, through a gsbSocket. Before
 * `execute`, the caller sets the connection data with EstablecerParametrosConexion and sets
 * `contexto`. EjecutaAccion then tries the last IP that worked, then the IP matching the WiFi
 * state, then the other IP, and on connection logs on, calls `rgsb` once and disconnects. Progress
 * is tracked in the shared fields `_estado`, `_error`, `_error_ext` and `_resultado`. Each status
 * text goes through setEstadoConexion, which publishes progress to `connectionActivity`.
 */
package globalsystem.crm.asynctasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import globalsystem.crm.common.GssUtil;
import globalsystem.crm.common.OnReceivedDataListener;
import globalsystem.crm.common.gsbSocket;
import globalsystem.crm.utils.ConnectionActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

// Proceso que ejecuta acciones online contra el servidor gsbase
public class AsyncTaskGsbAccionesOnline extends AsyncTask<String, Integer, Integer> {

    /**
     * Connection data stored by EstablecerParametrosConexion and read by BucleConectar (address,
     * port, log text) and by the Logon call.
     */
    private String _empresa_gestora;
    private String _aplicacion;
    private String _servidor_ip_publica;
    private String _servidor_ip_privada;
    private int _puerto;
    private String _usuario;
    private String _password;
    private String _ejercicio;
    private String _ventana;
    public String _accion;
    private String _argumentos;
    /**
     * Text returned by `rgsb`, kept only when it is not empty. The exception handlers reset it to
     * empty.
     */
    public String _resultado = "";
    public String _error = "";
    public String _error_ext = "";
    /**
     * Stage reached by the last run: 0 start, 1 connected, 2 logged on, 3 action returned nothing
     * without an error text, 4 disconnected with result 0, 5 exception. A non-empty result leaves
     * it at 2 until the disconnect.
     */
    public int _estado;
    /**
     * Replaced by a new instance in EjecutaAccion and again in each BucleConectar call, so the
     * instance used for logon is the one from the last connection attempt.
     */
    gsbSocket _gsb;
    OnReceivedDataListener _onReceivedDataListener;
    int _res;

    public String getServidorIpPublica() {
        return _servidor_ip_publica;
    }

    public void setServidorIpPublica(String value) {
        _servidor_ip_publica = value;
    }

    public String getServidorIpPrivada() {
        return _servidor_ip_privada;
    }

    public void setServidorIpPrivada(String value) {
        _servidor_ip_privada = value;
    }

    public int getPuerto() {
        return _puerto;
    }

    public void setPuerto(int value) {
        _puerto = value;
    }

    public String getEmpresaGestora() {
        return _empresa_gestora;
    }

    public void setEmpresaGestora(String value) {
        _empresa_gestora = value;
    }

    public String getAplicacion() {
        return _aplicacion;
    }

    public void setAplicacion(String value) {
        _aplicacion = value;
    }

    public String getEjercicio() {
        return _ejercicio;
    }

    public int getEstado() {
        return _estado;
    }

    public void setEjercicio(String value) {
        _ejercicio = value;
    }

    public String getVentana() {
        return _ventana;
    }

    public void setVentana(String value) {
        _ventana = value;
    }

    public String getAccion() {
        return _accion;
    }

    public void setAccion(String value) {
        _accion = value;
    }

    public String getArgumentos() {
        return _argumentos;
    }

    public void setArgumentos(String value) {
        _argumentos = value;
    }

    public String getResultado() {
        return _resultado;
    }

    public void setResultado(String value) {
        _resultado = value;
    }

    /**
     * Read-once getter: it returns the current error and clears it, so a second call right after
     * returns an empty string.
     */
    public String getError() {
        String _error_leido = _error;
        _error = "";
        return _error_leido;
    }

    /**
     * Same read-once behaviour as getError, for the technical error text.
     */
    public String getErrorExt() {
        String _error_ext_leido = _error_ext;
        _error_ext = "";
        return _error_ext_leido;
    }

    public void setError(String value) {
        _error = value;
    }

    public void setErrorExt(String value) {
        _error_ext = value;
    }


    /**
     * Only stores values. It must be called before the task runs, because EjecutaAccion reads
     * every one of these fields.
     */
    public void EstablecerParametrosConexion(String servidor_ip_publica, String servidor_ip_privada, int puerto,
                                             String empresa_gestora, String aplicacion, String ejercicio,
                                             String usuario, String password) {

        setServidorIpPublica(servidor_ip_publica);
        setServidorIpPrivada(servidor_ip_privada);
        setPuerto(puerto);
        setEmpresaGestora(empresa_gestora);
        setAplicacion(aplicacion);
        setEjercicio(ejercicio);

        _usuario = usuario;
        _password = password;

    }

    public void EjecutaAccion(String ventana, String accion, String argumentos) {
        _ventana = ventana;
        _accion = accion;
        _argumentos = argumentos;
        // The listener is attached to this socket as well, although BucleConectar creates and
        // wires a fresh one before any connect.
        _gsb = new gsbSocket();

        String servidor_ip_ahora;
        String servidor_ip_otra = "";

        CreateOnReceivedDataListener();
        _gsb.setOnReceivedDataListener(_onReceivedDataListener);

        // The outputs from a previous run are reset here. A later non-empty `_error` is then known
        // to come from this run, and the logon step depends on that.
        _estado = 0;
        _resultado = "";
        _error = "";
        _error_ext = "";

        try {

            // A null `contexto` throws here and ends up in the catch below, giving stage 5 with no
            // connection attempted.
            ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            _estado = 0;

            // Primero intentamos conectar con la última ip con éxito que estuviéramos conectados
            if (_ultima_ip_conexion.compareTo("") != 0) {
                setEstadoConexion("Estableciendo conexión con la última IP con éxito...");

                // The last IP that worked is tried first. If it connects, _estado is 1 and the
                // connection attempts below are skipped.
                BucleConectar(_ultima_ip_conexion);

                if (_estado != 1) {
                    // The socket that failed is closed before a new one is created for the next
                    // address.
                    _gsb.Disconnect();

                    setEstadoConexion("Fallo al conectar con la IP de la última conexión.");
                }
            }

            // La IP a la que planeamos conectar
            if (netInfo.isConnected()) {

                _wifi = true;

                setEstadoConexion("Conexión WiFi activa detectada. Estableciendo IP privada...");
                // With WiFi up, the private address is tried first, otherwise the public one. This
                // choice is still made when the last IP already connected, but it is only used
                // when `_estado` is not 1.
                servidor_ip_ahora = _servidor_ip_privada;
            }
            else {

                _wifi = false;

                setEstadoConexion("No se ha detectado conexión WiFi activa. Estableciendo IP pública...");
                servidor_ip_ahora = _servidor_ip_publica;
            }

            // Nos conectamos
            if (_estado != 1) {
                // Example: with WiFi, a failed private IP sets `servidor_ip_otra` to the public
                // IP, giving up to `reintentos` attempts per address.
                BucleConectar(servidor_ip_ahora);

                // Si no hemos conseguido conectarnos, probamos la otra ip
                if (_estado != 1) {
                    if (_wifi) {
                        servidor_ip_otra = _servidor_ip_publica;

                        setEstadoConexion("Fallo al conectar con la IP privada. Estableciendo IP pública...");
                    }
                    else {
                        servidor_ip_otra = _servidor_ip_privada;

                        setEstadoConexion("Fallo al conectar con la IP pública. Estableciendo IP privada...");
                    }

                    // Intentamos conectarnos con la otra ip
                    _gsb.Disconnect();
                    BucleConectar(servidor_ip_otra);
                }
            }

            // Logon, the action and logout run only while _error is still empty. When no address
            // connects, the last attempt's text in _error skips all three, leaving _estado below 2.
            if (_error.compareTo("") == 0) {

                // Logon
                _res = _gsb.Logon(_empresa_gestora, _usuario, _password, _aplicacion, _ejercicio, "", "");

                setEstadoConexion("Realizando login...");
                // -1 means the logon failed. The wait of `delay` ms follows, and the action is
                // skipped, but the disconnect below still runs.
                if (_res == -1) {
                    _mal = -1;

                    _error_ext = _gsb.GetLastErrorStr();
                    _error = _gsb.GetLastErrorUserStr();
                    try {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException ex) {
                        Log.e("Error al conectar", ex.toString());
                    }
                } else {
                    _mal = 0;
                    // Stage 2 is set for any result other than -1, while the action runs only when
                    // the result is exactly 0.
                    _estado = 2;

                    setEstadoConexion("Login realizado");
                }

                // Ejecución de la acción, sólo con el login realizado
                if (_res == 0) {
                    setEstadoConexion("Esperando respuesta del servidor...");
                    String resultado_parcial = _gsb.rgsb(accion, ventana, argumentos);

                    // An empty reply is a valid empty result when the socket has no error text.
                    // With an error text, the error is copied and `_estado` stays 2.
                    if (resultado_parcial.equals("")) {
                        if (_gsb.GetLastErrorStr().equals("")) {
                            _estado = 3;
                        } else {
                            _error = _gsb.GetLastErrorUserStr();
                            _error_ext = _gsb.GetLastErrorStr();
                        }
                    } else {
                        // Appends to `_resultado`, which was reset to empty at the start, so it
                        // holds just this reply.
                        _resultado = _resultado + resultado_parcial;
                    }
                }

                // Logout
                setEstadoConexion("Finalizando conexión...");
                // Any result other than -1 or 0 leaves `_estado` and the errors unchanged.
                _res = _gsb.Disconnect();

                if (_res == -1) {
                    _error = _gsb.GetLastErrorUserStr();
                    _error_ext = _gsb.GetLastErrorStr();
                } else if (_res == 0) {
                    _estado = 4;

                    setEstadoConexion("Conexión finalizada");
                }

                setEstadoConexion("");
            }
        } catch (Exception e) {
            // The message is put in front of whatever `_error` already held, so an earlier socket
            // error is kept in the text shown.
            _error = "Ha ocurrido un error al ejecutar la acción. " + _error;
            _error_ext = e.toString();
            _resultado = "";
            _estado = 5;
        }

        // Clears the retry text left by BucleConectar once the run ends, on success or after an
        // exception.
        msgInfo = "";

    }


    // Cuando se recibe algún dato
    private void CreateOnReceivedDataListener() {
        _onReceivedDataListener = new OnReceivedDataListener() {
            @Override
            public void OnReceivedData(int bytes_bloque, long total_bytes_flujo, long total_bytes_proceso) {
                // Called by the socket while data arrives. It converts byte counts to KB, stores
                // them for progress, and posts a status line.
                String msg_download = "";

                DecimalFormat df = new DecimalFormat("#,###,###");

                // Integer division truncates, e.g. 1,500 bytes become 1 KB.
                long kbytes_leidos = total_bytes_flujo / 1024;
                int kbytes_leidos_entero = (int) kbytes_leidos;
                String total_kbytes_leidos_str = df.format(kbytes_leidos);

                long kbytes_proceso = total_bytes_proceso / 1024;
                int kbytes_proceso_entero = (int) kbytes_proceso;
                String total_kbytes_proceso_str = df.format(kbytes_proceso);

                long porcentaje = 0;
                String porcentaje_str = "";

                // With an unknown total of 0, the percentage is left out, which also avoids
                // dividing by zero. Example: 512,000 of 1,024,000 bytes gives 500 of 1,000 KB and
                // round(50.0) = 50, shown as "(50%)".
                if (total_bytes_proceso != 0) {
                    porcentaje = Math.round(total_bytes_flujo * 100.0F / total_bytes_proceso);
                    porcentaje_str = "(" + GssUtil.CStr(porcentaje) + "%)";
                }

                msg_download = "Recibiendo datos..." + total_kbytes_leidos_str + " de " + total_kbytes_proceso_str +
                        " KB " + porcentaje_str;

                // Stored before setEstadoConexion, so the progress it publishes carries these new
                // KB values.
                setReceivedData(kbytes_leidos_entero, kbytes_proceso_entero);
                setEstadoConexion(msg_download);
            }
        };
    }

    // Nos conectamos a gsbase
    private void BucleConectar(String servidor_ip) {
        try {
            // `_mal` = -1 and `_retries` = 0 start the loop below. `_estado` 0 marks the address
            // as not connected until Connect returns 0.
            _res = -1;
            _mal = -1;
            _retries = 0;

            _estado = 0;

            _gsb = new gsbSocket();

            CreateOnReceivedDataListener();
            _gsb.setOnReceivedDataListener(_onReceivedDataListener);

            setEstadoConexion("");

            _retries = 0;
            // Stops on the first success (`_mal` 0) or after `reintentos` attempts. With
            // `reintentos` of 0 or less, no attempt is made and `_error` keeps its previous value.
            while ((_mal == -1) && (_retries < reintentos)) {
                // Only retries wait: the first attempt runs at once, and each later one waits
                // `delay` ms after publishing progress (0, 0, 0).
                if (_retries > 0) {
                    try {
                        // Notifica el reintento antes de esperar
                        this.publishProgress(0, 0, 0);

                        Thread.sleep(delay);

                        msgInfo = "Reintentos de conexión => " + GssUtil.CStr(_retries);

                    } catch (InterruptedException ex) {
                        Log.e("Reintento de conexión", ex.toString());
                    }
                }

                if (_retries == 0) {
                    setEstadoConexion("Conectando con gsbase...");
                    setEstadoConexion("Dirección de servidor: " + servidor_ip + ":" + String.valueOf(_puerto) +
                            "; Gestora: " + _empresa_gestora + "; Aplicación: " + _aplicacion + "; " +
                            "Ejercicio: " + _ejercicio);
                    setEstadoConexion("Ventana: " + _ventana + "; Acción: " + _accion + "; "+
                            "Argumentos: " + _argumentos);
                } else {
                    setEstadoConexion("Conectando con gsbase... (reintento: " + GssUtil.CStr(_retries) + ")");
                }

                // Returns -1 on failure, with the error text copied from the socket. A failed
                // attempt overwrites `_error`, so after the last one it holds that attempt's text.
                _res = _gsb.Connect(servidor_ip, _puerto);

                if (_res == -1) {
                    _error_ext = _gsb.GetLastErrorStr();
                    _error = _gsb.GetLastErrorUserStr();
                } else if (_res == 0) {
                    _estado = 1;
                    _mal = 0;
                    // The failures of earlier attempts no longer count.
                    _error = "";

                    // Remembered so that the next EjecutaAccion on this instance tries this
                    // address first.
                    _ultima_ip_conexion = servidor_ip;

                    setEstadoConexion("Conectado a " + servidor_ip);
                }

                _retries++;
            }
        } catch (Exception e) {
            // Marks stage 5. EjecutaAccion then skips logon only if this left `_error` non-empty,
            // as the prefix does.
            _error = "Ha ocurrido un error al conectar. " + _error;
            _error_ext = e.toString();
            _resultado = "";
            _estado = 5;
        }
    }


    /**
     * Must be set before the task runs: EjecutaAccion uses it to look up the connectivity service.
     */
    public Context contexto;

    // Ejecuta la acción en segundo plano
    @Override
    protected Integer doInBackground(String... params) {
        // Always returns 0. Callers read the outcome from `_estado`, `_error` and `_resultado`
        // instead.
        int res = 0;

        try {
            // params must hold at least ventana, accion and argumentos in that order. With fewer,
            // the exception is caught here and only _error and _error_ext are set.
            EjecutaAccion(params[0], params[1], params[2]);
        } catch (Exception e) {
            _error = "Ha ocurrido un error al ejecutar la acción.";
            _error_ext = e.toString();
        }

        return res;
    }

    /**
     * Final de la acción
     */
    @Override
    protected void onPostExecute(Integer res) {
        super.onPostExecute(res);

        // Notifica a la activity el final de la tarea
        if (connectionActivity != null) {
            // Runs on the UI thread after doInBackground. With no activity set, the end of the
            // task is not reported.
            connectionActivity.onPostExecute();
        }
    }

    /**
     * Progreso de la acción
     */
    @Override
    protected void onProgressUpdate(Integer... progreso) {
        super.onProgressUpdate(progreso);

        // Notifica el progreso a la activity
        if (connectionActivity != null) {
            // Forwards either the (KB read, KB total, 2) triple from setEstadoConexion or the (0,
            // 0, 0) sent before each retry.
            connectionActivity.onProgressUpdate(progreso);
        }
    }

    // Estado actual de la conexión
    public String _estado_conexion = "";

    /**
     * Called from the background thread. It keeps the latest text, appends it to the history list,
     * and publishes the current KB counters with a 2 as the third value. An empty text is also
     * recorded.
     */
    public void setEstadoConexion(String valor) {
        // Actualizo el valor
        _estado_conexion = valor;

        // Lo añado al listado
        _lst_estado_conexion.add(valor);

        // Notifica el cambio de estado
        this.publishProgress(totalKBytesRead, totalKBytes, 2);
    }

    // Listado de los estados por los que pasa la conexión
    public ArrayList<String> _lst_estado_conexion = new ArrayList<String>();
    /**
     * Number of connect attempts per address in BucleConectar.
     */
    public int reintentos = 5;
    /**
     * Wait in milliseconds before each retry and after a failed logon.
     */
    public int delay = 100;
    /**
     * Set to the retry count text during retries, and cleared at the end of EjecutaAccion.
     */
    public String msgInfo = "";

    /**
     * Optional receiver for progress and end-of-task calls. The two callbacks check it for null.
     */
    public ConnectionActivity connectionActivity;

    // Variables para mostrar información del progreso de descarga
    public int totalKBytesRead = 0, totalKBytes = 0;
    public int maxBufferSize = 8192;

    /**
     * Establecer el número de bytes recibidos en el flujo
     *
     * @param totalKBytesRead Total de KBytes leídos
     * @param totalKBytes     Total de KBytes a leer
     */
    public void setReceivedData(int totalKBytesRead, int totalKBytes) {
        // Fields are stored as given, already in KB and truncated to int by the listener.
        this.totalKBytesRead = totalKBytesRead;
        this.totalKBytes = totalKBytes;
    }

    /**
     * True when the WiFi network was connected at the start of the run. It decides which address
     * is tried second and which is the fallback.
     */
    private boolean _wifi = false;
    /**
     * Loop flag for BucleConectar: -1 until Connect returns 0, then 0. A failed logon sets it back
     * to -1.
     */
    int _mal = -1;
    /**
     * Counts connect attempts in the current BucleConectar call, and is also used in the retry
     * status text.
     */
    int _retries = 0;

    // Última ip con la que nos hemos conectado bien
    public String _ultima_ip_conexion = "";

}
