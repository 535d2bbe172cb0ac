/*
 * Checks how ItemListaPedidosLin works out a line's discounted unit price, its net amount rounded
 * to cents and its total with VAT and surcharge. Each setter changes one input, and the getters
 * reflect the new amounts.
 */
package globalsystem.crm.items;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemListaPedidosLinTest {

    static ItemListaPedidosLin linea(double precio, double dto, int uds, double iva, double req) {
        ItemListaPedidosLin l = new ItemListaPedidosLin();
        l.setPrecio(precio);
        l.setDto(dto);
        l.setUds(uds);
        l.setPorcIva(iva);
        l.setPorcReq(req);
        return l;
    }

    @Test
    public void netoConDescuentoYTotalConIvaYRecargo() {
        // 10 less 15% gives 8.5, and 2 units give 17. VAT at 4% adds 0.68 and the surcharge at
        // 0.5% adds 0.085, so 17.765 rounds to 17.77.
        ItemListaPedidosLin l = linea(10, 15, 2, 4, 0.5);
        assertEquals(8.5, l.getPrecioNeto(), 1e-9);
        assertEquals(17.0, l.getNeto(), 0);
        assertEquals(17.77, l.getTotal(), 0);
        l.setPorcReq(0);
        // With no surcharge the total is 17 + 0.68 = 17.68.
        assertEquals(17.68, l.getTotal(), 0);
        // every change recomputes: units, then discount
        l.setUds(3);
        // 3 × 8.5 = 25.5, and with 4% VAT that gives 26.52.
        assertEquals(25.5, l.getNeto(), 0);
        assertEquals(26.52, l.getTotal(), 0);
        l.setDto(0);
        // With no discount, 3 × 10 = 30, and with 4% VAT that gives 31.2.
        assertEquals(30.0, l.getNeto(), 0);
        assertEquals(31.2, l.getTotal(), 0);
        // the neto is rounded half up to cents: 3 x 0.5225 = 1.5675
        l = linea(0.55, 5, 3, 21, 0);
        assertEquals(1.57, l.getNeto(), 0);
        // 1.57 with 21% VAT is 1.8997, which rounds to 1.90.
        assertEquals(1.9, l.getTotal(), 0);
    }
}
