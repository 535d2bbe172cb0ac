/*
 * Serializable order header with its line items, amounts and status. It can be built empty, from
 * five values, from every value, or from a 27-entry JSON array. Strings start empty and numbers
 * zero except where a constructor receives them. The JSON constructor turns index 9 into a fresh
 * list of ItemListaPedidosLin, each of which derives its own net and total. The header amounts are
 * read as stored in the array and are not recomputed from the lines here.
 */
package globalsystem.crm.items;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaPedidos implements Serializable {
	
	public String cdpd;
	public String pd_ccl;
	public String pd_nmcl;
	public String pd_vd;
	public String pd_vddeno;
	public String pd_am;
	public String pd_amdeno;
	public String pd_fsv;
	public String pd_nrf;
	/**
	 * The first two constructors create a new empty list. The full constructor stores the
	 * reference it is given, so the caller and this order share one list.
	 */
	public ArrayList<ItemListaPedidosLin> pd_lna;
	public double pd_dtg; //% de 1 linea
	public double pd_dtp; // % de e.comercial
	public String pd_dsc;
	public String pd_fp;
	public String pd_fpdeno;
	public String pd_obs;
	public String pd_firma;
	public String pd_del;
	public String pd_deldeno;
	public double pd_bruto;
	public double pd_tdg; //Importe del desc de 1 linea
	public double pd_tpp; //Importe del desc de e.comercial
	public double pd_neto;
	public double pd_impu;
	/**
	 * Boxed Double unlike the other amounts, so the short and full constructors store null if
	 * passed one, while the JSON constructor autoboxes the getDouble result.
	 */
	public Double pd_ttt; //Total del pedido
	public String pd_fec;
	public String pd_est;
	
	
	public ItemListaPedidos()
	{
		this.cdpd = "";
		this.pd_nmcl = "";
		this.pd_fec = "";
		this.pd_ttt = 0.0;
		this.pd_est = "";
		this.pd_ccl = "";
		this.pd_vd = "";
		this.pd_vddeno = "";
		this.pd_am = "";
		this.pd_amdeno = "";
		this.pd_fsv = "";
		this.pd_nrf = "";
		this.pd_lna = new ArrayList<ItemListaPedidosLin>();
		this.pd_dtg = 0.0;
		this.pd_dtp = 0.0;
		this.pd_dsc = "";
		this.pd_fp = "";
		this.pd_fpdeno = "";
		this.pd_obs = "";
		this.pd_firma = "";
		this.pd_del = "";
		this.pd_deldeno = "";
		this.pd_bruto = 0.0;
		this.pd_tdg = 0.0;
		this.pd_tpp = 0.0;
		this.pd_neto = 0.0;
		this.pd_impu = 0.0;
	}
	
	/**
	 * Sets these five values and defaults every other field to empty strings, zeros and an empty
	 * line list.
	 */
	public ItemListaPedidos(String cdpd, String 	pd_fec, String pd_nmcl, Double pd_ttt, String pd_est)
	{
		this.cdpd = cdpd;
		this.pd_nmcl = pd_nmcl;
		this.pd_fec = pd_fec;
		this.pd_ttt = pd_ttt;
		this.pd_est = pd_est;
		this.pd_ccl = "";
		this.pd_vd = "";
		this.pd_vddeno = "";
		this.pd_am = "";
		this.pd_amdeno = "";
		this.pd_fsv = "";
		this.pd_nrf = "";
		this.pd_lna = new ArrayList<ItemListaPedidosLin>();
		this.pd_dtg = 0.0;
		this.pd_dtp = 0.0;
		this.pd_dsc = "";
		this.pd_fp = "";
		this.pd_fpdeno = "";
		this.pd_obs = "";
		this.pd_firma = "";
		this.pd_del = "";
		this.pd_deldeno = "";
		this.pd_bruto = 0.0;
		this.pd_tdg = 0.0;
		this.pd_tpp = 0.0;
		this.pd_neto = 0.0;
		this.pd_impu = 0.0;
	}
	
	/**
	 * Argument order differs from field order: date, total and status come right after the code,
	 * and pd_nmcl follows pd_ccl.
	 */
	public ItemListaPedidos(String cdpd, 
			String 	pd_fec, 
			Double pd_ttt,
			String   pd_est,
			String  pd_ccl,
		    String  pd_nmcl,
		    String  pd_vd,
		    String  pd_vddeno,
		    String  pd_am,
		    String  pd_amdeno,
		    String  pd_fsv,
		    String  pd_nrf,
		    ArrayList<ItemListaPedidosLin>  pd_lna,
		    double  pd_dtg,
		    double  pd_dtp,
		    String  pd_dsc,
		    String  pd_fp,
		    String  pd_fpdeno,
		    String  pd_obs,
		    String  pd_firma,
		    String  pd_del,
		    String  pd_deldeno,
		    double pd_bruto,
		    double pd_tdg,
		    double pd_tpp,
		    double pd_neto,
		    double pd_impu)
	{
		this.cdpd = cdpd;
		this.pd_nmcl = pd_nmcl;
		this.pd_fec = pd_fec;
		this.pd_ttt = pd_ttt;
		this.pd_est = pd_est;
		this.pd_ccl = pd_ccl;
		this.pd_vd = pd_vd;
		this.pd_vddeno = pd_vddeno;
		this.pd_am = pd_am;
		this.pd_amdeno = pd_amdeno;
		this.pd_fsv = pd_fsv;
		this.pd_nrf = pd_nrf;
		this.pd_lna = pd_lna;
		this.pd_dtg = pd_dtg;
		this.pd_dtp = pd_dtp;
		this.pd_dsc = pd_dsc;
		this.pd_fp = pd_fp;
		this.pd_fpdeno = pd_fpdeno;
		this.pd_obs = pd_obs;
		this.pd_firma = pd_firma;
		this.pd_del = pd_del;
		this.pd_deldeno = pd_deldeno;
		this.pd_bruto = pd_bruto;
		this.pd_tdg = pd_tdg;
		this.pd_tpp = pd_tpp;
		this.pd_neto = pd_neto;
		this.pd_impu = pd_impu;
	}
	

	/**
	 * Indices follow the array layout: 0 to 8 are strings, 9 holds the nested lines, 10 and 11 are
	 * the two discount percentages, 12 to 18 are strings, 19 to 24 are amounts ending in the
	 * total, 25 is the date and 26 the status.
	 */
	public ItemListaPedidos(JSONArray pedido) throws JSONException {
		this.cdpd = pedido.getString(0);
		this.pd_ccl = pedido.getString(1);
		this.pd_nmcl = pedido.getString(2);
		this.pd_vd = pedido.getString(3);
		this.pd_vddeno = pedido.getString(4);
		this.pd_am = pedido.getString(5);
		this.pd_amdeno = pedido.getString(6);
		this.pd_fsv = pedido.getString(7);
		this.pd_nrf = pedido.getString(8);
		JSONArray lineas = pedido.getJSONArray(9);
		this.pd_lna = new ArrayList<ItemListaPedidosLin>();
		for(int i = 0; i < lineas.length(); i++)
		{
			// Each line must itself be a JSONArray; any other element makes this cast throw
			// ClassCastException rather than JSONException.
			JSONArray linea = (JSONArray) lineas.get(i);
			ItemListaPedidosLin item = new ItemListaPedidosLin(linea);
			this.pd_lna.add(item);
		}
		this.pd_dtg = pedido.getDouble(10);
		this.pd_dtp = pedido.getDouble(11);
		this.pd_dsc = pedido.getString(12);
		this.pd_fp = pedido.getString(13);
		this.pd_fpdeno = pedido.getString(14);
		this.pd_obs = pedido.getString(15);
		this.pd_firma = pedido.getString(16);
		this.pd_del = pedido.getString(17);
		this.pd_deldeno = pedido.getString(18);
		this.pd_bruto = pedido.getDouble(19);
		this.pd_tdg = pedido.getDouble(20);
		this.pd_tpp = pedido.getDouble(21);
		this.pd_neto = pedido.getDouble(22);
		this.pd_impu = pedido.getDouble(23);
		this.pd_ttt = pedido.getDouble(24);
		this.pd_fec = pedido.getString(25);
		this.pd_est = pedido.getString(26);
	}
}
