/*
 * Password gate in front of the settings screen. The caller may pass an "acceder_activity" extra.
 * The button compares the typed text with the stored config password and, if it matches, opens
 * ConfiguracionPreferenceActivity and forwards the result to the caller. This screen closes after
 * every attempt, whether it succeeds or fails.
 */
package globalsystem.crm.utils;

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

public class AccesoConfiguracionActivity extends AppCompatActivity {

    Button buttonAcceder;
    EditText editTextPasswordConfig;
    String acceder_activity = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        try {
            super.onCreate( savedInstanceState );
            setContentView( R.layout.activity_acceso_configuracion );
            Bundle extras = getIntent().getExtras();
            if( extras != null ) {
                // Stays at "" when no extras arrive; it becomes null if there are extras but this
                // key is missing.
                acceder_activity = extras.getString( "acceder_activity" );
            }
            editTextPasswordConfig = (EditText) findViewById(R.id.editTextPasswordConfig);
            buttonAcceder = (Button)findViewById(R.id.buttonAcceder);
            buttonAcceder.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick( View v ){
                    if( ComprobarPasswordConfig() ){
                        String mensaje = "Acceso concedido";
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AccesoConfiguracionActivity.this, ConfiguracionPreferenceActivity.class);
                        // The settings' result goes to the screen that asked for access.
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity( intent );
                    }else{
                        String mensaje = "Acceso denegado";
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    // Runs on both outcomes, so a wrong password sends the user back to the
                    // previous screen instead of allowing another try.
                    finish();
                }
            } );
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean ComprobarPasswordConfig(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When no config password has been saved, a built-in default is used.
        String password_config = settings.getString("password_config", "global");
        String password_entered = editTextPasswordConfig.getText().toString();
        // The comparison is exact and case-sensitive, and it does not trim the typed text.
        if( password_entered.compareTo( password_config ) == 0 ){
            return true;
        }else{
            return false;
        }
    }
}
