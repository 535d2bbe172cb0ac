/*
 * Serializable record of eight public strings describing a pending action with its argument, date,
 * time, user, app version and coordinates. One constructor takes all eight values; the other sets
 * each to an empty string so no field starts null.
 */
package globalsystem.crm.items;

import java.io.Serializable;

public class ItemListaAccionesPtes implements Serializable {
	public String codigo;
	public String accion;
    public String arg;
    public String fecha;
    public String hora;
    public String usuario;
    public String version_app;
    public String coord_gps;
	
	/**
	 * Values are stored exactly as passed, so a null argument stays null.
	 */
	public ItemListaAccionesPtes(String codigo, String accion, String arg, String fecha, String hora, String usuario, String version_app, String coord_gps)
		{
			this.codigo = codigo;
			this.accion = accion;
		    this.arg = arg;
		    this.fecha = fecha;
		    this.hora = hora;
		    this.usuario = usuario;
		    this.version_app = version_app;
		    this.coord_gps = coord_gps;

		}
	
	 public ItemListaAccionesPtes()
	    {
			this.codigo = "";
			this.accion = "";
		    this.arg = "";
		    this.fecha = "";
		    this.hora = "";
		    this.usuario = "";
		    this.version_app = "";	
		    this.coord_gps = "";
	    }
}
