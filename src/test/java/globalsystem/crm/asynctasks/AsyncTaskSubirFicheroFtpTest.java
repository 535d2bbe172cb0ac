/*
 * Uploads a local file through the FTP upload task to an ActualizacionesServer started in each
 * test, then checks the task's uploaded flag and error, and on success the stored bytes. subir
 * sets the task's fields as a screen would, blocks on the background work and idles the main
 * looper so the completion step runs. pararFtp stops the server after every test, whether it
 * passed or failed.
 */
package globalsystem.crm.asynctasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import globalsystem.crm.ConServidor;
import globalsystem.crm.MainActivity;
import host.AppHost;
import updates.ActualizacionesServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class AsyncTaskSubirFicheroFtpTest extends ConServidor {

    /**
     * JUnit creates one instance per test method, so each test gets its own server object.
     */
    private final ActualizacionesServer ftp = new ActualizacionesServer();

    @After
    public void pararFtp() {
        ftp.stop();
    }

    /** Uploads the file as a screen would, waits for the task and runs its call back to the screen. */
    private AsyncTaskSubirFicheroFtp subir(MainActivity main, File fichero, String password) throws Exception {
        AsyncTaskSubirFicheroFtp at = new AsyncTaskSubirFicheroFtp();
        at.activity = main;
        at.serverAddress = ajustes.getProperty("ftp_servidor");
        at.port = Integer.parseInt(ajustes.getProperty("ftp_puerto"));
        at.userId = ajustes.getProperty("ftp_usuario");
        at.password = password;
        at.remoteDirectory = "/";
        at.localPathFile = fichero.getPath();
        at.fileName = "firma.png";
        // get() blocks until the background work ends, and idle then runs what the task posts to
        // the main thread, so uploaded and error are final when returned.
        at.execute().get();
        AppHost.idle();
        return at;
    }

    @Test
    public void subeElFicheroAlFtpYConOtraClaveNo() throws Exception {
        // Both ports are set to 0 before ftp.start reads ajustes, and subir later takes the FTP
        // port from the same ajustes.
        ajustes.setProperty("updates_puerto", "0");
        ajustes.setProperty("ftp_puerto", "0");
        ftp.start(ajustes);
        MainActivity main = entrar("ana", "ana123");
        File fichero = new File(main.getCacheDir(), "firma.png");
        byte[] datos = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff};
        Files.write(fichero.toPath(), datos);

        AsyncTaskSubirFicheroFtp at = subir(main, fichero, ajustes.getProperty("ftp_password"));
        assertTrue(at.error, at.uploaded);
        // assertArrayEquals compares the stored copy with the written array byte for byte.
        assertArrayEquals(datos, Files.readAllBytes(new File(ftp.home, "firma.png").toPath()));

        // The same file with a wrong password is not uploaded, and the task reports a login error.
        at = subir(main, fichero, "otra");
        assertFalse(at.uploaded);
        assertEquals("Usuario o contraseña no válidos.", at.error);
    }

    @Test
    public void siElServidorNoGuardaElFicheroNoLoDaPorSubido() throws Exception {
        ajustes.setProperty("updates_puerto", "0");
        ajustes.setProperty("ftp_puerto", "0");
        ftp.start(ajustes);
        MainActivity main = entrar("ana", "ana123");
        File fichero = new File(main.getCacheDir(), "firma.png");
        Files.write(fichero.toPath(), new byte[]{1, 2, 3});
        new File(ftp.home, "firma.png").mkdir(); // el servidor no puede escribir el fichero sobre una carpeta

        AsyncTaskSubirFicheroFtp at = subir(main, fichero, ajustes.getProperty("ftp_password"));
        // The connection succeeds but the store fails, so the task reports the folder error
        // instead of a login error.
        assertFalse(at.uploaded);
        assertEquals("No se ha podido subir el fichero a la carpeta del servidor ftp.", at.error);
    }
}
