// Stand-in of the Android device that hosts the app: it runs the app under Robolectric, starts each
// activity that the app starts, hands its result back to the screen that asked for it, and prints
// what each screen shows. Tests use the same relay. Started by the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import gsbase.GsbaseServer;
import updates.ActualizacionesServer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** For each activity started through the relay: the screen that started it and its intent. */
    private static final Map<Activity, Object[]> pedidas = new HashMap<>();

    /** Starts the activity that an intent names, as the device does, and brings it to the front. */
    public static Activity abrir(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the next activity that the app asked for; caller is the screen that asked. */
    public static Activity siguiente(Activity caller) throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(caller.getClass().getSimpleName() + " started no activity");
        Activity activity = abrir(intent);
        pedidas.put(activity, new Object[]{caller, intent});
        return activity;
    }

    /** Hands the result of a finished activity back to the screen that started it. */
    public static void devolver(Activity activity) {
        Object[] pedida = pedidas.remove(activity);
        shadowOf((Activity) pedida[0]).receiveResult((Intent) pedida[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    /** Runs the main looper until the activity finishes (its server call answered), 20 s at most. */
    public static boolean esperar(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(50);
        }
        return activity.isFinishing();
    }

    /** The next activity (usually ConnectionActivity) is run until it finishes, and its result handed back. */
    public static Activity conectar(Activity caller) throws Exception {
        Activity activity = siguiente(caller);
        if (esperar(activity))
            devolver(activity);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app's settings at the gsBase and update stand-ins, as a user would type them in the settings screen. */
    public static void configurar(Properties ajustes, int puerto) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servidor_ip_publica", ajustes.getProperty("host", "127.0.0.1"))
                .putString("servidor_ip_privada", ajustes.getProperty("host", "127.0.0.1"))
                .putString("puerto", String.valueOf(puerto))
                .putString("empresa_gestora", ajustes.getProperty("empresa_gestora"))
                .putString("aplicacion", ajustes.getProperty("aplicacion"))
                .putString("ejercicio", ajustes.getProperty("ejercicio"))
                .putString("usuario", ajustes.getProperty("usuario"))
                .putString("password", ajustes.getProperty("password"))
                .putString("url_updates", ajustes.getProperty("url_updates", ""))
                .commit();
    }

    /** What the screen shows: its texts, list rows, and the last toast and dialog. */
    public static String pantalla(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        textos(activity.getWindow().getDecorView(), sb);
        if (ShadowToast.getTextOfLatestToast() != null)
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && deLaPantalla(dialog.getContext(), activity)) {
            sb.append("dialog:");
            textos(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static boolean deLaPantalla(Context context, Activity activity) {
        while (context != activity && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context == activity;
    }

    private static void textos(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(' ').append(((TextView) view).getText()).append(view instanceof ViewGroup ? "" : "\n");
        if (view instanceof ListView) {
            ListView lista = (ListView) view;
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                sb.append("  -");
                textos(lista.getAdapter().getView(i, null, lista), sb);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                textos(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The start: the update and gsBase stand-ins, then the app from its launcher, logged in with the demo seller. */
    @Test
    public void arrancar() throws Exception {
        Properties ajustes = GsbaseServer.cargarAjustes();
        ActualizacionesServer actualizaciones = new ActualizacionesServer();
        actualizaciones.start(ajustes);
        GsbaseServer servidor = new GsbaseServer(ajustes);
        int puerto = servidor.start(ajustes.getProperty("host", "127.0.0.1"), Integer.parseInt(ajustes.getProperty("port", "8121")));
        try {
            configurar(ajustes, puerto);
            Application app = RuntimeEnvironment.getApplication();
            Activity login = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            System.out.println(pantalla(login));
            ((TextView) login.findViewById(globalsystem.crm.R.id.editTextUsu)).setText(System.getProperty("vendedor", "ana"));
            ((TextView) login.findViewById(globalsystem.crm.R.id.editTextPassword)).setText(System.getProperty("clave", "ana123"));
            login.findViewById(globalsystem.crm.R.id.btnEnviar).performClick();
            Activity conexion = conectar(login);
            if (!conexion.isFinishing()) {
                System.out.println(pantalla(conexion));
                return;
            }
            System.out.println(pantalla(login));
            if (shadowOf(app).peekNextStartedActivity() == null)
                return;
            Activity main = siguiente(login);
            conectar(main);
            System.out.println(pantalla(main));
        } finally {
            servidor.stop();
            actualizaciones.stop();
        }
    }
}
