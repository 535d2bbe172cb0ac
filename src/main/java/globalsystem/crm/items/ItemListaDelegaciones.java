/*
 * Serializable delegation record of twelve strings. It is built with every field empty, from
 * twelve values in declaration order, or from a twelve-entry JSON array that ItemListaClientes
 * passes for each nested delegation.
 */
package globalsystem.crm.items;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaDelegaciones implements Serializable {

	public String nombre;
	public String fax;
	public String telefono;
	public String email;
	public String contacto;
	public String domicilio;
	public String poblacion;
	public String provincia_cod;
	public String provincia_deno;
	public String pais;
	public String vendedor_cod;
	public String vendedor_deno;
	
	public ItemListaDelegaciones()
    {
		this.nombre = "";
		this.fax = "";
		this.telefono = "";
		this.email = "";
		this.contacto = "";
		this.domicilio = "";
		this.poblacion = "";
		this.provincia_cod = "";
		this.provincia_deno = "";
		this.pais = "";
		this.vendedor_cod = "";
		this.vendedor_deno = "";
    }

    /**
     * Parameters follow declaration order, with fax before telefono, which differs from the JSON
     * layout below.
     */
    public ItemListaDelegaciones(String nombre, String fax, String telefono, String email, String contacto, String domicilio, String poblacion, String provincia_cod, String provincia_deno, String pais, String vendedor_cod, String vendedor_deno)
    {
		this.nombre = nombre;
		this.fax = fax;
		this.telefono = telefono;
		this.email = email;
		this.contacto = contacto;
		this.domicilio = domicilio;
		this.poblacion = poblacion;
		this.provincia_cod = provincia_cod;
		this.provincia_deno = provincia_deno;
		this.pais = pais;
		this.vendedor_cod = vendedor_cod;
		this.vendedor_deno = vendedor_deno;
    }
    
    /**
     * In the array, telefono is index 1 and fax is index 2, the reverse of the field and parameter
     * order, so keep that mapping in step with the array layout. Entries run from 0 to 11, so a
     * shorter array throws JSONException.
     */
    public ItemListaDelegaciones(JSONArray delegacion) throws JSONException
    {
		this.nombre = delegacion.getString(0);
		this.telefono = delegacion.getString(1);
		this.fax = delegacion.getString(2);
		this.email = delegacion.getString(3);
		this.contacto = delegacion.getString(4);
		this.domicilio = delegacion.getString(5);
		this.poblacion = delegacion.getString(6);
		this.provincia_cod = delegacion.getString(7);
		this.provincia_deno = delegacion.getString(8);
		this.pais = delegacion.getString(9);
		this.vendedor_cod = delegacion.getString(10);
		this.vendedor_deno = delegacion.getString(11);
    }
}
