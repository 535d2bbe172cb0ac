/*
 * Serializable record of an article line with four strings and three unit counts, built either
 * empty or from a positional JSON array.
 */
package globalsystem.crm.items;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaArticulosPtesServir implements Serializable {

	public String cdpd;
	public String cdar;
	public String ar_deno;	
	public String pd_fec;
	public int uds_ped;
	public int uds_ser;
	public int uds_ptes;
	
	public ItemListaArticulosPtesServir()
    {
		this.cdpd = "";
		this.cdar = "";
		this.ar_deno = "";	
		this.pd_fec = "";
		this.uds_ped = 0;
		this.uds_ser = 0;
		this.uds_ptes = 0;
    }
	
	/**
	 * Expects at least seven entries: indices 0 to 3 are read as strings and 4 to 6 as ints.
	 * uds_ptes is taken as given, not computed from uds_ped and uds_ser.
	 */
	public ItemListaArticulosPtesServir(JSONArray articulo) throws JSONException {
		this.cdpd = 	articulo.getString(0);
		this.cdar = 	articulo.getString(1);
		this.ar_deno = 	articulo.getString(2);
		this.pd_fec = 	articulo.getString(3);
		this.uds_ped = 	articulo.getInt(4);
		this.uds_ser = 	articulo.getInt(5);
		this.uds_ptes = articulo.getInt(6);
	}

}
