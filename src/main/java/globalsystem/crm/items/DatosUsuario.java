/*
 * Keeps one set of user data in static fields shared by all callers; they stay empty strings until
 * setDatosUsuario copies them from a JSON array.
 */
package globalsystem.crm.items;

import org.json.JSONArray;
import org.json.JSONException;

public class DatosUsuario {

	public static String cdvd = "";
	public static String cdpe = "";
	public static String vd_pass = "";
	public static String vd_cdver = "";
	public static String usuario_gsbase = "";	
	public static String vd_deno = "";
	public static String vd_alm = "";
	public static String vd_amdeno = "";

	
	/**
	 * Reads indices 0 to 7 in the order below; an array with fewer than eight entries throws
	 * JSONException part way, leaving the earlier fields already overwritten.
	 */
	public static void setDatosUsuario(JSONArray datos) throws JSONException{
		
		int index = 0;
		cdvd = datos.getString(index++);
		cdpe = datos.getString(index++);
		vd_pass = datos.getString(index++);
		vd_cdver = datos.getString(index++);
		usuario_gsbase = datos.getString(index++);
		vd_deno = datos.getString(index++);
		vd_alm = datos.getString(index++);
		vd_amdeno = datos.getString(index++);
	}

}
