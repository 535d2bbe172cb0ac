/*
 * Shows a signature pad sized as a dialog, loads any Base64 signature passed in pd_firma, and
 * returns the drawn or loaded signature as Base64. onCreate reads pd_firma, modificable and
 * firmado, wires the erase and finish buttons, and loads the image through cargarFirma. firmado
 * records that the pad holds a signature even when the view's isSigned does not, and obtenerFirma
 * and finalizarFirma read it to decide what to return. Read-only mode hides erasing, disables the
 * pad and finishes with RESULT_CANCELED.
 */
package globalsystem.crm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import globalsystem.crm.common.GssUtil;

public class FirmaActivity extends AppCompatActivity {
    Context context;

    Button buttonBorrar;
    Button buttonFirmar;
    Button buttonFinalizarFirma;

    ViewSignature viewSignature1;

    String pd_firma = "";
    boolean modificable;
    boolean firmado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);

        context = getApplicationContext();

        // Touches outside the window are ignored, so the pad stays open while the user signs.
        setFinishOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Width is 90% of the screen, for example 972 px on a 1080 px display; height wraps the
        // content.
        getWindow().setLayout((int)(screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, pd_firma keeps its empty default so nothing is loaded, and
            // modificable stays false, which makes the pad read-only.
            this.pd_firma = extras.getString("pd_firma");
            this.modificable = extras.getBoolean("modificable");
            this.firmado = extras.getBoolean("firmado");
        }

        buttonBorrar = findViewById(R.id.buttonBorrar);
        buttonFirmar = findViewById(R.id.buttonFirmar);
        buttonFinalizarFirma = findViewById(R.id.buttonFinalizarFirma);
        viewSignature1 = findViewById(R.id.viewSignature1);

        buttonBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrarFirma();
            }
        });

        buttonFinalizarFirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarFirma();
            }
        });

        if (modificable==false)
        {
            buttonBorrar.setVisibility(View.GONE);
            viewSignature1.setEnabled(false);
            buttonFinalizarFirma.setText("VOLVER");
        }

        cargarFirma(pd_firma);
    }

    private void borrarFirma()
    {
        viewSignature1.clear();
        // A loaded signature is erased too, so only a new stroke signs again.
        firmado = false;
    }

    private String obtenerFirma()
    {
        String vr = "";
        // A loaded signature counts even when no stroke was drawn, so finishing without drawing
        // returns it again.
        if (viewSignature1.isSigned() || firmado) {
            Bitmap bitmapFirma = viewSignature1.getBitmap();
            vr = GssUtil.ConvertirBitmapBase64(context, bitmapFirma);
            // Spaces and line breaks are removed so the Base64 text comes back as one unbroken
            // string.
            vr = vr.replace(" ", "").replace("\n", "").replace("\r", "");
        }

        return vr;
    }

    private void cargarFirma(String pd_firma)
    {
        // Only a non-empty string is decoded. firmado is set so obtenerFirma still exports the
        // loaded image when the user draws nothing.
        if (pd_firma.compareTo("") != 0)
        {
            Bitmap bitmapFirma = GssUtil.ConvertirBase64Bitmap(context, pd_firma);
            viewSignature1.setBitmap(bitmapFirma);
            firmado = true;
        }
    }

    private void finalizarFirma()
    {
        pd_firma = obtenerFirma();
        // Signed only when there is a signature to return.
        firmado = pd_firma.compareTo("") != 0;
        // Only an editable pad returns the signature and its flag; read-only mode reports
        // RESULT_CANCELED with no data.
        if (this.modificable) {
            Intent i = new Intent();
            i.putExtra("pd_firma", pd_firma);
            i.putExtra("firmado", firmado);
            setResult(RESULT_OK, i);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        this.finish();
    }
}
