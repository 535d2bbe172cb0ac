/*
 * Checks the month grid of the tasks screen. assertMes compares the title and all 42 cells with a
 * month computed by java.time. The test steps forward until it reaches January, then back until a
 * month that starts on Sunday, checking every month on the way and, at the end, the list heading.
 */
package globalsystem.crm;

import static org.junit.Assert.assertEquals;

import host.AppHost;

import java.time.DayOfWeek;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;

public class GssCalendarTest extends ConServidor {

    /** The month's name and year, and its days from the column of the 1st (Monday first), the other cells blank. */
    static void assertMes(TareasActivity t, YearMonth m) {
        String nombre = m.getMonth().getDisplayName(TextStyle.FULL, new Locale("es")).toUpperCase(Locale.ROOT);
        assertEquals(nombre + " " + m.getYear(), TareasActivityTest.texto(t, R.id.buttonMesAnno));
        // getValue runs from 1 for Monday to 7 for Sunday, so Monday is column 0. For example, a
        // month that starts on Wednesday gives col 2: cells 0 and 1 stay blank and cell 2 shows
        // "1".
        int col = m.atDay(1).getDayOfWeek().getValue() - 1;
        // 42 cells are six rows of seven. A 31-day month that starts on Sunday fills cells 6 to
        // 36.
        for (int i = 0; i < 42; i++) {
            int d = i - col + 1;
            assertEquals(m + " celda " + i, d >= 1 && d <= m.lengthOfMonth() ? String.valueOf(d) : "",
                    TareasActivityTest.celda(t, i).getText().toString());
        }
    }

    @Test
    public void losMesesEmpiezanEnLunesYLasFlechasPasanDeAno() throws Exception {
        TareasActivity t = TareasActivityTest.abrirTareas();
        YearMonth m = YearMonth.now();
        assertMes(t, m);
        // The do-while makes at least one step even when the current month is January, so the
        // forward run always ends in the next year's January.
        do {
            t.findViewById(R.id.imageButtonMesSiguiente).performClick();
            // Each arrow click sends a request for the new month, which is answered before the
            // grid is read.
            AppHost.conectar(t);
            m = m.plusMonths(1);
            assertMes(t, m);
        } while (m.getMonthValue() != 1);
        // back over the year end, and on to a month that starts on Sunday (last column)
        do {
            t.findViewById(R.id.imageButtonMesPrevio).performClick();
            AppHost.conectar(t);
            m = m.minusMonths(1);
            assertMes(t, m);
        } while (m.atDay(1).getDayOfWeek() != DayOfWeek.SUNDAY);
        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // The heading spans from the first to the last day of the shown month.
        assertEquals("Listado de tareas del " + m.atDay(1).format(dmy) + " al " + m.atEndOfMonth().format(dmy),
                TareasActivityTest.texto(t, R.id.textViewTareas));
    }
}
