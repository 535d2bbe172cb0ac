package globalsystem.crm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GssUtilTest {

    /** The calendar builds d/m/yyyy, the list and the server give dd/MM/yyyy: both must give the same yyyymmdd. */
    @Test
    public void lasFechasSeComparanComoNumerosAnoMesDia() {
        assertEquals(20260305, GssUtil.Fecha_aNum("5/3/2026"));
        assertEquals(20260305, GssUtil.Fecha_aNum("05/03/2026"));
        assertEquals("05/03/2026", GssUtil.Num_aFecha(20260305));
        assertEquals("31/12/2026", GssUtil.Num_aFecha(GssUtil.Fecha_aNum("31/12/2026")));
        assertTrue(GssUtil.Fecha_aNum("31/12/2026") < GssUtil.Fecha_aNum("1/1/2027"));
        assertTrue(GssUtil.Fecha_aNum("30/11/2026") < GssUtil.Fecha_aNum("1/12/2026"));
        assertEquals(0, GssUtil.Fecha_aNum(""));
    }
}
