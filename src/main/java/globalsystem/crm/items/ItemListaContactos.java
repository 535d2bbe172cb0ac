/*
 * Serializable contact record of four strings, built empty, from four values, or from the first
 * four entries of a JSON array.
 */
package globalsystem.crm.items;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaContactos implements Serializable {

	public String nombre;
	public String cargo;
	public String telefono;
	public String email;
	
	public ItemListaContactos() {
		this.nombre = "";
		this.cargo = "";
		this.telefono = "";
		this.email = "";	
	}
	
	public ItemListaContactos(String nombre, String cargo, String telefono, String email) {
		this.nombre = nombre;
		this.cargo = cargo;
		this.telefono = telefono;
		this.email = email;	
	}

	/**
	 * ItemListaClientes calls this for each nested contact; an array with fewer than four entries
	 * throws JSONException.
	 */
	public ItemListaContactos(JSONArray contacto) throws JSONException {
		this.nombre = contacto.getString(0);
		this.cargo = contacto.getString(1);
		this.telefono = contacto.getString(2);
		this.email = contacto.getString(3);
	}
	

}
