package globalsystem.crm.items;

/**
 * Fila de código y denominación, para listas y spinners de búsqueda.
 */
public class ItemListaCodDeno {

	public String codigo;
	public String denominacion;
	
	public ItemListaCodDeno(String codigo, String denominacion) {
		this.codigo = codigo;
		this.denominacion = denominacion;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getDenominacion() {
		return denominacion;
	}

}
