/*
 * Checks for an app update on a background thread: it reads the installed package's version code
 * and name, builds a GET query from the four values given to setParameters, downloads a JSON reply
 * over HTTP and stores its versionCode, versionName and downloadURL in public fields. Failures are
 * never thrown to the caller; they become a message in error, which is empty after a successful
 * check. The caller must set context, and normally call setParameters, before execute. When the
 * check ends, onPostExecute tells the activity on the UI thread, which can then read the fields or
 * call isNewVersionAvailable.
 */
package globalsystem.crm.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskComprobarActualizaciones extends AsyncTask<String, Integer, Boolean> {
    public Context context;
    public ComprobarActualizacionesActivity activity;
    /**
     * Empty both before any check and after a successful one, so it alone cannot tell "not run
     * yet" from "succeeded".
     */
    public String error="";
    public String downloadURL;
    public String currentVersion;
    public String latestVersion;
    public int currentVersionCode;
    /**
     * Stays 0 until a JSON reply is parsed, so isNewVersionAvailable returns false for an
     * installed code of 0 or more when the server gave nothing.
     */
    public int latestVersionCode;
    public String currentVersionName;
    public String latestVersionName;
    public String _url_updates;
    public String _empresa_gestora;
    public String _aplicacion;
    public String _producto;

    /**
     * Empty defaults keep the query string from containing the text "null" if setParameters is
     * never called.
     */
    public AsyncTaskComprobarActualizaciones() {
        _url_updates="";
        _empresa_gestora="";
        _aplicacion="";
        _producto="";
    }

    public void setParameters(String url_updates, String empresa_gestora, String aplicacion, String producto) {
        _url_updates=url_updates;
        _empresa_gestora=empresa_gestora;
        _aplicacion=aplicacion;
        _producto=producto;
    }

    /**
     * Runs on the worker thread from doInBackground; every outcome is written to the public fields
     * rather than returned.
     */
    public void ComprobarActualizaciones(Context context) {
        PackageInfo pInfo=null;

        String url_updates;
        String empresa_gestora;
        String aplicacion;
        String producto;
        String data="";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode=pInfo.versionCode;
            currentVersionName=pInfo.versionName;
            // Example: versionName "1.2" and versionCode 15 give "1.2.15".
            currentVersion=currentVersionName+"."+String.valueOf(currentVersionCode);

            url_updates=_url_updates;
            empresa_gestora=_empresa_gestora;
            aplicacion=_aplicacion;
            producto=_producto;
            // Values are appended as given, e.g. base "<url>", gestora "E", aplicacion "A",
            // producto "P" give "<url>?emges=E&apl=A&product=P".
            String url2=url_updates+"?emges="+empresa_gestora+"&apl="+aplicacion+"&product="+producto;

            data=downloadHttp(new URL(url2));
            // downloadHttp adds "\n" after every line, so only a body with no lines at all
            // compares equal to "".
            if (data.compareTo("")!=0) {
                JSONObject json =new JSONObject(data);
                // getInt and getString throw JSONException for a missing key; fields assigned
                // before that key keep their new values.
                latestVersionCode = json.getInt("versionCode");
                latestVersionName=json.getString("versionName");
                latestVersion=latestVersionName+"."+String.valueOf(latestVersionCode);
                downloadURL = json.getString("downloadURL");
                Log.d("AutoUpdate", "Datos obtenidos con éxito");
                error="";
            }else
            {
                Log.d("AutoUpdate", "Respuesta del servidor vacía");
                error="El servidor no tiene datos definidos para esta empresa gestora, aplicación y producto ("+empresa_gestora+", "+aplicacion+", "+producto+").\n"+"Consulte con soporte.";
            }
        }catch (JSONException jsonExp){
            Log.e("AutoUpdate", "Ha habido un error con el JSON", jsonExp);
            error="Ha ocurrido un error al leer el objeto JSON\n"+jsonExp.toString()+"\ndata => "+data;
        }catch(PackageManager.NameNotFoundException packExp){
            Log.e("AutoUpdate", "Ha habido un error con el packete", packExp);
            error="Ha ocurrido un error con el paquete\n"+packExp.toString();
        }catch(IOException ioExp){
            Log.e("AutoUpdate", "Ha habido un error con la descarga", ioExp);
            error="Ha ocurrido un error con la descarga\n"+ioExp.toString();
        }

    }

    /**
     * Returns the whole body with each line ending in "\n"; HttpURLConnection.getInputStream
     * throws an IOException for an HTTP error status, so such replies reach the caller's download
     * catch.
     */
    private static String downloadHttp(URL url) throws IOException {
        // Open the HTTP connection
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // The 15000 ms limit applies to waiting for data once connected.
        connection.setReadTimeout(15*1000);
        connection.setUseCaches(false);
        connection.connect();

        // Read the response body line by line
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line +"\n");
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        return sb.toString();
    }

    /**
     * Compares only the integer codes; the version names play no part.
     */
    public boolean isNewVersionAvailable(){
        return latestVersionCode>currentVersionCode;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... parametros) {
        ComprobarActualizaciones(context);
        // Always true; the real outcome is in error and the version fields.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread after the check, so the activity can read the fields directly.
        if (activity != null) activity.onPostExecuteComprobarActualizaciones();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (activity != null) activity.onProgressUpdateComprobarActualizaciones(progress);
    }

}
