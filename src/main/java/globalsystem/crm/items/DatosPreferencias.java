/*
 * Holds two display flags in static fields shared by all callers; each setPreferencias call
 * overwrites both from the first two entries of a JSON array.
 */
package globalsystem.crm.items;

import org.json.JSONArray;
import org.json.JSONException;

public class DatosPreferencias {

	public static boolean mostrar_dto;
	public static boolean mostrar_total_linea;
	
	public static void setPreferencias(JSONArray prefs) throws JSONException{
		
		int index = 0;
		mostrar_dto = prefs.getBoolean(index++);
		mostrar_total_linea = prefs.getBoolean(index++);
	}
}
