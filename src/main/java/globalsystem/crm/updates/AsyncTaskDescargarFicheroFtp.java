/*
 * Downloads a single file from an FTP server into a local directory on a background thread, using
 * Apache Commons Net. The connection settings are public fields that must be set before execute;
 * doInBackground passes them to DescargarFicheroFTP, which connects, logs in, checks the reply,
 * switches to passive binary mode, reads the remote size through MLST and streams the file through
 * a counting stream that publishes a percentage. The result is kept in descargado and any failure
 * text in error, which is "" on success. The activity receives progress and completion callbacks
 * on the UI thread.
 */
package globalsystem.crm.updates;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class AsyncTaskDescargarFicheroFtp extends AsyncTask<String, Integer, Boolean> {
    public String error="";
    public ComprobarActualizacionesActivity activity;
    public String serverAddress;
    public String userId;
    public String password;
    public int port;
    public String remoteDirectory;
    public String localDirectory;
    public String fileToFTP;
    /**
     * Written from the MLST entry before the transfer starts and used as the divisor of the
     * progress percentage.
     */
    private long fileSize;
    public boolean descargado;

    /**
     * Returns true only when retrieveFile reports success; every other path sets error and
     * disconnects before returning false.
     */
    public boolean DescargarFicheroFTP(String serverAddress, String userId,String password,
                                        int port, String remoteDirectory,String localDirectory,
                                        String fileToFTP){
        FTPClient ftpClient = new FTPClient();
        OutputStream saveFileOutputStream = null;
        try{
            ftpClient.connect(serverAddress, port);

            boolean login = ftpClient.login(userId, password);
            if (login)
            {
                // Reply code of the login command; a login that returns true can still leave a
                // non-positive code here.
                int replyCode = ftpClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    ftpClient.disconnect();
                    error="Error al comprobar la conexión ftp.";
                    return false;
                } else {
                    // Passive mode makes the client open the data connection to the server.
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setBufferSize(1024*1024);
                    // Binary type keeps the bytes unchanged instead of translating line endings as
                    // ASCII mode would.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    System.out.println("Remote system is " + ftpClient.getSystemType());
                    ftpClient.changeWorkingDirectory(remoteDirectory);
                    System.out.println("Current directory is " + ftpClient.printWorkingDirectory());
                    String saveFilePath=localDirectory+File.separator+fileToFTP;
                    saveFileOutputStream = new FileOutputStream(saveFilePath);

                    // mlistFile returns null when the server gives no entry, so getSize then
                    // throws and the catch reports that the file may not exist.
                    FTPFile ff= ftpClient.mlistFile(fileToFTP);
                    try {
                        fileSize = ff.getSize();
                    }catch (Exception e) {
                        e.printStackTrace();
                        error="Excepción al intentar leer_el fichero "+fileToFTP+" del servidor FTP. Puede que no exista en esa ruta.\n"+e.toString();
                        saveFileOutputStream.close();
                        ftpClient.disconnect();
                        return false;
                    }
                    // beforeWrite runs before each chunk is written, and getCount is the bytes
                    // already written, so the percentage trails by one chunk. Example: 500000 of
                    // 2000000 bytes gives 500000*100/2000000 = 25; the long multiply avoids int
                    // overflow and the integer division has already floored the value Math.round
                    // receives.
                    CountingOutputStream cos = new CountingOutputStream(saveFileOutputStream) {
                        @Override
                        protected void beforeWrite(int n) {
                            super.beforeWrite(n);
                            // Percentage of the file downloaded so far
                            int percentComplete = Math.round(getCount() * 100L / fileSize);

                            // publishProgress is called on the worker thread; AsyncTask delivers
                            // the value to onProgressUpdate on the UI thread.
                            AsyncTaskDescargarFicheroFtp.this.publishProgress(percentComplete);

                        }
                    };

                    boolean recibido = ftpClient.retrieveFile(fileToFTP, cos);
                    // Closing the underlying file stream also finishes the data written through
                    // the counting wrapper, which adds no buffering of its own.
                    saveFileOutputStream.close();
                    ftpClient.logout();
                    ftpClient.disconnect();
                    error = recibido ? "" : "No se ha podido descargar el fichero "+fileToFTP+" del servidor FTP.";
                    return recibido;
                }
            }else {
                ftpClient.logout();
                ftpClient.disconnect();
                error="Usuario o contraseña no válidos.";
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error=e.toString();
            try {
                if (saveFileOutputStream != null) saveFileOutputStream.close();
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... parametros) {
        // The outcome is stored in descargado so the activity can read it after onPostExecute.
        descargado=DescargarFicheroFTP(serverAddress,  userId,password,
                                        port,  remoteDirectory, localDirectory,
                                        fileToFTP);
        return descargado;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (activity != null) activity.onPostExecuteDescargarFicheroFTP();
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        super.onProgressUpdate(progress);
        if (activity != null) activity.onProgressUpdateDescargarFicheroFTP(progress);
    }

}
