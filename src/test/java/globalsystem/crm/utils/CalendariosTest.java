/*
 * Opens the two date dialogs from Pantalla, a minimal activity, and picks dates with elegir, which
 * sets the picker and presses the positive button. DateDialog reports through the activity's
 * onDateSet. ClassMyDatePickerDialog writes into the EditText it is given, but only within its
 * minimum and maximum dates; otherwise it shows a toast.
 */
package globalsystem.crm.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import globalsystem.crm.common.GssUtil;
import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Los diálogos de fecha, abiertos desde una pantalla como la abren sus llamadores. */
@RunWith(RobolectricTestRunner.class)
public class CalendariosTest {

    /** Pantalla que recibe la fecha de DateDialog. */
    public static class Pantalla extends Activity implements DatePickerDialog.OnDateSetListener {
        /**
         * Stays null until onDateSet runs.
         */
        String fecha;

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based. For example, 2026, 2, 5 gives 20260305, which
            // Num_aFecha formats as "05/03/2026".
            fecha = GssUtil.Num_aFecha(year * 10000 + (month + 1) * 100 + day);
        }
    }

    private final Pantalla pantalla = Robolectric.buildActivity(Pantalla.class).setup().get();

    /** Elige la fecha en el calendario abierto y pulsa Aceptar. */
    private static void elegir(int year, int month, int day) {
        // Expects the calendar to be the latest dialog shown.
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendario.updateDate(year, month, day);
        calendario.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the callbacks queued by the click, so the result has been delivered before the
        // assertions.
        AppHost.idle();
    }

    @Test
    public void dateDialogSeAbreEnHoyYAvisaASuPantalla() {
        new DateDialog().show(pantalla.getFragmentManager(), "fecha");
        // The fragment creates its dialog only after queued work runs.
        AppHost.idle();
        DatePicker dia = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The picker starts on today's date, compared in dd/MM/yyyy form.
        assertEquals(GssUtil.obtenerFechaHoy(), GssUtil.Num_aFecha(dia.getYear() * 10000 + (dia.getMonth() + 1) * 100 + dia.getDayOfMonth()));

        elegir(2026, 2, 5);
        assertEquals("05/03/2026", pantalla.fecha);
    }

    @Test
    public void unaFechaEnSusLimitesLlenaElCampoYOtraFueraAvisa() {
        EditText campo = new EditText(pantalla);
        ClassMyDatePickerDialog calendario = new ClassMyDatePickerDialog();
        // The dialog takes its context, target field, limits and error text from fields that must
        // be set before show.
        calendario.context = pantalla;
        calendario.control_fecha = campo;
        calendario.fecha_minima = "01/01/2026";
        calendario.fecha_maxima = "31/12/2026";
        calendario.mensaje_error_validar = "La fecha debe ser de 2026";

        calendario.show(pantalla.getFragmentManager(), "fecha");
        AppHost.idle();
        // January 7, 2026 lies within the limits, so the field is filled.
        elegir(2026, 0, 7);
        assertEquals("07/01/2026", campo.getText().toString());

        calendario.show(pantalla.getFragmentManager(), "fecha");
        AppHost.idle();
        // January 1, 2027 is past the maximum, so the field keeps its earlier value and the error
        // text appears as a toast.
        elegir(2027, 0, 1);
        assertEquals("07/01/2026", campo.getText().toString());
        assertEquals("La fecha debe ser de 2026", ShadowToast.getTextOfLatestToast());
    }
}
