/*
 * Runs one action on a gsbase server through gsbSocket on a background thread. execute takes three
 * strings, window, action and arguments, and EjecutaAccion connects, logs on with the settings
 * from EstablecerParametrosConexion, sends the action with rgsb, gathers the reply in _resultado
 * and disconnects. Connect and logon are retried up to reintentos times, delay milliseconds apart,
 * until a logon succeeds. Each status line goes through setEstadoConexion, which records it and
 * publishes (kbytes read, kbytes total, 2), while a retry pause publishes (0, 0, 0); the activity
 * gets these and the final callback on the UI thread. _estado shows how far the sequence got: 1
 * connected, 2 logged on, 3 empty reply without error, 4 disconnected, 5 exception.
 */
package globalsystem.crm.updates;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import globalsystem.crm.common.GssUtil;
import globalsystem.crm.common.OnReceivedDataListener;
import globalsystem.crm.common.gsbSocket;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class AsyncTaskGsbAccionesOnlineUpdates  extends AsyncTask<String, Integer, Integer> {
    public Context contexto;
    /**
     * A non-empty value after a call means the last recorded step failed; getError clears it.
     */
    public String _error;
    public String _resultado;
    public String ventana_actual;
    public int reintentos;
    public int delay;
    public ComprobarActualizacionesActivity activity;
    private String _servidor;
    private int _puerto;
    private String _empresa_gestora;
    private String _aplicacion;
    private String _ejercicio;
    private String _usuario;
    private String _password;
    private String _ventana;
    public String _accion;
    private String _argumentos;
    public int _estado;
    public String _estado_conexion;
    public String msgInfo;
    /**
     * Every status line is appended and the list is never cleared here, so it keeps lines from
     * every call on this object.
     */
    public ArrayList<String> _lst_estado_conexion;
    /**
     * Both are in KiB, filled by the receive listener, and published as the first two progress
     * values.
     */
    public int totalKBytesRead;
    public int totalKBytes;

    public String getServidor() {
        return _servidor;
    }

    public void setServidor(String servidor) {
        this._servidor = servidor;
    }

    public int getPuerto() {
        return _puerto;
    }

    public void setPuerto(int puerto) {
        this._puerto = puerto;
    }

    public String getEmpresaGestora() {
        return _empresa_gestora;
    }

    public void setEmpresaGestora(String empresa_gestora) {
        this._empresa_gestora = empresa_gestora;
    }

    public String getAplicacion() {
        return _aplicacion;
    }

    public void setAplicacion(String aplicacion) {
        this._aplicacion = aplicacion;
    }

    public String getEjercicio() {
        return _ejercicio;
    }

    public int getEstado() { return _estado; }

    public void setEjercicio(String ejercicio) {
        this._ejercicio = ejercicio;
    }

    public String getVentana() {
        return _ventana;
    }

    public void setVentana(String ventana) {
        this._ventana = ventana;
    }

    public String getAccion() {
        return _accion;
    }

    public void setAccion(String accion) {
        this._accion = accion;
    }

    public String getArgumentos() {
        return _argumentos;
    }

    public void setArgumentos(String argumentos) {
        this._argumentos = argumentos;
    }

    public String getResultado() {
        return _resultado;
    }

    public void setResultado(String resultado) {
        this._resultado = resultado;
    }

    /**
     * Reading clears the error, so a second call returns "" until a new failure is recorded.
     */
    public String getError() {
        String error=_error;
        this._error="";
        return error;
    }

    public void setError(String error) {
        this._error = error;
    }

    /**
     * Defaults allow 10 connection attempts with 200 ms pauses.
     */
    public AsyncTaskGsbAccionesOnlineUpdates(){
        _error="";
        _resultado="";
        ventana_actual="";
        reintentos=10;
        delay=200;
        _estado=0;
        _estado_conexion="";
        _lst_estado_conexion=new ArrayList<String>();
        msgInfo="";
        totalKBytesRead=0;
        totalKBytes=0;
    }

    /**
     * Must be called before execute; the user and password can only be set here.
     */
    public void EstablecerParametrosConexion(String servidor,int puerto, String empresa_gestora, String aplicacion,
                                             String ejercicio, String usuario, String password) {
        this.setServidor(servidor);
        this.setPuerto(puerto);
        this.setEmpresaGestora(empresa_gestora);
        this.setAplicacion(aplicacion);
        this.setEjercicio(ejercicio);
        this._usuario=usuario;
        this._password=password;
    }

    public void EjecutaAccion(String ventana, String accion, String argumentos) {
        this._ventana=ventana;
        this._accion=accion;
        this._argumentos=argumentos;
        int i;
        String res="";
        gsbSocket ClsSck=new gsbSocket();
        // The socket reports each received block with the bytes read so far and the expected
        // total.
        ClsSck.setOnReceivedDataListener(new OnReceivedDataListener() {
            @Override
            public void OnReceivedData(int _bytes_bloque, long _bytes_leidos, long _size) {
                NumberFormat formatter = new DecimalFormat("#,###,###");
                String strBytesLeidos = "";
                String strSize = "";
                int kbytes_leidos = 0;
                int kbytes_totales = 0;
                // Example: 524288 bytes read of 2097152 give "512 de 2,048 KB (25%)", using the
                // default locale's grouping separator.
                strBytesLeidos = formatter.format(_bytes_leidos / 1024);
                kbytes_leidos = (int) (_bytes_leidos / 1024);
                strSize = formatter.format(_size / 1024);
                kbytes_totales = (int) (_size / 1024);
                // A total of 0 leaves the percentage out, since there is nothing to divide by.
                if (_size != 0) {
                    strBytesLeidos = strBytesLeidos + " de " + strSize + " KB " + "(" + GssUtil.CStr(Math.round(_bytes_leidos * 100.0F / _size)) + "%)";
                } else {
                    strBytesLeidos = strBytesLeidos + " de " + strSize + " KB ";
                }
                // Stored before setEstadoConexion so the values it publishes are the fresh ones.
                AsyncTaskGsbAccionesOnlineUpdates.this.setReceivedData(kbytes_leidos, kbytes_totales);
                setEstadoConexion("Recibiendo datos..." + strBytesLeidos);
            }
        });
        // Reset so the state, reply and error reflect only this call.
        this._estado=0;
        this._resultado="";
        this._error="";
        try {
            setEstadoConexion("");
            // Result of the login; retries until it succeeds or the retries run out
            int result = -1;
            int resConexion;
            // Work happens only while result is -1; once a logon succeeds result becomes 0 and the
            // remaining iterations do nothing.
            for (i = 0; i < reintentos; i++) {
                if (result==-1) {
                    if (i > 0) {
                        try {
                            // A third value of 0 marks a retry pause, unlike the 2 sent by
                            // setEstadoConexion.
                            publishProgress(0, 0, 0);
                            Thread.sleep(delay);
                            msgInfo = "Reintentos de conexión => " + GssUtil.CStr(i);
                        } catch (InterruptedException iex) {
                            Log.e("Reintento de conexión", iex.toString());
                        }
                    }
                    if (i == 0) {
                        setEstadoConexion("Conectando con gsbase...");
                        // Only the first attempt writes the full connection details to the status
                        // list; the password is not included.
                        setEstadoConexion("Dirección de servidor: " + this._servidor + ":" + String.valueOf(this._puerto) + "; Gestora: " + _empresa_gestora + "; Aplicación: " + _aplicacion + "; Ejercicio: " + _ejercicio);
                        setEstadoConexion("Ventana: " + this._ventana + "; Acción: " + this._accion + "; Argumentos: " + this._argumentos);
                    } else {
                        setEstadoConexion("Conectando con gsbase... (reintento: " + GssUtil.CStr(i) + ")");
                    }

                    resConexion = ClsSck.Connect(_servidor, _puerto);

                    if (resConexion == -1) {
                        _error = ClsSck.GetLastErrorStr();
                    } else if (resConexion == 0) {
                        // Replaces any error from an earlier attempt with the socket's current
                        // error text, so the logon below runs only if that text is empty.
                        _error = ClsSck.GetLastErrorStr();
                        _estado = 1;
                        setEstadoConexion("Conectado");
                    }

                    if (_error.compareTo("")==0) {
                        // The code treats -1 as failure and any other return as a successful
                        // logon.
                        result = ClsSck.Logon(_empresa_gestora, _usuario, _password, _aplicacion, _ejercicio, "", "");
                        setEstadoConexion("Realizando login...");
                        if (result == -1) {
                            _error = ClsSck.GetLastErrorStr();
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException iex) {
                                Log.e("Error al conectar", iex.toString());
                            }
                            // Keeping -1 makes the next iteration try again.
                            result = -1;
                        } else {
                            _estado = 2;
                            setEstadoConexion("Login realizado");
                            result = 0;
                        }

                        // The action is sent only once the login is done
                        if (result == 0) {
                            setEstadoConexion("Esperando respuesta del servidor...");
                            // An empty reply counts as success (state 3) only if the socket
                            // reports no error; a non-empty reply is kept.
                            res = ClsSck.rgsb(_accion, _ventana, _argumentos);
                            if (res.equals("")){
                                if (ClsSck.GetLastErrorStr().equals("")){
                                    _estado = 3;
                                }else{
                                    _error=ClsSck.GetLastErrorStr();
                                }
                            }else{
                                _resultado=_resultado+res;
                            }
                        }
                        setEstadoConexion("Finalizando conexión...");
                        // Disconnects after every logon attempt, whether it failed or succeeded.
                        resConexion=ClsSck.Disconnect();
                        if (resConexion == -1) {
                            _error= ClsSck.GetLastErrorStr();
                        }else if(resConexion == 0) {
                            _estado = 4;
                            setEstadoConexion("Conexión finalizada");
                        }
                        setEstadoConexion("");
                    }
                }
            }
            // Runs once after the loop on everything gathered, even if nothing was received.
            _resultado=GssUtil.ConvertirHtml2Text(_resultado);
        }catch (Exception e)
        {
            _error=e.toString();
            _resultado="";
            // State 5 marks that an exception stopped the sequence, and any partial reply is
            // dropped.
            _estado=5;
        }
        // Clears the retry message that was set during the pauses.
        msgInfo="";
    }

    /**
     * Called on the worker thread; each call adds a line to the list and publishes the current
     * kbyte counters with 2 as the third value.
     */
    public void setEstadoConexion(String estado_conexion) {
        _estado_conexion=estado_conexion;
        _lst_estado_conexion.add(estado_conexion);
        publishProgress(totalKBytesRead,totalKBytes,2);
    }

    public void setReceivedData(int _totalKBytesRead, int _totalKBytes) {
        this.totalKBytesRead=_totalKBytesRead;
        this.totalKBytes=_totalKBytes;
    }

    @Override
    protected Integer doInBackground(String... parametros) {
        try {
            // Expects at least three parameters in the order window, action, arguments; fewer
            // throw, and the catch stores that as the error.
            EjecutaAccion(parametros[0],parametros[1],parametros[2]);
        }catch(Exception e) {
            this._error=e.toString();
        }
        // Always 0; callers read _estado, _resultado and the error instead.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs on the UI thread once EjecutaAccion has returned.
        if (activity != null) activity.onPostExecute();
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        super.onProgressUpdate(progress);
        if (activity != null) activity.onProgressUpdate(progress);
    }

}
