/*
 * Robolectric tests and shared helpers for the task list and its month calendar. abrirTareas
 * reaches the screen from the main menu and lets its first read complete. irA steps the month
 * arrows, waiting for each month's read, and celda and dia find calendar cells by generated id and
 * by shown number. color, texto and asuntos read back what the screen shows, and TareaActivityTest
 * reuses these helpers and the colour constants.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import globalsystem.crm.common.GssUtil;
import globalsystem.crm.items.ItemListaTareas;
import host.AppHost;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TareasActivityTest extends ConServidor {

    /**
     * These are the backgrounds the tests expect: TAREA on a day with tasks, HOY on today, DIA on
     * a plain day of the month.
     */
    static final int TAREA = 0xFF9999FF, HOY = 0xFFFFFFCC, DIA = 0xFFEEEEEE;

    /** Ana's task list, opened from the main screen, with its read answered. */
    static TareasActivity abrirTareas() throws Exception {
        MainActivity main = entrar("ana", "ana123");
        main.findViewById(R.id.buttonTareas).performClick();
        TareasActivity tareas = (TareasActivity) AppHost.siguiente(main);
        AppHost.conectar(tareas);
        return tareas;
    }

    /** Moves the calendar with its arrows to month mes (0-11) of ano, each month read as the screen reads it. */
    static void irA(TareasActivity t, int ano, int mes) throws Exception {
        // d is the distance in months. For example, from month 5 of 2026 to month 11 of 2026 it is
        // 2026*12+11 - (2026*12+5) = 6, so six clicks on the next arrow follow. d is recomputed
        // from the screen's ano and mes after each read, so the loop ends only once the screen
        // reaches the target month.
        for (int d; (d = ano * 12 + mes - t.ano * 12 - t.mes) != 0; AppHost.conectar(t))
            t.findViewById(d > 0 ? R.id.imageButtonMesSiguiente : R.id.imageButtonMesPrevio).performClick();
    }

    /** Cell i (0-41, row by row) of the calendar. */
    static TextView celda(Activity a, int i) {
        // The grid is 6 rows of 7, and cell i has the id cell<row><column>; for example, i = 15
        // gives cell21.
        return a.findViewById(a.getResources().getIdentifier("cell" + i / 7 + i % 7, "id", a.getPackageName()));
    }

    static TextView dia(Activity a, int dia) {
        // Returns the first of the 42 cells whose text is the number, and fails the test when no
        // cell shows it.
        for (int i = 0; i < 42; i++)
            if (celda(a, i).getText().toString().equals(String.valueOf(dia))) return celda(a, i);
        throw new AssertionError("El calendario no muestra el día " + dia);
    }

    static int color(View v) {
        // Only a plain ColorDrawable background can be read this way; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Subjects of the listed tasks, in their order. */
    static String asuntos(Activity a) {
        ListView lista = a.findViewById(R.id.listViewTareas);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            sb.append(((ItemListaTareas) lista.getAdapter().getItem(i)).tac_asu).append(';');
        return sb.toString();
    }

    @Test
    public void laListaYElCalendarioMuestranLasTareasDelMesElegido() throws Exception {
        TareasActivity t = abrirTareas();
        String mesActual = "Listado de tareas del " + GssUtil.obtenerFechaInicioMesActual() + " al " + GssUtil.obtenerFechaFinMesActual();
        assertEquals(mesActual, texto(t, R.id.textViewTareas));
        // peekNextStartedActivity checks without consuming, so null means opening the list started
        // no other screen.
        assertNull("solo una lectura al abrir", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        irA(t, 2026, 11);
        assertEquals("DICIEMBRE 2026", texto(t, R.id.buttonMesAnno));
        assertEquals("Visita de seguimiento;Llamar para confirmar pedido de Navidad;Presentación de la nueva gama de conservas;"
                + "Cobro de facturas pendientes;", asuntos(t));
        // Days 2 and 22 have tasks, and day 3 has none.
        assertEquals(TAREA, color(dia(t, 2)));
        assertEquals(TAREA, color(dia(t, 22)));
        assertEquals(DIA, color(dia(t, 3)));

        // Clicking a day narrows both the heading and the list to that date, leaving one task.
        dia(t, 10).performClick();
        assertEquals("Listado de tareas del día 10/12/2026", texto(t, R.id.textViewTareas));
        assertEquals("Llamar para confirmar pedido de Navidad;", asuntos(t));

        // Each switch triggers a re-read. The list becomes three subjects and then two, and it is
        // no longer just the single task of day 10.
        t.findViewById(R.id.switchMostrarAcabadas).performClick();
        AppHost.conectar(t);
        assertEquals("Llamar para confirmar pedido de Navidad;Presentación de la nueva gama de conservas;Cobro de facturas pendientes;", asuntos(t));
        t.findViewById(R.id.switchMostrarAsignadas).performClick();
        AppHost.conectar(t);
        assertEquals("Presentación de la nueva gama de conservas;Cobro de facturas pendientes;", asuntos(t));

        // One step back lands on November, and the heading covers its 1st to its 30th.
        t.findViewById(R.id.imageButtonMesPrevio).performClick();
        AppHost.conectar(t);
        assertEquals("NOVIEMBRE 2026", texto(t, R.id.buttonMesAnno));
        assertEquals("Listado de tareas del 01/11/2026 al 30/11/2026", texto(t, R.id.textViewTareas));

        // The today button returns to the current month, and today's cell takes the HOY colour.
        t.findViewById(R.id.buttonFechaHoy).performClick();
        AppHost.conectar(t);
        assertEquals(mesActual, texto(t, R.id.textViewTareas));
        assertEquals(HOY, color(dia(t, LocalDate.now().getDayOfMonth())));

        // The toggle hides the calendar with GONE, not INVISIBLE, and a second click shows it
        // again.
        t.findViewById(R.id.buttonMostrarOcultarCalendario).performClick();
        assertEquals(View.GONE, t.findViewById(R.id.layoutCalendar).getVisibility());
        t.findViewById(R.id.buttonMostrarOcultarCalendario).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.layoutCalendar).getVisibility());
    }
}
