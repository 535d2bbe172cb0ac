/*
 * Serializable task record held as thirty public strings, all kept as text, so any date, time or
 * numeric value is neither parsed nor checked here. It can be built with every field empty, from
 * thirty values, or from a JSON array whose indices 0 to 29 follow the field declaration order.
 */
package globalsystem.crm.items;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListaTareas implements Serializable {

	public String cdtac;
	public String	tac_per;
	public String	tac_asu;
	public String	tac_fini;
	public String	tac_vto;
	public String	tac_fav;
	public String	tac_hav;
	public String	tac_obs;
	public String	tac_dhor;
	public String	tac_hhor;
	public String	tac_avi;
	public String	tac_col;
	public String	tac_tipo;
	public String	tac_pro;
	public String	tac_fcl;
	public String	tac_fecr;
	public String	tac_dhorr;
	public String	tac_hhorr;
	public String	tac_kms;
	public String	tac_diet;
	public String	tac_anot;
	public String	tac_tipc;
	public String	tac_ccl;
	public String	tac_finc;
	public String	tac_fcldeno;
	public String	tac_cldeno;
	public String	tac_tipcdeno;
	public String	tac_perdeno;
	public String	tac_est;
	public String	tac_anotdeno;
	

	/**
	 * Every field starts as an empty string, so a blank task can be read without null checks.
	 */
	public ItemListaTareas()
	{
		this.cdtac = "";
		this.tac_per = "";
		this.tac_asu = "";
		this.tac_fini = "";
		this.tac_vto = "";
		this.tac_fav = "";
		this.tac_hav = "";
		this.tac_obs = "";
		this.tac_dhor = "";
		this.tac_hhor = "";
		this.tac_avi = "";
		this.tac_col = "";
		this.tac_tipo = "";
		this.tac_pro = "";
		this.tac_fcl = "";
		this.tac_fecr = "";
		this.tac_dhorr = "";
		this.tac_hhorr = "";
		this.tac_kms = "";
		this.tac_diet = "";
		this.tac_anot = "";;
		this.tac_tipc = "";
		this.tac_ccl = "";
		this.tac_finc = "";
		this.tac_fcldeno = "";
		this.tac_cldeno = "";
		this.tac_tipcdeno = "";
		this.tac_perdeno = "";;
		this.tac_est = "";;
		this.tac_anotdeno = "";
	}

    /**
     * Arguments are stored as given, in the same order as the fields and the JSON indices, so a
     * null argument stays null.
     */
    public ItemListaTareas(String	cdtac,	
	String	tac_per	,
	String	tac_asu	,
	String	tac_fini,
	String	tac_vto	,
	String	tac_fav	,
	String	tac_hav	,
	String	tac_obs	,
	String	tac_dhor,
	String	tac_hhor	,
	String	tac_avi,
	String	tac_col	,
	String	tac_tipo,
	String	tac_pro	,
	String	tac_fcl	,
	String	tac_fecr,
	String	tac_dhorr,
	String	tac_hhorr,
	String	tac_kms	,
	String	tac_diet,
	String	tac_anot,
	String	tac_tipc,
	String	tac_ccl	,
	String	tac_finc,
	String	tac_fcldeno	,
	String	tac_cldeno,
	String	tac_tipcdeno,
	String	tac_perdeno	,
	String	tac_est	,
	String	tac_anotdeno)
	{
		this.cdtac = cdtac;
		this.tac_per = tac_per;
		this.tac_asu = tac_asu;
		this.tac_fini = tac_fini;
		this.tac_vto = tac_vto;
		this.tac_fav = tac_fav;
		this.tac_hav = tac_hav;
		this.tac_obs = tac_obs;
		this.tac_dhor = tac_dhor;
		this.tac_hhor = tac_hhor;
		this.tac_avi = tac_avi;
		this.tac_col = tac_col;
		this.tac_tipo = tac_tipo;
		this.tac_pro = tac_pro;
		this.tac_fcl = tac_fcl;
		this.tac_fecr = tac_fecr;
		this.tac_dhorr = tac_dhorr;
		this.tac_hhorr = tac_hhorr;
		this.tac_kms = tac_kms;
		this.tac_diet = tac_diet;
		this.tac_anot = tac_anot;;
		this.tac_tipc = tac_tipc;
		this.tac_ccl = tac_ccl;
		this.tac_finc = tac_finc;
		this.tac_fcldeno = tac_fcldeno;
		this.tac_cldeno = tac_cldeno;
		this.tac_tipcdeno = tac_tipcdeno;
		this.tac_perdeno = tac_perdeno;;
		this.tac_est = tac_est;;
		this.tac_anotdeno = tac_anotdeno;
	}

	
	/**
	 * Index n maps to the n-th declared field, so adding a field means shifting every later index
	 * here and the matching parameter in the full constructor. An array with fewer than thirty
	 * entries throws JSONException and no task is returned.
	 */
	public ItemListaTareas(JSONArray tarea) throws JSONException {
		this.cdtac = tarea.getString(0);
		this.tac_per = tarea.getString(1);
		this.tac_asu = tarea.getString(2);
		this.tac_fini = tarea.getString(3);
		this.tac_vto = tarea.getString(4);
		this.tac_fav = tarea.getString(5);
		this.tac_hav = tarea.getString(6);
		this.tac_obs = tarea.getString(7);
		this.tac_dhor = tarea.getString(8);
		this.tac_hhor = tarea.getString(9);
		this.tac_avi = tarea.getString(10);
		this.tac_col = tarea.getString(11);
		this.tac_tipo = tarea.getString(12);
		this.tac_pro = tarea.getString(13);
		this.tac_fcl = tarea.getString(14);
		this.tac_fecr = tarea.getString(15);
		this.tac_dhorr = tarea.getString(16);
		this.tac_hhorr = tarea.getString(17);
		this.tac_kms = tarea.getString(18);
		this.tac_diet = tarea.getString(19);
		// The extra semicolons here and at indices 27 and 28 are empty statements with no effect.
		this.tac_anot = tarea.getString(20);;
		this.tac_tipc = tarea.getString(21);
		this.tac_ccl = tarea.getString(22);
		this.tac_finc = tarea.getString(23);
		this.tac_fcldeno = tarea.getString(24);
		this.tac_cldeno = tarea.getString(25);
		this.tac_tipcdeno = tarea.getString(26);
		this.tac_perdeno = tarea.getString(27);;
		this.tac_est = tarea.getString(28);;
		this.tac_anotdeno = tarea.getString(29);
	}
	
	

}
