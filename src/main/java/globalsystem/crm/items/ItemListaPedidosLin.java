/*
 * Order line whose quantity, price, discount and tax rates are private so that each setter, and
 * the JSON constructor, reruns calcularTotales. This keeps net price, net amount and total in step
 * with the inputs. cdar, uds_serv and ar_deno are public and take no part in the totals.
 */
package globalsystem.crm.items;

import globalsystem.crm.common.GssUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaPedidosLin implements Serializable {

	public String cdar;
	private int uds;
	public int uds_serv;
	private double precio;
	private double dto;
	private double precio_neto;
	public String ar_deno;
	private double porc_iva = 0.0;
    private double porc_req = 0.0;
    private double neto;
    private double total;
    
    public ItemListaPedidosLin()
    {
		this.cdar = "";
		this.uds = 0;
		this.uds_serv = 0;
		this.precio = 0.0;
		this.dto = 0.0;
		this.precio_neto = 0.0;
		this.ar_deno = "";	
		this.porc_iva = 0.0;
	    this.porc_req = 0.0;
	    this.neto = 0.0;
	    this.total = 0.0;
    }

    /**
     * Reads indices 0 to 7. precio_neto, neto and total are not in the array; calcularTotales
     * derives them once all inputs are set.
     */
    public ItemListaPedidosLin(JSONArray lineaPed) throws JSONException {
		this.cdar = lineaPed.getString(0);
		this.uds = lineaPed.getInt(1);
		this.uds_serv = lineaPed.getInt(2);
		this.precio = lineaPed.getDouble(3);
		this.dto = lineaPed.getDouble(4);
		this.ar_deno = lineaPed.getString(5);	
		this.porc_iva = lineaPed.getDouble(6);	
		this.porc_req = lineaPed.getDouble(7);
		
		calcularTotales();
	}
	
	public int getUds() {
		return uds;
	}
	
	public void setUds(int uds){
		this.uds = uds;
		calcularTotales();
	}
	
	public double getPrecio() {
		return precio;
	}
	
	public void setPrecio(double precio) {
		this.precio = precio;
		calcularTotales();
	}
	
	public double getDto() {
		return dto;
	}
	
	public void setDto(double dto) {
		this.dto = dto;
		calcularTotales();
	}
	
	public void setPorcIva(double porc_iva){
		this.porc_iva = porc_iva;
		calcularTotales();
	}
	
	public void setPorcReq(double porc_req){
		this.porc_req = porc_req;
		calcularTotales();
	}
	
	public double getPorcIva(){
		return porc_iva;
	}
	
	public double getPorcReq(){
		return porc_req;
	}
	public double getPrecioNeto() {
		return precio_neto;
	}

	public double getTotal() {
		return total;
	}
	
	public double getNeto() {
		return neto;
	}
	
	/**
	 * Example: precio 10, dto 20 and uds 3 give precio_neto 8 and pass 24 to GssUtil.Round for
	 * neto. porc_iva 21 makes 29.04, and porc_req 5.2 then passes 30.55008 to GssUtil.Round for
	 * total. The tax step in between and precio_neto are not rounded.
	 */
	private void calcularTotales(){
		this.precio_neto = this.precio * (1 - (this.dto / 100.0));
		this.neto =  GssUtil.Round(precio_neto * uds,2);
		this.total =  this.neto * (1 + (this.porc_iva / 100.0));
		this.total = GssUtil.Round(this.total * (1 + (this.porc_req / 100.0)),2);
		
	}
}
