package globalsystem.crm;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base de las pantallas de la aplicación. Con preguntar_salir activo, la tecla atrás y la flecha de la
 * barra de acción piden confirmación antes de cerrar; sin él, cierran directamente.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected MediaPlayer mp;
    protected boolean preguntar_salir = false;    // Preguntar antes de salir de la pantalla
    protected Menu _menu;                         // Menú de la barra de acción, si la pantalla lo guarda

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    public void onBackPressed() {
        if (preguntar_salir) {
            new AlertDialog.Builder(this)
                    .setMessage("¿Desea salir?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    // La flecha de la barra de acción hace lo mismo que la tecla atrás.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Avisos de las tareas asíncronas (AsyncTaskSubirFicheroFtp); cada pantalla que las use los sobreescribe.
    public void onPostExecute() {
    }

    public void onProgressUpdate(Integer... progress) {
    }
}
