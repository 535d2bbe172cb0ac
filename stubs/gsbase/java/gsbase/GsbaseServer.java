/*
 * Stand-in of the gsBase server, for running the app (globalsystem.crm) and its tests on this
 * machine. Written only from the app's own callers: it speaks the framing of
 * common/gsbSocket.java (greeting; "hhhhhh" hex length + command + char 2 + parameters; replies
 * framed the same way, pure ASCII) and answers the actions that AsyncTaskGsbAccionesOnline and
 * AsyncTaskGsbAccionesOnlineUpdates send. Data comes from stubs/gsbase/datos.json; tasks and
 * orders saved by the app are kept in memory for the life of the process. Settings:
 * stubs/gsbase/gsbase.properties. Start: java -cp <android-all jar>:<classes> gsbase.GsbaseServer
 */
package gsbase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GsbaseServer {

    private static final char SEP = 2;
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String AJUSTES = "stubs/gsbase/gsbase.properties";

    // Positional layouts, as the app's items/* classes read them.
    private static final String[] CLIENTE = {"cdcl", "cl_deno", "cl_nom", "cl_dom", "cl_pob", "cl_prov", "cl_cdp",
            "cl_tel", "cl_fax", "cl_ema", "cl_web", "cl_pais", "cl_acti", "cl_tipo", "cl_obs", "cl_ven", "cl_zona",
            "cl_car", "cl_fpag", "cl_lmc", "cl_cra", "cl_lat", "cl_lon", "cl_del", "cl_cif", "cl_denofp", "cl_tcdeno"};
    private static final String[] CONTACTO = {"nombre", "cargo", "telefono", "email"};
    private static final String[] DELEGACION = {"nombre", "telefono", "fax", "email", "contacto", "domicilio",
            "poblacion", "provincia_cod", "provincia_deno", "pais", "vendedor_cod", "vendedor_deno"};
    private static final String[] TAREA = {"cdtac", "tac_per", "tac_asu", "tac_fini", "tac_vto", "tac_fav",
            "tac_hav", "tac_obs", "tac_dhor", "tac_hhor", "tac_avi", "tac_col", "tac_tipo", "tac_pro", "tac_fcl",
            "tac_fecr", "tac_dhorr", "tac_hhorr", "tac_kms", "tac_diet", "tac_anot", "tac_tipc", "tac_ccl",
            "tac_finc", "tac_fcldeno", "tac_cldeno", "tac_tipcdeno", "tac_perdeno", "tac_est", "tac_anotdeno"};
    private static final String[] PEDIDO = {"cdpd", "pd_ccl", "pd_nmcl", "pd_vd", "pd_vddeno", "pd_am", "pd_amdeno",
            "pd_fsv", "pd_nrf", "pd_lna", "pd_dtg", "pd_dtp", "pd_dsc", "pd_fp", "pd_fpdeno", "pd_obs", "pd_firma",
            "pd_del", "pd_deldeno", "pd_bruto", "pd_tdg", "pd_tpp", "pd_neto", "pd_impu", "pd_ttt", "pd_fec", "pd_est"};
    private static final List<String> TABLAS_BUSCABLES = Arrays.asList("almacenes", "fpago", "articulos");

    /** An app-level failure: answered as {"resultado": "error", "datos": message}. */
    private static class Fallo extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fallo(String mensaje) { super(mensaje); }
    }

    private final Properties ajustes = new Properties();
    private final JSONObject datos;
    private final List<JSONObject> tareas = new ArrayList<>();
    private final List<JSONObject> pedidos = new ArrayList<>();
    private final Set<Socket> conexiones = ConcurrentHashMap.newKeySet();
    private ServerSocket servidor;
    private Thread aceptador;

    public GsbaseServer(Properties settings) {
        String[] defectos = {"host", "127.0.0.1", "port", "8121", "datos", "stubs/gsbase/datos.json",
                "empresa_gestora", "demo", "aplicacion", "crm", "ejercicio", "2026", "usuario", "android",
                "password", "android", "ftp_servidor", "127.0.0.1", "ftp_puerto", "2121", "ftp_usuario", "android",
                "ftp_password", "android"};
        for (int i = 0; i < defectos.length; i += 2) ajustes.setProperty(defectos[i], defectos[i + 1]);
        if (settings != null) ajustes.putAll(settings);
        try {
            datos = new JSONObject(new String(Files.readAllBytes(Paths.get(aj("datos"))), StandardCharsets.UTF_8));
            tareas.addAll(lista("tareas"));
            for (JSONObject p : lista("pedidos")) {
                calcular(p);
                pedidos.add(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("No se puede leer " + aj("datos"), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Datos incorrectos en " + aj("datos") + ": " + e.getMessage(), e);
        }
    }

    public static Properties cargarAjustes() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(AJUSTES), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            System.err.println("gsbase stand-in: " + AJUSTES + " not read (" + e + "), using defaults");
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        GsbaseServer s = new GsbaseServer(cargarAjustes());
        int port = s.start(s.aj("host"), Integer.parseInt(s.aj("port").trim()));
        System.out.println("gsbase stand-in listening on " + s.aj("host") + ":" + port);
        s.aceptador.join();
    }

    private String aj(String clave) {
        return ajustes.getProperty(clave, "").trim();
    }

    // ---------------------------------------------------------------- sockets and framing

    public int start(String host, int port) throws IOException {
        servidor = new ServerSocket();
        servidor.setReuseAddress(true);
        servidor.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        aceptador = new Thread(this::aceptar, "gsbase-accept");
        aceptador.start();
        return servidor.getLocalPort();
    }

    public void stop() {
        try {
            if (servidor != null) servidor.close();
        } catch (IOException ignored) {
        }
        for (Socket s : conexiones) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void aceptar() {
        while (!servidor.isClosed()) {
            try {
                Socket s = servidor.accept();
                conexiones.add(s);
                Thread t = new Thread(() -> atender(s), "gsbase-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One connection: greeting, then any number of requests; the logon holds for this connection. */
    private void atender(Socket s) {
        boolean logon = false;
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = sock.getOutputStream();
            out.write("gsBase stand-in\r\n".getBytes(StandardCharsets.ISO_8859_1)); // read once and ignored by Connect
            out.flush();
            byte[] cabecera = new byte[6];
            while (true) {
                try {
                    in.readFully(cabecera);
                } catch (EOFException e) {
                    return;
                }
                byte[] cuerpo = new byte[Integer.parseInt(new String(cabecera, StandardCharsets.ISO_8859_1), 16)];
                in.readFully(cuerpo);
                String peticion = new String(cuerpo, StandardCharsets.ISO_8859_1); // the client wrote one byte a char
                int i = peticion.indexOf(SEP);
                String comando = i < 0 ? peticion : peticion.substring(0, i);
                String parametros = i < 0 ? "" : peticion.substring(i + 1);
                String respuesta;
                if (comando.equals("p_logon")) {
                    respuesta = logon(parametros);
                    logon = respuesta.equals("Ok");
                } else if (!logon) {
                    respuesta = SEP + "No se ha realizado el login (p_logon) en esta conexion.";
                } else {
                    respuesta = accion(comando, parametros);
                }
                enviar(out, respuesta);
            }
        } catch (IOException | RuntimeException e) {
            // connection closed, or a malformed frame: drop the connection
        } finally {
            conexiones.remove(s);
        }
    }

    /** Six hex digits of length, then the payload; any char past ASCII becomes a JSON \\uXXXX escape. */
    private static void enviar(OutputStream out, String respuesta) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : respuesta.toCharArray()) {
            if (c > 126) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        String cuerpo = String.format("%06x", sb.length()) + sb;
        out.write(cuerpo.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Fields as AsyncTaskGsbAccionesOnline's Logon call sends them: empresa, usuario, password, aplicacion, ejercicio, "", "". */
    private String logon(String parametros) {
        String[] f = (parametros + ",,,,,").split(",", -1);
        if (!f[0].equals(aj("empresa_gestora")) || !f[3].equals(aj("aplicacion")) || !f[4].equals(aj("ejercicio"))) {
            return "Error" + SEP + "Empresa gestora, aplicacion o ejercicio desconocidos.";
        }
        if (!f[1].equals(aj("usuario")) || !f[2].equals(aj("password"))) {
            return "Error" + SEP + "Usuario o password de conexion incorrectos.";
        }
        return "Ok";
    }

    // ---------------------------------------------------------------- actions

    /** Command "accion|ventana"; parameters are the arg string the app passes (JSON text in most). */
    private synchronized String accion(String comando, String parametros) {
        JSONObject a;
        try {
            a = new JSONObject(parametros);
        } catch (JSONException e) {
            a = new JSONObject();
        }
        try {
            Object d;
            switch (comando) {
                case "a_login|_android_crm_new": d = login(a); break;
                case "a_leer_preferencias|_android_crm_new": d = preferencias(a); break;
                case "a_leer_clientes_cod_deno|_android_crm_new": d = clientes(a, false); break;
                case "a_leer_clientes|_android_crm_new": d = clientes(a, true); break;
                case "a_leer_delegaciones_cliente|_android_crm_new": d = delegaciones(a); break;
                case "a_leer_tareas|_android_crm_new": d = leerTareas(a); break;
                case "a_leer_tipos_tareas|_android_crm_new": d = codDeno(lista("tipos_tareas")); break;
                case "a_grabar_tarea|_android_crm_new": d = grabarTarea(a); break;
                case "a_buscar_registro|_android_crm_new":
                case "a_buscar_registro|_android_pedidos_cl_new": d = buscarRegistro(a); break;
                case "a_leer_pedidos_cl|_android_pedidos_cl_new": d = leerPedidos(a); break;
                case "a_leer_pedido_cl|_android_pedidos_cl_new": d = leerPedido(a); break;
                case "a_grabar_pedidos_cl|_android_pedidos_cl_new": d = grabarPedido(a); break;
                case "a_leer_familias|_android_pedidos_cl_new": d = familias(); break;
                case "a_leer_precio_articulo|_android_pedidos_cl_new": d = precioArticulo(a); break;
                case "a_comprobar_conexion|_android_funciones": d = "Conexión correcta"; break;
                case "a_obtener_datos_conexion_ftp|_android_update_version": // plain text, read by ComprobarActualizacionesActivity
                    return aj("ftp_servidor") + "|" + aj("ftp_puerto") + "|" + aj("ftp_usuario") + "|" + aj("ftp_password");
                default:
                    return SEP + "Accion desconocida: " + comando;
            }
            return new JSONObject().put("resultado", "ok").put("datos", d).toString();
        } catch (Fallo e) {
            return error(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            return error("Error en el servidor: " + e);
        }
    }

    private static String error(String mensaje) {
        try {
            return new JSONObject().put("resultado", "error").put("datos", mensaje).toString();
        } catch (JSONException e) {
            return SEP + mensaje;
        }
    }

    /** datos as DatosUsuario.setDatosUsuario reads it. */
    private JSONArray login(JSONObject a) {
        JSONObject v = buscar("vendedores", "usuario", a.optString("usuario"));
        if (v == null || !v.optString("password").equals(a.optString("password"))) {
            throw new Fallo("Usuario o contraseña incorrectos.");
        }
        return arr(v.optString("cdvd"), v.optString("cdpe"), v.optString("password"), v.optString("cdver"),
                v.optString("usuario_gsbase"), v.optString("deno"), v.optString("alm"), deno("almacenes", v.optString("alm")));
    }

    private JSONArray preferencias(JSONObject a) {
        JSONObject v = vendedor(a);
        return arr(v.optBoolean("mostrar_dto"), v.optBoolean("mostrar_total_linea"));
    }

    /** The seller's clients; cdcl exact, codigo and deno contained (case-insensitive). */
    private JSONArray clientes(JSONObject a, boolean completos) throws JSONException {
        String cdvd = vendedor(a).optString("cdvd");
        String cdcl = a.optString("cdcl");
        JSONArray r = new JSONArray();
        for (JSONObject c : lista("clientes")) {
            if (!c.optString("cl_ven").equals(cdvd) || (!cdcl.isEmpty() && !c.optString("cdcl").equals(cdcl))
                    || !contiene(c.optString("cdcl"), a.optString("codigo")) || !contiene(c.optString("cl_deno"), a.optString("deno"))) {
                continue;
            }
            r.put(completos ? filaCliente(c) : arr(c.optString("cdcl"), c.optString("cl_deno")));
        }
        return r;
    }

    private JSONArray filaCliente(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject(c.toString());
        JSONArray car = new JSONArray();
        for (JSONObject x : objs(c.optJSONArray("contactos"))) car.put(fila(x, CONTACTO));
        JSONArray del = new JSONArray();
        for (JSONObject x : objs(c.optJSONArray("delegaciones"))) {
            JSONObject d = new JSONObject(x.toString());
            d.put("vendedor_deno", nombre("vendedores", "cdvd", d.optString("vendedor_cod"), "deno"));
            del.put(fila(d, DELEGACION));
        }
        o.put("cl_car", car).put("cl_del", del).put("cl_denofp", deno("fpago", c.optString("cl_fpag")))
                .put("cl_tcdeno", deno("tarifas", c.optString("tarifa")));
        return fila(o, CLIENTE);
    }

    /** Rows [code, name] of the client's delegations served by cdvd (or by no one in particular). */
    private JSONArray delegaciones(JSONObject a) {
        JSONObject c = buscar("clientes", "cdcl", a.optString("cdcl"));
        String cdvd = a.optString("cdvd");
        JSONArray r = new JSONArray();
        for (JSONObject d : objs(c == null ? null : c.optJSONArray("delegaciones"))) {
            String vd = d.optString("vendedor_cod");
            if (cdvd.isEmpty() || vd.isEmpty() || vd.equals(cdvd)) r.put(arr(d.optString("codigo"), d.optString("nombre")));
        }
        return r;
    }

    /** One task by cdtac, or the seller's tasks in [fecha_desde, fecha_hasta] with the two switches. */
    private JSONArray leerTareas(JSONObject a) throws JSONException {
        String cdpe = vendedor(a).optString("cdpe");
        String cdtac = a.optString("cdtac");
        boolean una = !cdtac.isEmpty() && !cdtac.equals(".");
        LocalDate desde = fecha(a.opt("fecha_desde")), hasta = fecha(a.opt("fecha_hasta"));
        boolean acabadas = !a.optString("mostrar_acabadas").equals("N");
        boolean asignadas = !a.optString("mostrar_asignadas").equals("N");
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject t : tareas) {
            LocalDate f = fecha(t.opt("tac_fini"));
            String est = t.optString("tac_est"), anot = t.optString("tac_anot");
            boolean vale = una ? t.optString("cdtac").equals(cdtac)
                    : t.optString("tac_per").equals(cdpe)
                    && (desde == null || (f != null && !f.isBefore(desde)))
                    && (hasta == null || (f != null && !f.isAfter(hasta)))
                    && (acabadas || !(est.equals("F") || est.equals("X")))
                    && (asignadas || anot.isEmpty() || anot.equals(t.optString("tac_per")));
            if (vale && (a.optString("cdcl").isEmpty() || t.optString("tac_ccl").equals(a.optString("cdcl")))) r.add(t);
        }
        if (una && r.isEmpty()) throw new Fallo("No existe la tarea " + cdtac + ".");
        r.sort(Comparator.comparing((JSONObject t) -> fecha(t.opt("tac_fini")), Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(t -> t.optString("tac_dhor")));
        JSONArray filas = new JSONArray();
        for (JSONObject t : r) {
            JSONObject o = new JSONObject(t.toString());
            o.put("tac_cldeno", nombre("clientes", "cdcl", t.optString("tac_ccl"), "cl_deno"))
                    .put("tac_tipcdeno", deno("tipos_tareas", t.optString("tac_tipc")))
                    .put("tac_perdeno", nombre("vendedores", "cdpe", t.optString("tac_per"), "deno"))
                    .put("tac_anotdeno", nombre("vendedores", "cdpe", t.optString("tac_anot"), "deno"));
            filas.put(fila(o, TAREA));
        }
        return filas;
    }

    /** cdtac "" or "." creates a task (numbered), any other updates it; datos [cdtac]. */
    private JSONArray grabarTarea(JSONObject a) throws JSONException {
        JSONObject v = vendedor(a);
        LocalDate f = fecha(a.opt("tac_fini"));
        if (f == null) throw new Fallo("Fecha de la tarea incorrecta: " + a.opt("tac_fini"));
        String tipc = a.optString("tac_tipc"), ccl = a.optString("tac_ccl"), cdtac = a.optString("cdtac");
        if (!tipc.isEmpty() && buscar("tipos_tareas", "codigo", tipc) == null) throw new Fallo("Tipo de tarea desconocido: " + tipc);
        if (!ccl.isEmpty() && buscar("clientes", "cdcl", ccl) == null) throw new Fallo("Cliente desconocido: " + ccl);
        JSONObject t;
        if (cdtac.isEmpty() || cdtac.equals(".")) {
            cdtac = String.valueOf(siguiente(tareas, "cdtac"));
            t = new JSONObject().put("cdtac", cdtac).put("tac_per", v.optString("cdpe")).put("tac_anot", v.optString("cdpe"))
                    .put("tac_fecr", hoy()).put("tac_est", "P");
            tareas.add(t);
        } else if ((t = buscarEn(tareas, "cdtac", cdtac)) == null) {
            throw new Fallo("No existe la tarea " + cdtac + ".");
        }
        for (String k : new String[]{"tac_asu", "tac_dhor", "tac_hhor", "tac_obs", "tac_tipc", "tac_tipo", "tac_ccl"}) {
            t.put(k, a.optString(k));
        }
        t.put("tac_fini", DMY.format(f));
        return arr(cdtac);
    }

    /** Rows [code, name] of almacenes, fpago or articulos; codigo/deno contained, pgs [[FIELD, "="|"<>", value]]. */
    private JSONArray buscarRegistro(JSONObject a) throws JSONException {
        String tabla = a.optString("tabla");
        if (!TABLAS_BUSCABLES.contains(tabla)) throw new Fallo("Tabla desconocida: " + tabla);
        JSONArray pgs = a.optJSONArray("pgs");
        JSONArray r = new JSONArray();
        filas:
        for (JSONObject o : lista(tabla)) {
            if (!contiene(o.optString("codigo"), a.optString("codigo")) || !contiene(o.optString("deno"), a.optString("deno"))) continue;
            for (int i = 0; pgs != null && i < pgs.length(); i++) {
                JSONArray pg = pgs.getJSONArray(i);
                String campo = pg.getString(0).toLowerCase(Locale.ROOT), op = pg.getString(1);
                if (!o.has(campo)) throw new Fallo("Campo desconocido en " + tabla + ": " + pg.getString(0));
                boolean igual = o.optString(campo).equals(pg.getString(2));
                if (!op.equals("=") && !op.equals("<>")) throw new Fallo("Operador no admitido: " + op);
                if (igual != op.equals("=")) continue filas;
            }
            r.put(arr(o.optString("codigo"), o.optString("deno")));
        }
        return r;
    }

    /** Rows [code, name, "G"|"F", group] as BuscarArticuloActivity reads them. */
    private JSONArray familias() {
        JSONArray r = new JSONArray();
        for (JSONObject g : lista("grupos")) r.put(arr(g.optString("codigo"), g.optString("deno"), "G", g.optString("codigo")));
        for (JSONObject f : lista("familias")) r.put(arr(f.optString("codigo"), f.optString("deno"), "F", f.optString("grupo")));
        return r;
    }

    /** Rows [cdpd, cdcl, fecha, importe, nmcl, estado] of the seller's orders (cdcl exact if given). */
    private JSONArray leerPedidos(JSONObject a) {
        String cdvd = vendedor(a).optString("cdvd"), cdcl = a.optString("cdcl");
        JSONArray r = new JSONArray();
        for (JSONObject p : pedidos) {
            if (p.optString("pd_vd").equals(cdvd) && (cdcl.isEmpty() || p.optString("pd_ccl").equals(cdcl))) {
                r.put(arr(p.optString("cdpd"), p.optString("pd_ccl"), p.optString("pd_fec"), p.optDouble("pd_ttt"),
                        p.optString("pd_nmcl"), p.optString("pd_est")));
            }
        }
        return r;
    }

    /** datos [order], the order as ItemListaPedidos(JSONArray) reads it. */
    private JSONArray leerPedido(JSONObject a) {
        JSONObject p = buscarEn(pedidos, "cdpd", a.optString("cdpd"));
        if (p == null || !p.optString("pd_vd").equals(vendedor(a).optString("cdvd"))) {
            throw new Fallo("No existe el pedido " + a.optString("cdpd") + ".");
        }
        return arr(fila(p, PEDIDO));
    }

    /** PedidoActivity's header, lines [cdar, uds, precio, dto], signature and GPS; datos is the order number. */
    private Object grabarPedido(JSONObject a) throws JSONException {
        JSONObject v = vendedor(a);
        JSONObject p = new JSONObject();
        for (String k : new String[]{"pd_ccl", "pd_nrf", "pd_dsc", "pd_fp", "pd_obs", "pd_del"}) p.put(k, a.optString(k));
        LocalDate fsv = fecha(a.opt("pd_fsv"));
        if (fsv == null) throw new Fallo("Fecha de servicio incorrecta: " + a.optString("pd_fsv"));
        JSONArray entrada = a.optJSONArray("pd_lna");
        if (entrada == null || entrada.length() == 0) throw new Fallo("El pedido no tiene líneas.");
        JSONArray lineas = new JSONArray();
        for (int i = 0; i < entrada.length(); i++) {
            JSONArray l = entrada.getJSONArray(i);
            lineas.put(arr(l.getString(0), l.getInt(1), 0, l.getDouble(2), l.getDouble(3)));
        }
        String cdpd = a.optString("cdpd");
        JSONObject viejo = cdpd.isEmpty() ? null : buscarEn(pedidos, "cdpd", cdpd);
        if (!cdpd.isEmpty() && (viejo == null || !viejo.optString("pd_vd").equals(v.optString("cdvd")))) {
            throw new Fallo("No existe el pedido " + cdpd + ".");
        }
        if (viejo != null && viejo.optString("pd_est").equals("S")) throw new Fallo("El pedido " + cdpd + " ya está servido.");
        p.put("cdpd", viejo != null ? cdpd : String.valueOf(siguiente(pedidos, "cdpd")))
                .put("pd_fec", viejo != null ? viejo.optString("pd_fec") : hoy()).put("pd_fsv", DMY.format(fsv))
                .put("pd_vd", v.optString("cdvd")).put("pd_am", !a.optString("pd_am").isEmpty() ? a.optString("pd_am") : viejo != null ? viejo.optString("pd_am") : v.optString("alm"))
                .put("pd_est", "N").put("pd_dtg", a.optDouble("pd_dtg", 0)).put("pd_dtp", a.optDouble("pd_dtp", 0))
                .put("pd_firma", a.optString("firma_image_b64")).put("latitud", a.optDouble("latitud", 0))
                .put("longitud", a.optDouble("longitud", 0)).put("lineas", lineas);
        calcular(p);
        if (a.optInt("simulacion", 0) != 0) return arr(fila(p, PEDIDO)); // computed, not kept
        if (viejo != null) pedidos.set(pedidos.indexOf(viejo), p);
        else pedidos.add(p);
        return p.getString("cdpd");
    }

    /** Fills names, pd_lna and the amounts from "lineas" [[cdar, uds, uds_serv, precio, dto]]. */
    private void calcular(JSONObject p) throws JSONException {
        JSONObject cl = buscar("clientes", "cdcl", p.optString("pd_ccl"));
        if (cl == null) throw new Fallo("Cliente desconocido: " + p.optString("pd_ccl"));
        String fp = p.optString("pd_fp"), del = p.optString("pd_del");
        if (!fp.isEmpty() && buscar("fpago", "codigo", fp) == null) throw new Fallo("Forma de pago desconocida: " + fp);
        JSONObject d = del.isEmpty() ? null : buscarEn(objs(cl.optJSONArray("delegaciones")), "codigo", del);
        if (!del.isEmpty() && d == null) throw new Fallo("Delegación desconocida: " + del);
        JSONArray lineas = p.getJSONArray("lineas"), lna = new JSONArray();
        double bruto = 0, neto = 0, total = 0;
        for (int i = 0; i < lineas.length(); i++) {
            JSONArray l = lineas.getJSONArray(i);
            int uds = l.getInt(1);
            double precio = l.getDouble(3), dto = l.getDouble(4);
            JSONArray x = linea(cl, l.getString(0), uds, l.getInt(2), precio, dto);
            // as ItemListaPedidosLin.calcularTotales
            double lineaNeto = r2(precio * (1 - (dto / 100.0)) * uds);
            double lineaTotal = r2(lineaNeto * (1 + (x.getDouble(6) / 100.0)) * (1 + (x.getDouble(7) / 100.0)));
            bruto += r2(precio * uds);
            neto += lineaNeto;
            total += lineaTotal;
            lna.put(x);
        }
        p.put("pd_lna", lna).put("pd_nmcl", cl.optString("cl_deno"))
                .put("pd_vddeno", nombre("vendedores", "cdvd", p.optString("pd_vd"), "deno"))
                .put("pd_amdeno", deno("almacenes", p.optString("pd_am"))).put("pd_fpdeno", deno("fpago", fp))
                .put("pd_deldeno", d == null ? "" : d.optString("nombre"))
                .put("pd_dtg", p.optDouble("pd_dtg", 0)).put("pd_dtp", p.optDouble("pd_dtp", 0))
                .put("pd_bruto", r2(bruto)).put("pd_tdg", 0.0).put("pd_tpp", 0.0).put("pd_neto", r2(neto))
                .put("pd_impu", r2(r2(total) - r2(neto))).put("pd_ttt", r2(total));
    }

    /** One line in ItemListaPedidosLin's layout [cdar, uds, uds_serv, precio, dto, ar_deno, porc_iva, porc_req]. */
    private JSONArray linea(JSONObject cl, String cdar, int uds, int udsServ, double precio, double dto) {
        JSONObject ar = buscar("articulos", "codigo", cdar);
        if (ar == null) throw new Fallo("Artículo desconocido: " + cdar);
        JSONObject iva = buscar("tipos_iva", "codigo", ar.optString("tipo_iva"));
        double porcIva = iva == null ? 0 : iva.optDouble("iva", 0);
        double porcReq = iva == null || !cl.optBoolean("recargo") ? 0 : iva.optDouble("req", 0);
        return arr(cdar, uds, udsServ, precio, dto, ar.optString("deno"), porcIva, porcReq);
    }

    /** The client's tariff price of cdar valid at pd_fec (latest from-date not after it; 0 if none). */
    private JSONArray precioArticulo(JSONObject a) {
        JSONObject cl = buscar("clientes", "cdcl", a.optString("cdcl"));
        if (cl == null) throw new Fallo("Cliente desconocido: " + a.optString("cdcl"));
        String cdar = a.optString("cdar");
        LocalDate f = a.optString("pd_fec").isEmpty() ? fecha(hoy()) : fecha(a.opt("pd_fec"));
        if (f == null) throw new Fallo("Fecha incorrecta: " + a.optString("pd_fec"));
        JSONObject tarifa = buscar("tarifas", "codigo", cl.optString("tarifa"));
        double precio = 0;
        LocalDate mejor = null;
        for (JSONObject pr : objs(tarifa == null ? null : tarifa.optJSONArray("precios"))) {
            LocalDate desde = fecha(pr.opt("desde"));
            if (pr.optString("cdar").equals(cdar) && desde != null && !desde.isAfter(f) && (mejor == null || desde.isAfter(mejor))) {
                mejor = desde;
                precio = pr.optDouble("precio", 0);
            }
        }
        return linea(cl, cdar, 0, 0, precio, cl.optDouble("dto", 0));
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject vendedor(JSONObject a) {
        JSONObject v = buscar("vendedores", "usuario", a.optString("usuario"));
        if (v == null) throw new Fallo("Usuario desconocido: " + a.optString("usuario"));
        return v;
    }

    private List<JSONObject> lista(String tabla) {
        return objs(datos.optJSONArray(tabla));
    }

    private static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) r.add(a.optJSONObject(i));
        }
        return r;
    }

    private JSONObject buscar(String tabla, String clave, String valor) {
        return buscarEn(lista(tabla), clave, valor);
    }

    private static JSONObject buscarEn(List<JSONObject> filas, String clave, String valor) {
        for (JSONObject o : filas) if (o.optString(clave).equals(valor)) return o;
        return null;
    }

    private String nombre(String tabla, String clave, String valor, String campo) {
        JSONObject o = valor.isEmpty() ? null : buscar(tabla, clave, valor);
        return o == null ? "" : o.optString(campo);
    }

    private String deno(String tabla, String codigo) {
        return nombre(tabla, "codigo", codigo, "deno");
    }

    private static JSONArray codDeno(List<JSONObject> filas) {
        JSONArray r = new JSONArray();
        for (JSONObject o : filas) r.put(arr(o.optString("codigo"), o.optString("deno")));
        return r;
    }

    private static JSONArray fila(JSONObject o, String[] campos) {
        JSONArray r = new JSONArray();
        for (String c : campos) r.put(o.has(c) ? o.opt(c) : "");
        return r;
    }

    private static JSONArray arr(Object... valores) {
        JSONArray r = new JSONArray();
        for (Object v : valores) r.put(v);
        return r;
    }

    private static boolean contiene(String texto, String filtro) {
        return filtro.isEmpty() || texto.toLowerCase(Locale.ROOT).contains(filtro.toLowerCase(Locale.ROOT));
    }

    private static int siguiente(List<JSONObject> filas, String clave) {
        int max = 0;
        for (JSONObject o : filas) {
            try {
                max = Math.max(max, Integer.parseInt(o.optString(clave)));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    /** Half-up rounding to 2 decimals (GssUtil.Round). */
    private static double r2(double x) {
        return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private String hoy() {
        return DMY.format(LocalDate.now());
    }

    /** d/M/yyyy text, or a yyyymmdd number (as GssUtil.Fecha_aNum is expected to give), or yyyy-MM-dd. */
    private static LocalDate fecha(Object v) {
        String s = v instanceof Number ? String.valueOf(((Number) v).longValue()) : v == null ? "" : String.valueOf(v).trim();
        try {
            if (s.contains("/")) {
                String[] p = s.split("/");
                return LocalDate.of(Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[0].trim()));
            }
            if (s.matches("\\d{8}")) return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(s);
        } catch (RuntimeException ignored) {
        }
        return null;
    }
}
