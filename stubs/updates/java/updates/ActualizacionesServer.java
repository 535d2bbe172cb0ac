/*
 * Stand-ins of the update servers that ComprobarActualizacionesActivity reaches, for running the app
 * (globalsystem.crm) and its tests on this machine:
 * - HTTP (the JDK's HttpServer) at url_updates: GET ?emges=&apl=&product= answers versionCode,
 *   versionName and downloadURL from stubs/updates/versiones.json; an empty body when no entry matches.
 * - FTP (Apache FtpServer): one user, ftp_usuario / ftp_password, whose home (a new temporary folder)
 *   holds <product>.apk for each product of the data, a few bytes made at start; uploads stay there.
 * Settings, from stubs/gsbase/gsbase.properties: host, updates_puerto, updates_datos, ftp_servidor,
 * ftp_puerto, ftp_usuario, ftp_password (port 0 = any free port).
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActualizacionesServer {

    private HttpServer http;
    private FtpServer ftp;
    /** The FTP user's home. */
    public File home;

    /** Starts both, and writes their actual ports and url_updates back into ajustes (for GsbaseServer and AppHost.configurar). */
    public void start(Properties ajustes) throws Exception {
        String host = ajustes.getProperty("host", "127.0.0.1").trim();
        JSONArray versiones = new JSONObject(new String(Files.readAllBytes(Paths.get(ajustes.getProperty("updates_datos",
                "stubs/updates/versiones.json").trim())), StandardCharsets.UTF_8)).getJSONArray("versiones");
        home = Files.createTempDirectory("ftp-home").toFile();
        byte[] apk = new byte[256];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i; // binary, as a real package: every byte value,
        apk[0] = '\r'; apk[1] = '\n';                          // and a CR LF, that only a binary transfer keeps
        for (int i = 0; i < versiones.length(); i++)
            Files.write(new File(home, versiones.getJSONObject(i).getString("product") + ".apk").toPath(), apk);

        http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(ajustes.getProperty("updates_puerto", "8122").trim())), 0);
        http.createContext("/", intercambio -> {
            byte[] r = version(versiones, intercambio.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(200, r.length == 0 ? -1 : r.length);
            intercambio.getResponseBody().write(r);
            intercambio.close();
        });
        http.start();
        ajustes.setProperty("updates_puerto", String.valueOf(http.getAddress().getPort()));
        ajustes.setProperty("url_updates", "http://" + host + ":" + http.getAddress().getPort() + "/actualizaciones");

        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress(ajustes.getProperty("ftp_servidor", "127.0.0.1").trim());
        escucha.setPort(Integer.parseInt(ajustes.getProperty("ftp_puerto", "2121").trim()));
        fabrica.addListener("default", escucha.createListener());
        BaseUser usuario = new BaseUser();
        usuario.setName(ajustes.getProperty("ftp_usuario", "android").trim());
        usuario.setPassword(ajustes.getProperty("ftp_password", "android").trim());
        usuario.setHomeDirectory(home.getPath());
        usuario.setAuthorities(Collections.singletonList(new WritePermission()));
        fabrica.getUserManager().save(usuario);
        ftp = fabrica.createServer();
        ftp.start();
        ajustes.setProperty("ftp_puerto", String.valueOf(((DefaultFtpServer) ftp).getListener("default").getPort()));
    }

    /** The entry for the query's emges, apl and product, or "" for none. */
    private static String version(JSONArray versiones, String consulta) {
        Map<String, String> p = new HashMap<>();
        for (String par : (consulta == null ? "" : consulta).split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (int i = 0; i < versiones.length(); i++) {
            JSONObject v = versiones.optJSONObject(i);
            if (v.optString("emges").equals(p.get("emges")) && v.optString("apl").equals(p.get("apl"))
                    && v.optString("product").equals(p.get("product"))) {
                return "{\"versionCode\": " + v.optInt("versionCode") + ", \"versionName\": " + JSONObject.quote(v.optString("versionName"))
                        + ", \"downloadURL\": " + JSONObject.quote(v.optString("downloadURL")) + "}";
            }
        }
        return "";
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (ftp != null) ftp.stop();
        File[] ficheros = home == null ? null : home.listFiles();
        if (ficheros != null) for (File f : ficheros) f.delete();
        if (home != null) home.delete();
    }
}
