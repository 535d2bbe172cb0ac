/*
 * Gates the configuration screen behind a password. onCreate inflates the layout and wires the
 * button. On click, ComprobarPasswordConfig compares the typed text with the stored preference. A
 * match shows a confirmation toast and starts ConfiguracionPreferenceActivity. Either way the
 * activity then finishes, so a wrong attempt closes this screen instead of letting the user retry.
 */
package globalsystem.crm.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import globalsystem.crm.R;
import globalsystem.crm.utils.ConfiguracionPreferenceActivity;

public class AccesoConfiguracionActivity extends AppCompatActivity {

    EditText editTextPasswordConfig;
    Button buttonAcceder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_acceso_configuracion);  // Inflate the layout

            editTextPasswordConfig = (EditText) findViewById(R.id.editTextPasswordConfig);
            buttonAcceder = (Button) findViewById(R.id.buttonAcceder);
            // The listener reads the text field when the button is clicked, so both fields must
            // already be assigned by that point.
            buttonAcceder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ComprobarPasswordConfig()) {
                        Toast.makeText(getApplicationContext(), "Acceso concedido", Toast.LENGTH_LONG).show();

                        Intent i = new Intent(AccesoConfiguracionActivity.this, ConfiguracionPreferenceActivity.class);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "Acceso denegado", Toast.LENGTH_LONG).show();
                    }
                    // This runs on both branches. After a successful launch, the settings activity
                    // stays on screen and this gate leaves the back stack.
                    finish();
                }
            });

        } catch (Exception e) {
            // If inflating or looking up views fails, the exception text is shown to the user
            // instead of crashing the activity.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    private boolean ComprobarPasswordConfig() {
        boolean RetVal = false;
        String PasswordConfig = "";
        String PasswordLeida = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   // Obtengo los parámetros de la configuración

        // Falls back to a built-in default when no "password_config" preference has been saved.
        PasswordConfig = prefs.getString("password_config", "global");
        PasswordLeida = editTextPasswordConfig.getText().toString();

        // compareTo returns 0 only for identical strings, so the check is exact and
        // case-sensitive.
        RetVal = ((PasswordLeida.compareTo(PasswordConfig) == 0));

        return RetVal;
    }


}
