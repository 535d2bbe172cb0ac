package globalsystem.crm.asynctasks;

import android.os.AsyncTask;

import globalsystem.crm.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

// Operaciones FTP en segundo plano
public class AsyncTaskSubirFicheroFtp extends AsyncTask<String, Integer, Boolean> {

    // Datos de conexión al ftp
    public String serverAddress;
    public String userId;
    public String password;
    public int port;
    public String remoteDirectory;
    public String localPathFile;
    public String fileName;

    // Si no hay error, queda vacío
    public String error = "";

    // Resultado de las operaciones
    public boolean uploaded;

    // Sube el fichero al ftp
    public boolean SubirFicheroFTP(String direccion, String usuario, String clave, int puerto,
                                   String carpeta_ftp, String path_local_fichero, String nombre_fichero) {
        boolean ok = false;
        FTPClient ftp = new FTPClient();

        try {
            boolean connect_ok;
            int reply;

            // Conecta con el ftp
            ftp.connect(direccion, puerto);
            // Login
            connect_ok = ftp.login(usuario, clave);

            if (connect_ok) {
                reply = ftp.getReplyCode();

                // Comprueba que la respuesta del servidor es correcta
                if (FTPReply.isPositiveCompletion(reply)) {
                    // Passive mode makes the client open the data connection to the server.
                    ftp.enterLocalPassiveMode();
                    ftp.setBufferSize(1024 * 1024);
                    // Binary type sends the file bytes without line-ending conversion.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);

                    System.out.println("Remote system is " + ftp.getSystemType());

                    ok = ftp.changeWorkingDirectory(carpeta_ftp);
                    // Get the present working directory
                    System.out.println("Current directory is " + ftp.printWorkingDirectory());

                    // subir el fichero
                    File fichero_local = new File(path_local_fichero);
                    InputStream input = new FileInputStream(fichero_local);

                    ok = ok && ftp.storeFile(nombre_fichero, input);
                    input.close();

                    // Logout from the FTP Server and disconnect
                    ftp.logout();
                    ftp.disconnect();

                    // Clearing the error on success stops a reused instance from keeping an
                    // earlier message.
                    error = ok ? "" : "No se ha podido subir el fichero a la carpeta del servidor ftp.";

                } else {
                    ftp.disconnect();

                    ok = false;
                    error = "Error al comprobar la conexi\u00f3n ftp.";
                }
            } else {
                // When login is rejected the control connection is still open. logout is sent on
                // it, and then it is closed.
                ok = false;

                ftp.logout();
                ftp.disconnect();

                error = "Usuario o contrase\u00f1a no v\u00e1lidos.";
            }

        } catch (Exception e) {
            // Any exception during connect, login or upload returns false, with its text in error.
            e.printStackTrace();

            ok = false;
            error = e.toString();
            try {
                ftp.disconnect();
            } catch (IOException ignored) {
            }
        }

        return ok;
    }

    // Activity a la que se notifica el progreso y el final de la subida
    public BaseActivity activity;

    // Comienza el proceso de subida asíncrona al ftp
    @Override
    protected Boolean doInBackground(String... params) {
        // Sube el fichero al ftp
        this.uploaded = SubirFicheroFTP(
                this.serverAddress, this.userId, this.password, this.port,
                this.remoteDirectory, this.localPathFile, this.fileName);
        // params are ignored. The connection data comes from the public fields, which must be set
        // before execute.
        return this.uploaded;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Final de la acción
     */
    @Override
    protected void onPostExecute(Boolean res) {
        // activity must be set before execute, because both callbacks call it without a null
        // check.
        super.onPostExecute(res);

        // Notifica a la activity el final de la tarea
        activity.onPostExecute();
    }

    /**
     * Progreso de la acción
     */
    @Override
    protected void onProgressUpdate(Integer... progreso) {
        super.onProgressUpdate(progreso);

        // Notifica el progreso a la activity
        activity.onProgressUpdate(progreso);
    }
}
