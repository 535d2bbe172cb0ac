/*
 * Robolectric tests of the single-task screen, reached from the task list either by its new-task
 * button or by picking a listed task. Each test fills or edits the fields through the real pickers
 * and the client search screen, then saves. The result goes back to the list with
 * AppHost.devolver, and the list re-reads before the test checks the list and the calendar. hora
 * drives a time picker, and textos joins field texts so several fields compare in one assertion.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import globalsystem.crm.items.ItemListaCodDeno;
import globalsystem.crm.items.ItemListaTareas;
import host.AppHost;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TareaActivityTest extends ConServidor {

    /** Picks a time in the picker that the field opens, and accepts it. */
    static void hora(Activity a, int campo, int h, int m) {
        // The positive button applies the time. A time the screen rejects leaves the field as it
        // was, as the test below checks.
        a.findViewById(campo).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String textos(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Each text is followed by '|', so two empty fields give '||'.
        for (int id : ids) sb.append(TareasActivityTest.texto(a, id)).append('|');
        return sb.toString();
    }

    @Test
    public void unaTareaNuevaSeGrabaYSeVeEnLaListaYElCalendario() throws Exception {
        TareasActivity tareas = TareasActivityTest.abrirTareas();
        tareas.findViewById(R.id.BtnNuevaTarea).performClick();
        TareaActivity t = (TareaActivity) AppHost.siguiente(tareas);
        AppHost.conectar(t);
        Spinner tipos = t.findViewById(R.id.searchableSpinnerTareaTipoCod);
        // After the read, the type spinner holds six entries, and position 3 is the meeting type
        // chosen later.
        assertEquals(6, tipos.getCount());
        assertEquals("Reunión", ((ItemListaCodDeno) tipos.getItemAtPosition(3)).denominacion);

        // Saving with nothing filled marks the date and both time fields with an error.
        t.findViewById(R.id.buttonGuardar).performClick();
        for (int id : new int[]{R.id.editTextFecha, R.id.editTextHoraIni, R.id.editTextHoraFin})
            assertNotNull(((EditText) t.findViewById(id)).getError());

        // a day of this month other than today, so that its mark is the task's
        LocalDate f = LocalDate.now().withDayOfMonth(LocalDate.now().getDayOfMonth() == 28 ? 27 : 28);
        // getMonthValue is 1-based while the picker is 0-based, hence the minus one.
        t.findViewById(R.id.editTextFecha).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(f.getYear(), f.getMonthValue() - 1, f.getDayOfMonth());
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // With the end set to 10:00, a start of 11:00 is refused with a toast and the start stays
        // empty. A start of 09:30 is then accepted, and an end of 09:00 is refused, which leaves
        // 10:00.
        hora(t, R.id.editTextHoraFin, 10, 0);
        hora(t, R.id.editTextHoraIni, 11, 0);
        assertEquals("La hora de inicio no puede ser mayor que la hora de finalización.", ShadowToast.getTextOfLatestToast());
        hora(t, R.id.editTextHoraIni, 9, 30);
        hora(t, R.id.editTextHoraFin, 9, 0);
        assertEquals("La hora de finalización no puede ser menor que la hora de inicio.", ShadowToast.getTextOfLatestToast());
        assertEquals(f.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "|09:30|10:00|",
                textos(t, R.id.editTextFecha, R.id.editTextHoraIni, R.id.editTextHoraFin));
        // Ticking all-day clears both time fields.
        t.findViewById(R.id.checkBoxTodoDia).performClick();
        assertEquals("||", textos(t, R.id.editTextHoraIni, R.id.editTextHoraFin));

        // Tapping the client code opens the search screen. Once its search is answered, row 1 is
        // the client C0002, and devolver returns it to fill both code and name.
        t.findViewById(R.id.editTextClienteCod).performClick();
        Activity buscar = AppHost.siguiente(t);
        buscar.findViewById(R.id.buttonBuscar).performClick();
        AppHost.conectar(buscar);
        ((ListView) buscar.findViewById(R.id.listViewRegistros)).performItemClick(null, 1, 1);
        AppHost.devolver(buscar);
        assertEquals("C0002|Mesón La Cañada|", textos(t, R.id.editTextClienteCod, R.id.editTextClienteDeno));
        tipos.setSelection(3);
        ((EditText) t.findViewById(R.id.editTextAsunto)).setText("Llevar muestras");

        t.findViewById(R.id.buttonGuardar).performClick();
        AppHost.conectar(t);
        // The toast carries the new task number. It is captured in group 1 and later matched
        // against the saved item in the list.
        Matcher n = Pattern.compile("Tarea nº (\\d+) guardarda correctamente.").matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), n.matches());
        AppHost.devolver(t);
        AppHost.conectar(tareas);
        // The list, re-read after returning, contains the new subject. The loop then checks the
        // number, type name and client name that the list item carries for it.
        assertTrue(TareasActivityTest.asuntos(tareas).contains("Llevar muestras;"));
        ListView lista = tareas.findViewById(R.id.listViewTareas);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            ItemListaTareas item = (ItemListaTareas) lista.getAdapter().getItem(i);
            if (item.tac_asu.equals("Llevar muestras"))
                assertEquals(n.group(1) + " Reunión Mesón La Cañada", item.cdtac + " " + item.tac_tipcdeno + " " + item.tac_cldeno);
        }
        // The chosen day of the current month shows the task background.
        assertEquals(TareasActivityTest.TAREA, TareasActivityTest.color(TareasActivityTest.dia(tareas, f.getDayOfMonth())));
    }

    @Test
    public void unaTareaAbiertaDesdeLaListaSeCambiaYSeVeElCambio() throws Exception {
        TareasActivity tareas = TareasActivityTest.abrirTareas();
        // December 2026 (month 11) has a fixture task on the 17th. Clicking that day narrows the
        // list so that row 0 is that task.
        TareasActivityTest.irA(tareas, 2026, 11);
        TareasActivityTest.dia(tareas, 17).performClick();
        ((ListView) tareas.findViewById(R.id.listViewTareas)).performItemClick(null, 0, 0);
        TareaActivity t = (TareaActivity) AppHost.siguiente(tareas);
        AppHost.conectar(t);
        AppHost.conectar(t);
        // The fields show the stored task: a timed task from 11:00 to 12:30 for client C0003, with
        // type code PRE selected in the spinner.
        assertEquals("17/12/2026|11:00|12:30|C0003|Distribuciones Martínez e Hijos, S.A.|Presentación de producto|"
                + "Presentación de la nueva gama de conservas|", textos(t, R.id.editTextFecha, R.id.editTextHoraIni,
                R.id.editTextHoraFin, R.id.editTextClienteCod, R.id.editTextClienteDeno, R.id.editTextTareaTipoDeno, R.id.editTextAsunto));
        assertFalse(((CheckBox) t.findViewById(R.id.checkBoxTodoDia)).isChecked());
        assertEquals("PRE", ((ItemListaCodDeno) ((Spinner) t.findViewById(R.id.searchableSpinnerTareaTipoCod)).getSelectedItem()).codigo);

        ((EditText) t.findViewById(R.id.editTextAsunto)).setText("Presentación aplazada");
        // After the subject is edited and saved, the re-read list shows the new subject in the
        // slot the old one held among the month's four tasks.
        t.findViewById(R.id.buttonGuardar).performClick();
        AppHost.conectar(t);
        AppHost.devolver(t);
        AppHost.conectar(tareas);
        assertEquals("Visita de seguimiento;Llamar para confirmar pedido de Navidad;Presentación aplazada;Cobro de facturas pendientes;",
                TareasActivityTest.asuntos(tareas));
    }
}
