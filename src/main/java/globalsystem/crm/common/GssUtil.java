package globalsystem.crm.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.BaseActivity;
import globalsystem.crm.MainActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Funciones comunes de conversión, fechas, dispositivo y pantalla.
 * Las fechas de texto van como dd/MM/yyyy; su forma numérica es yyyymmdd (ej. "05/03/2026" => 20260305),
 * de modo que comparar dos números es comparar las fechas.
 */
public class GssUtil {

    //--------- Conversiones

    // Texto a entero. Un texto que no es un número da 0.
    public static int CInt(String valor) {
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String CStr(int valor) {
        return String.valueOf(valor);
    }

    public static String CStr(long valor) {
        return String.valueOf(valor);
    }

    public static String CStr(String valor) {
        return valor;
    }

    // Rellena con ceros a la izquierda hasta n caracteres: ("5", 2) => "05". Si ya es más largo queda igual.
    public static String zfill(String s, int n) {
        while (s.length() < n)
            s = "0" + s;

        return s;
    }

    // Redondeo a 'decimales' decimales, la mitad hacia arriba (en valor absoluto): 2.345 => 2.35
    public static double Round(double valor, int decimales) {
        return BigDecimal.valueOf(valor).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }

    //--------- Fechas

    /**
     * Fecha d/m/yyyy (con o sin ceros a la izquierda: "5/3/2026" o "05/03/2026") a número yyyymmdd.
     * Un texto sin sus tres partes da 0.
     */
    public static int Fecha_aNum(String fecha) {
        String[] v = fecha.trim().split("/");
        if (v.length < 3) return 0;

        return CInt(v[2]) * 10000 + CInt(v[1]) * 100 + CInt(v[0]);
    }

    // Número yyyymmdd a fecha dd/MM/yyyy: 20260305 => "05/03/2026"
    public static String Num_aFecha(int fecha) {
        return zfill(CStr(fecha % 100), 2) + "/" + zfill(CStr((fecha / 100) % 100), 2) + "/" + zfill(CStr(fecha / 10000), 4);
    }

    // Fecha de hoy como dd/MM/yyyy
    public static String obtenerFechaHoy() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    // Hora actual como HH:mm:ss (24 horas)
    public static String obtenerHora() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    // Día 1 del mes actual como dd/MM/yyyy
    public static String obtenerFechaInicioMesActual() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    // Último día del mes actual como dd/MM/yyyy
    public static String obtenerFechaFinMesActual() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    //--------- Dispositivo

    // Hay conexión de red activa
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Primera dirección IP (v4 o v6 según useIPv4) que no sea de loopback; "" si no hay.
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 && isIPv4) return addr.getHostAddress();
                    if (!useIPv4 && !isIPv4) {
                        // Sin el sufijo de zona (%wlan0)
                        String ip = addr.getHostAddress();
                        int p = ip.indexOf('%');
                        return (p < 0 ? ip : ip.substring(0, p)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    // versionName del paquete de la aplicación
    public static String getAppCurrentVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    // MAC de la wifi del dispositivo
    public static String ObtenerDispositivoMAC(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * Última posición conocida (GPS y si no, red), o null si no hay ninguna o no hay permiso.
     * Con activity, además deja un MyLocationListener escuchando el GPS, que va escribiendo las coordenadas
     * en su textViewCoordenadasGPS; y la posición obtenida ahora se escribe en textViewCoordenadas.
     */
    public static Location ObtenerPosicionGPS(Context context, BaseActivity activity, TextView textViewCoordenadas) {
        Location posicion = null;
        LocationManager lm = (LocationManager) (activity != null ? activity : context).getSystemService(Context.LOCATION_SERVICE);
        try {
            if (activity != null)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new MyLocationListener(activity));

            posicion = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (posicion == null)
                posicion = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // Sin permiso de localización
        }

        if (posicion != null && textViewCoordenadas != null)
            textViewCoordenadas.setText(String.valueOf(posicion.getLatitude()) + "," + String.valueOf(posicion.getLongitude()));

        return posicion;
    }

    //--------- Pantalla y sonido

    // Muestra el logo cuya ruta (o uri) está guardada en la preferencia url_logo
    public static void mostrarLogoEmpresa(Context context, ImageView imageView) {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
        String url_logo = preferencias.getString("url_logo", "");
        if (url_logo.compareTo("") != 0)
            imageView.setImageURI(Uri.parse(url_logo));
    }

    // Reproduce el recurso raw con el MediaPlayer dado
    public static void playSound(Context context, MediaPlayer mp, int rawRes) {
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawRes);
            mp.reset();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            mp.start();
        } catch (Exception e) {
        }
    }

    public static void Mensaje(Context context, String mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
    }

    // Vuelve al menú principal cerrando las pantallas abiertas encima de él
    public static void HomePressed(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // SINGLE_TOP: se reutiliza el MainActivity abierto, que conserva sus datos (usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    //--------- Imágenes y texto

    // Bitmap a texto Base64 de su PNG
    public static String ConvertirBitmapBase64(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    // Texto Base64 de una imagen a Bitmap
    public static Bitmap ConvertirBase64Bitmap(Context context, String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String ConvertirHtml2Text(String html) {
        return Html.fromHtml(html).toString();
    }
}
