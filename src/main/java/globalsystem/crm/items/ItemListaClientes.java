/*
 * Serializable client record whose fields start as empty strings, zero numbers and empty lists. It
 * can be built empty, from three strings, or by walking a positional JSON array. The JSON
 * constructor reads each field in turn with a running index and hands each nested contact and
 * delegation array to ItemListaContactos and ItemListaDelegaciones, one item per inner array. Each
 * instance gets its own fresh lists.
 */
package globalsystem.crm.items;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaClientes implements Serializable {

	public String cdcl;
	public String cl_deno = "";
	public String cl_nom = "";
	public String cl_dom = "";
	public String cl_pob = "";
	public String cl_prov = "";
	public String cl_cdp = "";
	public String cl_tel = "";
	public String cl_fax = "";
	public String cl_ema = "";
	public String cl_web = "";
	public String cl_pais = "";
	public String cl_acti = "";
	public String cl_tipo = "";
	public String cl_obs = "";
	public String cl_ven = "";
	public String cl_zona = "";
	/**
	 * Field initializers run before any constructor body, so the three-string constructor still
	 * leaves every field it does not set as an empty string or empty list.
	 */
	public ArrayList<ItemListaContactos> cl_car = new ArrayList<ItemListaContactos>();
	public String cl_fpag = "";
	public double cl_lmc = 0;
	public double cl_cra = 0;
	public String cl_lat = "";
	public String cl_lon = "";
	public ArrayList<ItemListaDelegaciones> cl_del = new ArrayList<ItemListaDelegaciones>();
	public String cl_cif = "";
	public String cl_denofp = "";
	public String cl_tcdeno = "";
	
	public ItemListaClientes()
	{
		this.cdcl = "";
		this.cl_deno = "";
		this.cl_nom = "";
		this.cl_dom = "";
		this.cl_pob = "";
		this.cl_prov = "";
		this.cl_cdp = "";
		this.cl_tel = "";
		this.cl_fax = "";
		this.cl_ema = "";
		this.cl_web = "";
		this.cl_pais = "";
		this.cl_acti = "";
		this.cl_tipo = "";
		this.cl_obs = "";
		this.cl_ven = "";
		this.cl_zona = "";
		this.cl_car = new ArrayList<ItemListaContactos>();
		this.cl_fpag = "";
		this.cl_lmc = 0;
		this.cl_cra = 0;
		this.cl_lat = "";
		this.cl_lon = "";
		this.cl_del = new ArrayList<ItemListaDelegaciones>();
		this.cl_cif = "";	
		this.cl_denofp = "";	
		this.cl_tcdeno = "";	
	}
	
	public ItemListaClientes(String cdcl, String cl_deno, String cl_nom)
	{
		this.cdcl = cdcl;
		this.cl_deno = cl_deno;
		this.cl_nom = cl_nom;
	}
	
	public ItemListaClientes(JSONArray cliente) throws JSONException {

		// The index order must match the array layout: 0 to 16 are strings, 17 is the contact
		// list, 18 to 22 are cl_fpag, two doubles and the coordinates, 23 is the delegation list,
		// and 24 to 26 are the last strings, 27 entries in all.
		int index = 0;
		this.cdcl = cliente.getString(index++);
		this.cl_deno = cliente.getString(index++);
		this.cl_nom = cliente.getString(index++);
		this.cl_dom = cliente.getString(index++);
		this.cl_pob = cliente.getString(index++);
		this.cl_prov = cliente.getString(index++);
		this.cl_cdp = cliente.getString(index++);
		this.cl_tel = cliente.getString(index++);
		this.cl_fax = cliente.getString(index++);
		this.cl_ema = cliente.getString(index++);
		this.cl_web = cliente.getString(index++);
		this.cl_pais = cliente.getString(index++);
		this.cl_acti = cliente.getString(index++);
		this.cl_tipo = cliente.getString(index++);
		this.cl_obs = cliente.getString(index++);
		this.cl_ven = cliente.getString(index++);
		this.cl_zona = cliente.getString(index++);
		JSONArray contactos = cliente.getJSONArray(index++);
		this.cl_car = new ArrayList<ItemListaContactos>();
		for(int i = 0; i < contactos.length(); i++)
		{
			// Each element must itself be a JSONArray; any other element makes this cast throw
			// ClassCastException instead of JSONException.
			JSONArray contacto = (JSONArray) contactos.get(i);
			ItemListaContactos item = new ItemListaContactos(contacto);
			this.cl_car.add(item);
		}
		this.cl_fpag = cliente.getString(index++);
		// A missing or non-numeric entry here throws JSONException and no client is built.
		this.cl_lmc = cliente.getDouble(index++);
		this.cl_cra = cliente.getDouble(index++);
		this.cl_lat = cliente.getString(index++);
		this.cl_lon = cliente.getString(index++);
		JSONArray delegaciones = cliente.getJSONArray(index++);
		this.cl_del = new ArrayList<ItemListaDelegaciones>();
		for(int i = 0; i < delegaciones.length(); i++)
		{
			JSONArray delegacion = (JSONArray) delegaciones.get(i);
			ItemListaDelegaciones item = new ItemListaDelegaciones(delegacion);
			this.cl_del.add(item);
		}
		this.cl_cif = cliente.getString(index++);
		this.cl_denofp = cliente.getString(index++);
		this.cl_tcdeno = cliente.getString(index++);
	}
}
