/*
 * Keeps the app's local SQLite store: a singleton SQLiteOpenHelper that creates eleven
 * string-keyed tables, with generic helpers that read, insert, update and delete rows by their id
 * column. A static dictionary maps each table to its ordered, space-separated field list. The row
 * helpers, rg_vacio and the export methods take their columns and positional order from it, with
 * "0" standing for the id column. Many helpers take an optional open SQLiteDatabase; given null
 * they open and close their own. Pending actions and files get ids from u_libre and are exported
 * as JSON; failures are reported through lastError.
 */
package globalsystem.crm.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import globalsystem.crm.common.GssUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sqliteDatabase extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "data.db";
    /**
     * Passed to the helper; raising it makes onUpgrade drop and recreate every table, so all local
     * rows on the device are lost, pending actions and files included.
     */
    protected static int DATABASE_VERSION = 10;
    /**
     * Message of the most recent caught failure, overwritten by each failing helper and cleared
     * only by grabarRegistro after a successful update; callers read it after a -1 or empty
     * result.
     */
    public String lastError = "";
    private static SQLiteDatabase sdb;

    /**
     * Static, so it is shared by every instance and rebuilt by each constructor call. The order of
     * names per table is the positional order that insertarRegistro and actualizarRegistro expect
     * in their Datos arrays.
     */
    public static HashMap<String, String> dct_campos;

    public Context contexto;
    /**
     * Single shared helper handed out by getInstance.
     */
    private static sqliteDatabase sInstance;

    public sqliteDatabase(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contexto = context;
        // Fills the field dictionary here so it is ready before any read or write helper looks a
        // table up.
        InicializarDiccionarios();

    }

    public void onCreate(SQLiteDatabase db) {

        // Runs only when the helper opens a database file that has no schema yet.
        CreateTables(db);

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tables are dropped first because CreateTables uses plain CREATE TABLE, which throws if a
        // table already exists; no rows are migrated.
        DropTables(db);
        CreateTables(db);

    }

    /**
     * Every column is VARCHAR and every table keys on a string id, so ids compare as text.
     * Precondition: none of these tables may exist yet, otherwise the first CREATE TABLE throws.
     */
    public void CreateTables(SQLiteDatabase db) {

        //TABLAS PARA LAS ACCIONES PENDIENTES
        // Tabla acciones pendientes.
        db.execSQL("CREATE TABLE acciones_ptes (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "ACCION VARCHAR(400), " +					//ACCION
                "ARG VARCHAR(4000), " +						//ARG
                "FECHA VARCHAR(40), " +						//FECHA
                "HORA VARCHAR(40), " +						//HORA
                "USUARIO VARCHAR(40), " +					//USUARIO
                "VERSION_APP VARCHAR(40), " +				//VERSION_APP
                "COORD_GPS VARCHAR(400))");					//COORD_GPS

        // Tabla ficheros pendientes.
        db.execSQL("CREATE TABLE ficheros_ptes (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "RUTA_FICHERO VARCHAR(4000), " +			//RUTA_FICHERO
                "ACCION_PTE_ID VARCHAR(10), " +				//ACCION_PTE_ID
                "FECHA VARCHAR(40), " +						//FECHA
                "HORA VARCHAR(40), " +						//HORA
                "USUARIO VARCHAR(40), " +					//USUARIO
                "VERSION_APP VARCHAR(40), " +				//VERSION_APP
                "COORD_GPS VARCHAR(400), " +				//COORD_GPS
                "ENLACES_ADJUNTOS VARCHAR(4000))");			//ENLACES_ADJUNTOS

        // Tabla usuarios.
        db.execSQL("CREATE TABLE usuarios (" +
                "id VARCHAR(40) PRIMARY KEY, " +			//ID
                "NOMBRE VARCHAR(150), " +					//NOMBRE
                "PASSWORD VARCHAR(40), " +					//PASSWORD
                "PERMISOS VARCHAR(4000))");					//PERMISOS

        // Tabla proveedores.
        db.execSQL("CREATE TABLE proveedores (" +
                "id VARCHAR(5) PRIMARY KEY, " +				//ID
                "PR_DENO VARCHAR(150), " +					//PR_DENO
                "PR_NOM VARCHAR(150), " +					//PR_NOM
                "PR_TEL VARCHAR(25), " +					//PR_TEL
                "PR_CIF VARCHAR(15), " +					//PR_CIF
                "PR_EMA VARCHAR(40), " +					//PR_EMA
                "PR_LAT VARCHAR(40), " +					//PR_LAT
                "PR_LON VARCHAR(40))");						//PR_LON

        // Tabla artículos.
        db.execSQL("CREATE TABLE articulos (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "AR_DENO VARCHAR(150), " +					//AR_DENO
                "AR_UDC VARCHAR(40), " +					//AR_UDC
                "AR_UDB VARCHAR(40), " +					//AR_UDB
                "AR_UDP VARCHAR(40), " +					//AR_UDP
                "AR_POP VARCHAR(4000))");					//AR_POP

        // Tabla fincas.
        db.execSQL("CREATE TABLE fincas (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "FI_DENO VARCHAR(150))");					//FI_DENO

        // Tabla seleccion_publi.
        db.execSQL("CREATE TABLE seleccion_publi (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "SEPU_CDSEL VARCHAR(150), " +				//SEPU_CDSEL
                "SEPU_LNA VARCHAR(4000))");					//SEPU_LNA

        // Tabla calidades.
        db.execSQL("CREATE TABLE calidades (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "CAL_DENO VARCHAR(40))");					//CAL_DENO

        // Tabla parámetros.
        db.execSQL("CREATE TABLE parametros (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "valor VARCHAR(4000), " +					//VALOR
                "P_PRVI VARCHAR(40), " +					//P_PRVI
                "P_FTPSERV VARCHAR(400), " +				//P_FTPSERV
                "P_FTPUSER VARCHAR(400), " +				//P_FTPUSER
                "P_FTPPASS VARCHAR(400), " +				//P_FTPPASS
                "P_FTPPORT VARCHAR(400))");					//P_FTPPORT

        // Tabla encargos pendientes de sincronizar.
        db.execSQL("CREATE TABLE encargos_new (" +
                "id VARCHAR(10) PRIMARY KEY, " +			//ID
                "ENG_FIRMADO VARCHAR(1))");					//ENG_FIRMADO

        // Tabla clientes pendientes de sincronizar.
        db.execSQL("CREATE TABLE clientes_new (" +
                "id VARCHAR(10) PRIMARY KEY)");				//ID

    }

    /**
     * IF EXISTS lets this run on a schema where some tables are missing; the list must name every
     * table CreateTables creates, or onUpgrade's recreate will fail on the leftover one.
     */
    private void DropTables(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS acciones_ptes");
        db.execSQL("DROP TABLE IF EXISTS ficheros_ptes");
        db.execSQL("DROP TABLE IF EXISTS usuarios");
        db.execSQL("DROP TABLE IF EXISTS proveedores");
        db.execSQL("DROP TABLE IF EXISTS articulos");
        db.execSQL("DROP TABLE IF EXISTS fincas");
        db.execSQL("DROP TABLE IF EXISTS seleccion_publi");
        db.execSQL("DROP TABLE IF EXISTS calidades");
        db.execSQL("DROP TABLE IF EXISTS parametros");
        db.execSQL("DROP TABLE IF EXISTS encargos_new");
        db.execSQL("DROP TABLE IF EXISTS clientes_new");

    }

    private void InicializarDiccionarios() {
        /*Esta funcion se usara para inicializar los diccionarios de campos y otros que sean necesarios para el funcionamiento de la App.*/

        try {
            // Diccionario de campos.
            dct_campos = new HashMap<String, String>();
            // These first three tables name their key column "id" directly, so p_actu writes the
            // id from the map it is given instead of from its cod argument.
            dct_campos.put("acciones_ptes", "id ACCION ARG FECHA HORA USUARIO VERSION_APP COORD_GPS");
            // ENLACES_ADJUNTOS is not listed, so no dictionary-driven read, write or export ever
            // touches that column.
            dct_campos.put("ficheros_ptes", "id RUTA_FICHERO ACCION_PTE_ID FECHA HORA USUARIO VERSION_APP COORD_GPS");
            dct_campos.put("usuarios", "id NOMBRE PASSWORD PERMISOS");
            // From here each list starts with "0", the marker the helpers replace with "id" when
            // building queries.
            dct_campos.put("proveedores", "0 PR_DENO PR_NOM PR_TEL PR_CIF PR_EMA PR_LAT PR_LON");
            dct_campos.put("articulos", "0 AR_DENO AR_UDC AR_UDB AR_UDP AR_POP");
            dct_campos.put("fincas", "0 FI_DENO");
            dct_campos.put("seleccion_publi", "0 SEPU_CDSEL SEPU_LNA");
            dct_campos.put("calidades", "0 CAL_DENO");
            // encargos_new and clientes_new have no entry, so any helper that looks up the
            // dictionary fails on them and ends in its catch block.
            dct_campos.put("parametros", "0 P_PRVI P_FTPSERV P_FTPPORT P_FTPUSER P_FTPPASS");

        } catch (Exception Ex) {
            // Errors are only shown to the user; the constructor carries on with whatever entries
            // were stored.
            Toast.makeText(contexto, Ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public HashMap<String, String> lee(String tabla, String codigo) {

        /*Esta función lee todos los datos de la tabla donde id = codigo, y los devuelve en un diccionario con formato campo-dato_leido.
        Si todas las tablas tienen el campo id, no es necesario que se pase el nombre del campo que se quiere leer.
        El diccionario de campos tiene un formato especial que sirve para especificar que el primer campo de la tabla se utiliza como id:
        tabla (id) -> 0 campo1 campo2 etc...
        En el diccionario de tablas, en lugar del nombre del primer campo de la tabla tiene que indicarse 0.*/

        return lee(null, tabla, codigo);

    }

    /**
     * Null SQLDB means this call opens a readable database and closes it in finally; a connection
     * passed in is left open, so a caller can share one connection across several helper calls.
     */
    public HashMap<String, String> lee(SQLiteDatabase SQLDB, String tabla, String codigo) {

        HashMap<String, String> RetVal = new HashMap<String, String>();
        int i;
        Boolean bFoundReg;
        SQLiteDatabase db;
        String QRY_CAMPOS;
        boolean bOpenDB = false;

        if (SQLDB == null) {

            db = this.getReadableDatabase();
            bOpenDB = true;

        } else {

            db = SQLDB;

        }

        try {

            // An unknown table gives a null field list, whose split throws; the catch records it
            // in lastError and the method returns an empty map.
            QRY_CAMPOS = dct_campos.get(tabla);
            String[] Campos = QRY_CAMPOS.split(" ", -1);

            for (i = 0; i < Campos.length; i++) {

                // The "0" marker is turned into the real key column name, so the returned map
                // always keys the id as "id".
                if (Campos[i].compareTo("0") == 0) {

                    Campos[i] = "id";

                }

            }

            //Obtenemos los datos de la tabla.
            Cursor cursor = db.query(tabla, Campos, "id = ?", new String[]{codigo}, null, null, null);
            // Only the first matching row is read; with id as primary key there is at most one. No
            // match leaves the result empty.
            bFoundReg = cursor.moveToFirst();

            if (bFoundReg) {

                for (i = 0; i < Campos.length; i++) {

                    //Recorremos todos los campos leidos y los pasamos al diccionario de resultado.
                    String Dato = (cursor.isNull(i) ? "" : cursor.getString(i));
                    RetVal.put(Campos[i], Dato);

                }
            }

            cursor.close();

        } catch (Exception Ex) {

            // The table and code are appended so the logged error identifies which lookup failed.
            lastError = Ex.toString() + "; tabla => " + tabla + "; codigo => " + codigo;

        } finally {

            // Only a connection opened by this call is closed.
            if (bOpenDB) {

                db.close();

            }

        }

        return RetVal;

    }

    public long EliminarRegistro(String tabla, String codigo) {

        //esta función sirve para eliminar un registro de una tabla.

        return EliminarRegistro(null, tabla, codigo);

    }

    /**
     * Returns the number of rows deleted, 0 when no row has that id, or -1 when the delete throws;
     * with a null SQLDB it opens and closes its own writable connection.
     */
    public long EliminarRegistro(SQLiteDatabase SQLDB, String tabla, String codigo) {

        //esta función sirve para eliminar un registro de una tabla.

        long RetVal = 0;
        SQLiteDatabase db;
        boolean bOpenDB = false;

        if (SQLDB == null) {

            db = this.getWritableDatabase();
            bOpenDB = true;

        } else {

            db = SQLDB;

        }

        if (db != null) {

            try {

                //Eliminamos el registro de la tabla donde id = codigo.
                String[] WhereArgs = {codigo};
                RetVal = db.delete(tabla, "id = ?", WhereArgs);

            } catch (Exception ex) {

                lastError = "EliminarRegistro => " + ex.toString();
                RetVal = -1;

            } finally {

                if (bOpenDB) {

                    db.close();

                }
            }
        }

        return RetVal;

    }

    public long grabarRegistro(String Tabla, String[] Datos) {

        /*Esta función sirve para grabar un registro en la base de datos, tanto si es nuevo como si es una actualización de datos.
        Como el primer campo de las tablas siempre es el id, se usa como campo en el que buscar para saber si el registro esta guardado o no.*/

        return grabarRegistro(null, Tabla, Datos);

    }

    /**
     * Tries an insert first; insertOrThrow fails on an existing primary key and insertarRegistro
     * turns that into -1, which triggers the update. For example an existing id yields -1 from the
     * insert, then 1 from the update.
     */
    public long grabarRegistro(SQLiteDatabase SQLDB, String Tabla, String[] Datos) {

        /*Esta función sirve para grabar un registro en la base de datos, tanto si es nuevo como si es una actualización de datos.
        Como el primer campo de las tablas siempre es el id, se usa como campo en el que buscar para saber si el registro esta guardado o no.*/

        long lResult = insertarRegistro(SQLDB, Tabla, Datos);

        // Also reached when the insert returned 0 because Datos was empty or its first element was
        // ""; the update then returns 0 for the same reason.
        if (lResult <= 0) {

            lResult = actualizarRegistro(SQLDB, Tabla, Datos);

            if (lResult > 0) {

                // Clears the duplicate-key message left by the failed insert, since the record was
                // saved after all.
                lastError = "";

            }

        }

        return lResult;

    }

    public long insertarRegistro(SQLiteDatabase SQLDB, String tabla, String[] Datos) {

        //Insertar un registro en la tabla indicada.

        return insertarRegistro(SQLDB, tabla, Datos, 0);

    }

    public long insertarRegistro(String tabla, String[] Datos) {

        //Insertar un registro en la tabla indicada.

        return insertarRegistro(null, tabla, Datos, 0);

    }

    /**
     * Datos is positional: field i of the table's dictionary list takes Datos[i + iOffSet]. For
     * example with proveedores and iOffSet 1, id takes Datos[1], PR_DENO takes Datos[2] and so on.
     * A shorter array throws and returns -1. Returns the new rowid, 0 when nothing was tried, or
     * -1 on failure.
     */
    public long insertarRegistro(SQLiteDatabase SQLDB, String tabla, String[] Datos, int iOffSet) {

        //Insertar un registro en la tabla indicada.

        long RetVal = 0;
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if (Datos.length > 0) {

            // The emptiness check looks at Datos[0] regardless of iOffSet; an empty first element
            // skips the insert and returns 0.
            if (Datos[0].compareTo("") != 0) {

                if (SQLDB == null) {

                    db = this.getWritableDatabase();
                    bOpenDB = true;

                } else {

                    db = SQLDB;

                }

                if (db != null) {

                    String QRY_CAMPOS = "";

                    try {

                        QRY_CAMPOS = dct_campos.get(tabla);
                        ContentValues reg = new ContentValues();
                        String[] Campos = QRY_CAMPOS.split(" ", -1);

                        for (int i = 0; i < Campos.length; i++) {

                            if (Campos[i].compareTo("0") == 0) {

                                Campos[i] = "id";

                            }

                            // Every value passes through ConvertirHtml2Ascii, so a null element
                            // throws and the insert returns -1.
                            String Dato = ConvertirHtml2Ascii(Datos[i + iOffSet]);
                            reg.put(Campos[i], Dato);

                        }

                        // Insertar los datos en la tabla.
                        RetVal = db.insertOrThrow(tabla, null, reg);

                    } catch (Exception ex) {

                        // The whole Datos array is joined into the message so the failing row can
                        // be reconstructed from lastError.
                        lastError = ex.toString() + "; tabla => " + tabla + "; campos => " + QRY_CAMPOS + "; datos => " + TextUtils.join(",", Datos);
                        RetVal = -1;

                    } finally {

                        if (bOpenDB) {

                            db.close();

                        }

                    }
                }
            }
        }

        return RetVal;

    }

    public long actualizarRegistro(SQLiteDatabase SQLDB, String Tabla, String[] Datos) {

        //Actualizar un registro en la tabla indicada.

        return actualizarRegistro(SQLDB, Tabla, Datos, 0);

    }

    public long actualizarRegistro(String Tabla, String[] Datos) {

        //Actualizar un registro en la tabla indicada.

        return actualizarRegistro(null, Tabla, Datos, 0);

    }

    /**
     * Same positional mapping as insertarRegistro. The row is matched on Datos[iOffSet], the value
     * that also fills the first field, so the key is rewritten with its own value. Returns rows
     * updated (0 if none matched) or -1 on error.
     */
    public long actualizarRegistro(SQLiteDatabase SQLDB, String Tabla, String[] Datos, int iOffSet) {

        //Actualizar un registro en la tabla indicada.

        long RetVal = 0;
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if (Datos.length > 0 && Datos[0].compareTo("") != 0) {

            if (SQLDB == null) {

                db = this.getWritableDatabase();
                bOpenDB = true;

            } else {

                db = SQLDB;

            }

            if (db != null) {

                String QRY_CAMPOS = "";

                try {

                    QRY_CAMPOS = dct_campos.get(Tabla);
                    ContentValues reg = new ContentValues();
                    String[] Campos = QRY_CAMPOS.split(" ", -1);

                    for (int i = 0; i < Campos.length; i++) {

                        if (Campos[i].compareTo("0") == 0) {

                            Campos[i] = "id";

                        }

                        String Dato = ConvertirHtml2Ascii(Datos[i + iOffSet]);
                        reg.put(Campos[i], Dato);

                    }

                    // The key is the raw Datos value, not the converted one written into reg.
                    String[] WhereArgs = {Datos[iOffSet + 0]};

                    //Actualizar el registro en la tabla.
                    RetVal = db.update(Tabla, reg, "id = ?", WhereArgs);

                } catch (Exception ex) {

                    lastError = ex.toString() + "; tabla => " + Tabla + "; campos => " + QRY_CAMPOS + "; datos => " + TextUtils.join(",", Datos);
                    RetVal = -1;

                } finally {

                    if (bOpenDB) {

                        db.close();

                    }

                }
            }
        }

        return RetVal;

    }

    public long p_actu(String tabla, String cod, HashMap<String, String> regp) {

        //Insertar o actualizar un registro en la tabla indicada.

        return p_actu(null, tabla, cod, regp, false);

    }

    public long p_actu(String tabla, String cod, HashMap<String, String> regp, boolean bInsert) {

        //Insertar o actualizar un registro en la tabla indicada.

        return p_actu(null, tabla, cod, regp, bInsert);

    }

    public long p_actu(SQLiteDatabase SQLDB, String tabla, String cod, HashMap<String, String> regp) {

        //Insertar o actualizar un registro en la tabla indicada.

        return p_actu(SQLDB, tabla, cod, regp, false);

    }

    /**
     * Builds a row from the named map regp using the table's dictionary list; a name missing from
     * regp is written as NULL. Returns the new rowid for an insert, rows updated for an update, or
     * -1 on error, including for a table with no dictionary entry.
     */
    public long p_actu(SQLiteDatabase SQLDB, String tabla, String cod, HashMap<String, String> regp, boolean bInsert) {

        long RetVal = 0;
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if (SQLDB == null) {

            db = this.getWritableDatabase();
            bOpenDB = true;

        } else {

            db = SQLDB;

        }

        if (db != null) {

            try {

                ContentValues reg = new ContentValues();
                // The "0" marker is kept here rather than renamed, so the loop can tell the key
                // column apart from ordinary fields.
                String[] Campos = dct_campos.get(tabla).split(" ", -1);

                for (int iContCampos = 0; iContCampos < Campos.length; iContCampos++) {
                    String Campo = Campos[iContCampos];

                    if (Campo.compareTo("0") != 0) {

                        reg.put(Campo, regp.get(Campo));

                    } else {

                        if (bInsert) {

                            // For "0"-keyed tables the key comes from cod, not from regp, and only
                            // when inserting.
                            reg.put("id", cod);

                        }

                    }

                }

                // An empty cod or bInsert forces an INSERT; otherwise the row whose id equals cod
                // is updated. In update mode a "0" key is not written, so the key never changes;
                // tables that name "id" write regp["id"].
                if (cod.compareTo("") == 0 || bInsert) {

                    // insertOrThrow makes a duplicate key raise an exception, which is returned as
                    // -1 instead of a silent failure.
                    RetVal = db.insertOrThrow(tabla, null, reg);

                } else {

                    String[] WhereArgs = {cod};
                    RetVal = db.update(tabla, reg, "id = ?", WhereArgs);

                }

            } catch (Exception Ex) {

                lastError = "p_actu => " + Ex.toString();
                RetVal = -1;

            } finally {

                if (bOpenDB) {

                    db.close();

                }

            }
        }

        return RetVal;

    }

    /**
     * Opening the database runs onCreate or onUpgrade when needed, so a schema error during that
     * step also yields false.
     */
    public boolean checkDatabase() {

        try {

            this.getReadableDatabase();
            return true;

        } catch (Exception E) {

            return false;
        }
    }

    /**
     * Always opens and closes its own readable connection. Returns column name to value for the
     * row whose id is sIDReg, NULL values as "", or an empty map when no row matches.
     */
    private HashMap<String, String> SelectRow(String sTabla, String[] Campos, String sIDReg) {

        HashMap<String, String> RetVal = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {

            //Obtenemos los datos de la tabla.
            Cursor cursor = db.query(sTabla, Campos, "id = ?", new String[]{sIDReg}, null, null, null);
            boolean bFoundReg = cursor.moveToFirst();

            if (bFoundReg) {

                for (int i = 0; i < Campos.length; i++) {

                    //Recorremos todos los campos leidos y los pasamos al diccionario de resultado.
                    String Dato = (cursor.isNull(i) ? "" : cursor.getString(i));
                    RetVal.put(Campos[i], Dato);

                }
            }

            cursor.close();
            db.close();

        }

        return RetVal;

    }

    public ArrayList<HashMap<String, String>> selec(String Tabla, String[] Campos, ArrayList<String[]> Filtros) {

        //Esta función lee todos los registros que cumplan los filtros indicados y devuelve sus datos para cada campo.

        return selec(null, Tabla, Campos, Filtros);

    }

    /**
     * Each filter is {column, operator, value}; all filters are ANDed. Returns one map per
     * matching row keyed by column name. A "0" in Campos is rewritten to "id" in the caller's own
     * array, which later code in this class relies on.
     */
    public ArrayList<HashMap<String, String>> selec(SQLiteDatabase SQLDB, String Tabla, String[] Campos, ArrayList<String[]> Filtros) {

        ArrayList<HashMap<String, String>> lRegs = new ArrayList<HashMap<String, String>>();
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if (SQLDB == null) {

            db = this.getReadableDatabase();
            bOpenDB = true;

        } else {

            db = SQLDB;

        }

        if (db != null) {

            ArrayList<String> lParams = new ArrayList<String>();
            String QRY_CONDI = "";

            // Only the values are bound as parameters; column and operator text go into the SQL as
            // given.
            for (int i = 0; i < Filtros.size(); i++) {

                String Campo_BD = Filtros.get(i)[0];
                String Operador = Filtros.get(i)[1];
                String Valor = Filtros.get(i)[2];

                if (QRY_CONDI.compareTo("") != 0) {

                    QRY_CONDI += " AND ";

                }

                // For example {"ENG_FIRMADO", "=", "S"} becomes "ENG_FIRMADO = ?" with "S" bound,
                // and two filters become "A = ? AND B > ?".
                QRY_CONDI += Campo_BD + " " + Operador + " ?";

                lParams.add(Valor);

            }

            // With no filters the condition stays "" and the query returns every row of the table.
            String[] strParams = lParams.toArray(new String[lParams.size()]);

            for (int i = 0; i < Campos.length; i++){

                if(Campos[i].compareTo("0") == 0){

                    Campos[i] = "id";

                }

            }

            Cursor cursor = db.query(Tabla, Campos, QRY_CONDI, strParams, null, null, null);

            if (cursor.moveToFirst()) {
                // Rows are collected in cursor order; no ORDER BY is given, so the order is
                // whatever SQLite returns.
                do {

                    HashMap<String, String> reg = new HashMap<String, String>();

                    for (int i = 0; i < Campos.length; i++) {

                        String Dato = (cursor.isNull(i) ? "" : cursor.getString(i));
                        reg.put(Campos[i], Dato);

                    }

                    lRegs.add(reg);

                } while (cursor.moveToNext());
            }

            cursor.close();

            if (bOpenDB) {

                db.close();

            }

        }

        return lRegs;

    }

    /**
     * Map keys come from the cursor's column names, so aliases in the SQL become the keys;
     * arguments bind to "?" placeholders in order. Opens and closes its own readable connection.
     */
    private ArrayList<HashMap<String, String>> rawQueryDct(String QRY, String[] QRY_CAMPOS) {

        //Esta función ejecuta la consulta indicada y devuelve los datos de cada registro obtenido.

        ArrayList<HashMap<String, String>> lRegs = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {

            Cursor cursor = db.rawQuery(QRY, QRY_CAMPOS);

            if (cursor.moveToFirst()) {

                do {

                    HashMap<String, String> reg = new HashMap<String, String>();
                    String[] Campos = cursor.getColumnNames();

                    for (int i = 0; i < Campos.length; i++) {

                        String Dato = (cursor.isNull(i) ? "" : cursor.getString(i));
                        reg.put(Campos[i], Dato);

                    }

                    lRegs.add(reg);

                } while (cursor.moveToNext());

            }

            cursor.close();
            db.close();
        }

        return lRegs;

    }


    /**
     * Returns every parametros row as id to valor, ignoring the other columns; an empty table
     * gives an empty map.
     */
    public HashMap<String, String> leerParametros() {

        /*Esta función lee los parámetros del sistema.*/

        HashMap<String, String> RetVal = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {

            //Obtenemos los datos de la tabla.
            Cursor cursor = db.query("parametros", new String[]{"id", "valor"}, null, null, null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    //Recorremos todos los campos leidos y los pasamos al diccionario de resultado.
                    String sIDReg = cursor.getString(0);
                    String sValor = cursor.getString(1);
                    RetVal.put(sIDReg, sValor);

                } while (cursor.moveToNext());

            }

            cursor.close();
            db.close();

        }

        return RetVal;

    }

	/**
	 * Turns the stored P_FECSIN and P_HORSIN values into a readable message with elapsed time,
	 * showing at most two units. Both values must exist and together parse as dd/MM/yyyy HH:mm:ss;
	 * a parse failure is caught and returned as an error message.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getLastSync(){

		/*Esta función calcula la última fecha de sincronización basándonos en el parámetro almacenado en la base de datos.*/

		String RetVal = "";

		try{

			HashMap<String, String> dct_params = leerParametros();

			if(dct_params.get("P_FECSIN") != null && dct_params.get("P_HORSIN") != null){

				String STR_FECSIN = dct_params.get("P_FECSIN") + " " + dct_params.get("P_HORSIN");
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Date DTM_FECSIN = sdf.parse(STR_FECSIN);
				Date DTM_FECHOY = new Date();
				// Whole seconds since the last sync, broken down into days, leftover hours,
				// minutes and seconds. For example 90061 seconds gives 1501 minutes and 1 second,
				// 25 hours and 1 minute, 1 day and 1 hour.
				long iTotalSegundos = (DTM_FECHOY.getTime() - DTM_FECSIN.getTime()) / 1000;
				long iMinutos = iTotalSegundos / 60;
				long iSegundos2 = iTotalSegundos - (iMinutos * 60);
				long iHoras = iMinutos / 60;
				long iMinutos2 = iMinutos - (iHoras * 60);
				long iDias = iHoras / 24;
				long iHoras2 = iHoras - (iDias * 24);

				String TXT_TIEMPO = "";
				int iNumVal = 0;

				// Units are added largest first and iNumVal counts them, so the 90061-second
				// example reads "1 día 1 hora " and the minute and second are dropped.
				if(iDias > 0){

					if(iDias > 1){

						TXT_TIEMPO += iDias + " días ";

					}else{

						TXT_TIEMPO += iDias + " día ";

					}

					iNumVal++;

				}

				if(iHoras2 > 0){

					if(iHoras2 > 1){

						TXT_TIEMPO += iHoras2 + " horas ";

					}else{

						TXT_TIEMPO += iHoras2 + " hora ";

					}

					iNumVal++;

				}

				// Minutes and seconds are only added while fewer than two units are shown; a zero
				// or negative difference leaves the text empty.
				if((iMinutos2 > 0) && (iNumVal < 2)){

					if(iMinutos2 > 1){

						TXT_TIEMPO += iMinutos2 + " minutos ";

					}else{

						TXT_TIEMPO += iMinutos2 + " minuto ";

					}

					iNumVal++;

				}


				if((iSegundos2 > 0) && (iNumVal < 2)){

					if(iSegundos2 > 1){

						TXT_TIEMPO += iSegundos2 + " segundos ";

					}else{

						TXT_TIEMPO += iSegundos2 + " segundo ";

					}

				}

				// The message repeats the stored date and time as they are, not the parsed Date.
				RetVal = "Fecha de última sincronización:\n" + dct_params.get("P_FECSIN") + " a las " + dct_params.get("P_HORSIN") + "\n" + "Hace " + TXT_TIEMPO;

			}else{

				RetVal = "Aún no se ha realizado ninguna sincronización.";

			}

		}catch(Exception ex){

			lastError = ex.toString();
			RetVal = "Ha ocurrido un error al leer los parámetros de la aplicación: " + ex.toString();

		}

		return RetVal;

	}

	/**
	 * Removing both rows makes getLastSync report that no synchronisation has happened. Returns 0
	 * on success or -1 when the delete throws.
	 */
	public int delLastSync(){

		/*Eliminar del parámetro la última sincronización realizada.*/
		int RetVal = 0;

		try{

			SQLiteDatabase db = this.getWritableDatabase();

			if(db != null){

				db.delete("parametros", "id = ?", new String[]{"P_FECSIN"});
				db.delete("parametros", "id = ?", new String[]{"P_HORSIN"});

			}

		}catch(Exception ex){

			lastError = ex.toString();
			RetVal = -1;

		}

		return RetVal;

	}

	/**
	 * Replaces the stored date and time with the current ones. getLastSync can only parse them if
	 * GssUtil returns dd/MM/yyyy and HH:mm:ss text. Returns 0 on success or -1 on any failure.
	 */
	public int setLastSync(){

		/*Guardar en el parámetro la última sincronización realizada.*/
		int RetVal = 0;

		try{

			SQLiteDatabase db = this.getWritableDatabase();

			if(db != null){

				// Deleting first keeps one row per id, so the following insertOrThrow calls do not
				// hit the primary key.
				db.delete("parametros", "id = ?", new String[]{"P_FECSIN"});
				db.delete("parametros", "id = ?", new String[]{"P_HORSIN"});

				String sFechaHoy = GssUtil.obtenerFechaHoy();
				ContentValues regp = new ContentValues();
				regp.put("id", "P_FECSIN");
				regp.put("valor", sFechaHoy);
				db.insertOrThrow("parametros", null, regp);

				String sHoraAhora = GssUtil.obtenerHora();
				regp = new ContentValues();
				regp.put("id", "P_HORSIN");
				regp.put("valor", sHoraAhora);
				db.insertOrThrow("parametros", null, regp);

			}

		}catch(Exception ex){

			lastError = ex.toString();
			RetVal = -1;

		}

		return RetVal;

	}

    /**
     * Delete then insert acts as an upsert on the parametros row with id sParam. Returns 1 when
     * written, 0 when no database was available, or -1 on error.
     */
    public int setParametro(SQLiteDatabase SQLDB, String sParam, String sValor){

        //Guardar un parametro de la aplicación.

        int iRetVal;
        boolean bOpenDB = false;
        SQLiteDatabase db = null;

        try{

            bOpenDB = false;
            iRetVal = 0;

            if(SQLDB == null)
            {
                db = this.getWritableDatabase();
                bOpenDB = true;
            }else{

                db = SQLDB;

            }

            if(db != null){

                // A missing row simply deletes nothing, so the same path serves new and existing
                // parameters.
                db.delete("parametros", "id = ?", new String[]{sParam});
                ContentValues regp = new ContentValues();
                regp.put("id", sParam);
                regp.put("valor", sValor);
                db.insertOrThrow("parametros", null, regp);
                iRetVal = 1;

            }else{

                iRetVal = 0;

            }

        }catch(Exception ex){

            lastError = ex.toString();
            iRetVal = -1;

        }finally{

            if(bOpenDB){

                db.close();

            }

        }

        return iRetVal;

    }

    /**
     * Returns the single column sCampo of row sIDReg, or "" both when the row is missing and when
     * the column is NULL; errors are logged and also give "".
     */
    public String ObtenerValorCampo(String sTabla, String sIDReg, String sCampo){

        /*Esta función devuelve el campo dentro del registro.*/

        String RetVal = "";

        try{

            String[] Campos = {sCampo};

            // Goes through the shared instance, and SelectRow manages its own connection.
            sqliteDatabase database = sqliteDatabase.getInstance(this.contexto);
            HashMap<String, String> regp = database.SelectRow(sTabla, Campos, sIDReg);


            database.close();

            if(regp != null && regp.size() > 0){
                RetVal = regp.get(sCampo).toString();
            }

        }catch(Exception ex) {

            RetVal = "";
            Log.i("sqliteDatabase", "ObtenerValorCampo() => " + ex.toString());

        }

        return RetVal;

    }

    /**
     * True only when SelectRow finds a row with that id; any error counts as not found and is
     * logged.
     */
    public boolean ExisteRegistro(String sTabla, String sIDReg) {

        /*Esta función comprueba que existe el registro en la tabla.*/

        boolean bRetVal = false;

        try{

            String[] Campos = {"id"};

            sqliteDatabase database = sqliteDatabase.getInstance(this.contexto);
            HashMap<String, String> regp = database.SelectRow(sTabla, Campos, sIDReg);
            database.close();

            if(regp != null && regp.size() > 0){
                bRetVal = true;
            }

        }catch(Exception ex) {

            bRetVal = false;
            Log.i("sqliteDatabase", "ExisteRegistro() => " + ex.toString());

        }

        return bRetVal;

    }
	/**
	 * Returns the ids of encargos_new rows whose ENG_FIRMADO is "S", in selec's row order, or an
	 * empty list after an error recorded in lastError.
	 */
	public ArrayList<String> ObtenerEncargosSincronizar(){

		// Devolver la lista de encargos que están pendientes de sincronizar.

		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<String> RetVal = new ArrayList<String>();

		try{

			String[] Campos = {"id"};
			ArrayList<String[]> Filtros = new ArrayList<String[]>();
			Filtros.add(new String[] {"ENG_FIRMADO", "=", "S"});

			ArrayList<HashMap<String, String>> Lista = this.selec("encargos_new", Campos, Filtros);
			Iterator<HashMap<String, String>> it = Lista.iterator();

			while(it.hasNext()){

				HashMap<String,String> map = it.next();
				RetVal.add(map.get("id"));

			}

		}catch(Exception ex){

			lastError = ex.toString();

		}finally{

			db.close();

		}

		return RetVal;

	}

	/**
	 * Returns every id in clientes_new, since the empty filter list makes selec read the whole
	 * table.
	 */
	public ArrayList<String> ObtenerClientesSincronizar(){

		// Devolver la lista de clientes que están pendientes de sincronizar.

		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<String> RetVal = new ArrayList<String>();

		try{

			String[] Campos = {"id"};

			ArrayList<String[]> Filtros = new ArrayList<String[]>();
			ArrayList<HashMap<String, String>> Lista = this.selec("clientes_new", Campos, Filtros);
			Iterator<HashMap<String, String>> it = Lista.iterator();

			while(it.hasNext()){

				HashMap<String,String> map = it.next();
				RetVal.add(map.get("id"));

			}

		}catch(Exception ex){

			lastError = ex.toString();

		}finally{

			db.close();

		}

		return RetVal;

	}

	/**
	 * Serialises the rows matching Filtros: fields in dictionary order joined with "|", rows
	 * joined with "@". For example two fincas rows give "1|Norte@2|Sur". ConvertirHtml2Ascii maps
	 * incoming "&#124;" and "&#64;" to these same separator characters.
	 */
	public String ObtenerDatosEnviarTabla(String sTabla, ArrayList<String[]> Filtros) {

		// Devolver todos los registros de la tabla.

		String[] Campos = dct_campos.get(sTabla).split(" ");

		SQLiteDatabase db = this.getWritableDatabase();
		String RetVal = "";

		try{

			ArrayList<String> lRegs = new ArrayList<String>();

			// selec rewrites the "0" entry of Campos to "id" in place, which is why
			// regp.get(Campos[j]) below finds the key column.
			ArrayList<HashMap<String, String>> Lista = this.selec(sTabla, Campos, Filtros);

			for(int i = 0; i < Lista.size(); i++){

				HashMap<String, String> regp = Lista.get(i);
				ArrayList<String> lRegs2 = new ArrayList<String>();

				for(int j = 0; j < Campos.length; j++){

					// A column missing from a row map would throw here; the catch then leaves
					// RetVal as "".
					lRegs2.add(regp.get(Campos[j]).toString());

				}

				lRegs.add(TextUtils.join("|", lRegs2));

			}

			// No rows gives "".
			RetVal = TextUtils.join("@", lRegs);

		}catch(Exception ex){

			lastError = ex.toString();

		}finally{

			db.close();

		}

		return RetVal;

	}

	/**
	 * Builds {"datos": [row objects], "codigos": [ids]} from every acciones_ptes row, with codigos
	 * in the same order as datos. Row object key order follows HashMap iteration, not the table. A
	 * read error is recorded and whatever was collected is still returned.
	 */
	public JSONObject ObtenerDatosEnviarJSON() throws JSONException {

		// Devolver todos los registros de acciones pendientes.

		JSONObject oRetVal = new JSONObject();
		JSONArray oRegistros = new JSONArray();
		JSONArray oIDsRegs = new JSONArray();

		SQLiteDatabase db = this.getWritableDatabase();

		try{

			ArrayList<String[]> Filtros = new ArrayList<String[]>();
			ArrayList<HashMap<String, String>> Lista = this.selec("acciones_ptes", dct_campos.get("acciones_ptes").split(" "), Filtros);

			for(int i = 0; i < Lista.size(); i++){

				HashMap<String, String> regp = Lista.get(i);
				JSONObject oFila = new JSONObject();

				for(String sCampo : regp.keySet()) {

					oFila.put(sCampo, regp.get(sCampo));

				}

				oRegistros.put(oFila);
				oIDsRegs.put(regp.get("id"));

			}

		}catch(Exception ex){

			lastError = ex.toString();

		}finally{

			db.close();

		}

		oRetVal.put("datos", oRegistros);
		oRetVal.put("codigos", oIDsRegs);
		return oRetVal;

	}

	/**
	 * Same shape as ObtenerDatosEnviarJSON but for ficheros_ptes; only dictionary fields are read,
	 * so ENLACES_ADJUNTOS is never included.
	 */
	public JSONObject ObtenerFicherosEnviarJSON() throws JSONException {

		// Devolver todos los registros de ficheros pendientes.

		JSONObject oRetVal = new JSONObject();
		JSONArray oRegistros = new JSONArray();
		JSONArray oIDsRegs = new JSONArray();

		SQLiteDatabase db = this.getWritableDatabase();

		try{

			ArrayList<String[]> Filtros = new ArrayList<String[]>();
			ArrayList<HashMap<String, String>> Lista = this.selec("ficheros_ptes", dct_campos.get("ficheros_ptes").split(" "), Filtros);

			for(int i = 0; i < Lista.size(); i++){

				HashMap<String, String> regp = Lista.get(i);
				JSONObject oFila = new JSONObject();

				for(String sCampo : regp.keySet()) {

					oFila.put(sCampo, regp.get(sCampo));

				}

				oRegistros.put(oFila);
				oIDsRegs.put(regp.get("id"));

			}

		}catch(Exception ex){

			lastError = ex.toString();

		}finally{

			db.close();

		}

		oRetVal.put("datos", oRegistros);
		oRetVal.put("codigos", oIDsRegs);

		return oRetVal;

	}

    /**
     * Stores Datos[i] as the parametros row whose id is the i-th name in the parametros dictionary
     * list, the leading "0" included as written. Each setParametro adds 1 on success or -1 on
     * failure, so six successful writes return 6; a short Datos array throws and returns -1.
     */
    public long insertarParametros(SQLiteDatabase SQLDB, String[] Datos){

        //Guardar los parámetros de la aplicación.

        long RetVal = 0;
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if (Datos.length > 0) {

            if (SQLDB == null) {

                db = this.getWritableDatabase();
                bOpenDB = true;

            } else {

                db = SQLDB;

            }

            if (db != null) {

                String QRY_CAMPOS = "";

                try {

                    QRY_CAMPOS = dct_campos.get("parametros");
                    String[] Campos = QRY_CAMPOS.split(" ", -1);

                    for (int i = 0; i < Campos.length; i++) {

                        // The open connection is passed on, so setParametro neither opens nor
                        // closes its own.
                        RetVal += setParametro(db, Campos[i], Datos[i]);

                    }

                } catch (Exception ex) {

                    lastError = ex.toString() + "; tabla => parametros" + "; campos => " + QRY_CAMPOS + "; datos => " + TextUtils.join(",", Datos);
                    RetVal = -1;

                } finally {

                    if (bOpenDB) {

                        db.close();

                    }

                }
            }

        }

        return RetVal;

    }

    public HashMap<String, String> rg_vacio(String tabla){

        //Devolver un registro de la tabla en blanco.

        return rg_vacio(null, tabla);

    }

    /**
     * Returns every dictionary field of the table mapped to "", with "0" renamed to "id"; used as
     * a blank template before filling and passing to p_actu. An unknown table yields an empty map
     * and a lastError message.
     */
    public HashMap<String, String> rg_vacio(SQLiteDatabase SQLDB, String tabla){

        //Devolver un registro de la tabla en blanco.

        HashMap<String, String> RetVal = new HashMap<String, String>();
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if(SQLDB == null)
        {
            db = this.getReadableDatabase();
            bOpenDB = true;
        }else{

            db = SQLDB;

        }

        try{

            String QRY_CAMPOS = dct_campos.get(tabla);
            String[] Campos = QRY_CAMPOS.split(" ", -1);

            for (int i = 0; i < Campos.length; i++) {

                if (Campos[i].compareTo("0") == 0) {

                    Campos[i] = "id";

                }



            }

            for (int i = 0; i < Campos.length; i++) {

                RetVal.put(Campos[i], "");

            }

        }catch(Exception ex){

            lastError = ex.toString() + "; tabla => " + tabla;

        }finally{

            if(bOpenDB){

                db.close();

            }

        }

        return RetVal;

    }

    // Devolver el siguiente código libre en la tabla indicada.

    public String u_libre(String tabla, int iDig, String sValIni){

        return u_libre(null, tabla, iDig, sValIni);

    }

    public String u_libre(String tabla, int iDig){

        return u_libre(null, tabla, iDig);

    }

    public String u_libre(SQLiteDatabase SQLDB, String tabla, int iDig){

        return u_libre(SQLDB, tabla, iDig, "");

    }

    /**
     * Returns MAX(id)+1 as text of width iDig. Because id is VARCHAR, MAX compares strings, which
     * matches numeric order only while every id has the same zero-padded width.
     */
    public String u_libre(SQLiteDatabase SQLDB, String tabla, int iDig, String sValIni){

        // IFNULL turns an empty table into 0, so the first code is 1 padded, such as "0000000001"
        // for iDig 10.
        String s_SQL = "SELECT IFNULL(MAX(id), 0) FROM " + tabla;
        String[] aArgs = null;

        if(sValIni.compareTo("") != 0){

            // El prefijo se pasa como parámetro de la consulta.
            s_SQL += " WHERE id LIKE ?";
            // LIKE matches every id starting with the prefix; SQLite compares ASCII letters
            // case-insensitively, and "%" or "_" inside the prefix act as wildcards.
            aArgs = new String[]{sValIni + "%"};

        }

        boolean bOpenDB = false;
        SQLiteDatabase db;

        if(SQLDB == null)
        {
            db = this.getReadableDatabase();
            bOpenDB = true;
        }else{

            db = SQLDB;

        }

        String sUltCod = "";

        if(db != null){

            Cursor dtsU = db.rawQuery(s_SQL, aArgs);

            if(dtsU.moveToFirst()){

                sUltCod = dtsU.getString(0);

            }

            dtsU.close();

        }

        if(bOpenDB){

            db.close();

        }

        int iRetVal = 0;
        int iLen = sValIni.length();

        if(sValIni.compareTo("") != 0){

            sUltCod = GssUtil.zfill(GssUtil.CStr(sUltCod), iDig);
            // The digits after the prefix are parsed and incremented. For example sValIni "AB",
            // iDig 6 and last code "AB0007" give substring(2, 6) "0007", 7 + 1 = 8, and the result
            // "AB" + "0008".
            iRetVal = GssUtil.CInt(sUltCod.substring(0 + iLen, iDig)) + 1;
            return sValIni + GssUtil.zfill(GssUtil.CStr(iRetVal), iDig - iLen);

        }else{

            // Without a prefix the whole last code is parsed; for example "0000000041" with iDig
            // 10 gives 42, returned as "0000000042".
            iRetVal = GssUtil.CInt(sUltCod) + 1;
            return GssUtil.zfill(GssUtil.CStr(iRetVal), iDig);

        }

    }

    /**
     * Named entities and some numeric ones become their characters, including the "|" and "@" used
     * as separators by ObtenerDatosEnviarTabla. A null Dato throws, which callers turn into -1.
     */
    private String ConvertirHtml2Ascii(String Dato){

        //Esta función sirve para reemplazar las entidades HTML por sus correspondientes carácteres reales.
        return Dato.replace("&ntilde;", "\u00f1").replace("&Ntilde;", "\u00d1").replace("&aacute;", "\u00e1").replace("&eacute;", "\u00e9").replace("&iacute;", "\u00ed").replace("&oacute;", "\u00f3").replace("&uacute;", "\u00fa").replace("&Aacute;", "\u00c1").replace("&Eacute;", "\u00c9").replace("&Iacute;", "\u00cd").replace("&Oacute;", "\u00d3").replace("&Uacute;", "\u00da").replace("&euro;", "\u20ac").replace("&#170;", "\u00aa").replace("&ordm;", "\u00ba").replace("&#124;", "|").replace("&#64;", "@").replace("&#36;", "$").replace("&#94;", "^");
    }


    // Recuperar la clave de los registros de la tabla.

    public ArrayList<String> claves(String tabla) {

        return claves(null, tabla);

    }

    /**
     * Returns every id of the table in selec's row order. The connection is passed to selec, so
     * only this method decides whether to close it.
     */
    public ArrayList<String> claves(SQLiteDatabase SQLDB, String tabla) {

        ArrayList<String> RetVal = new ArrayList<String>();
        boolean bOpenDB = false;
        SQLiteDatabase db;

        if(SQLDB == null)
        {
            db = this.getReadableDatabase();
            bOpenDB = true;
        }else{

            db = SQLDB;

        }

        try{

            ArrayList<HashMap<String, String>> Lista = this.selec(db, tabla, new String[] {"id"}, new ArrayList<String[]>());
            Iterator<HashMap<String, String>> it = Lista.iterator();

            while(it.hasNext()){

                HashMap<String,String> map = it.next();
                RetVal.add(map.get("id"));

            }

        }catch(Exception ex){

            lastError = ex.toString();

        }finally{

            if(bOpenDB){

                db.close();

            }

        }

        return RetVal;

    }

    /**
     * Closes the database the helper holds; the next getReadableDatabase or getWritableDatabase
     * call reopens it.
     */
    @Override
    public synchronized void close() {

        super.close();

    }


    @Override
    public void onOpen(SQLiteDatabase db) {

        super.onOpen(db);

    }

    /**
     * Synchronized so two threads cannot create two helpers; it keeps the application context, so
     * the singleton holds no reference to the calling component.
     */
    public static synchronized sqliteDatabase getInstance(Context context) {

        if (sInstance == null) {

            sInstance = new sqliteDatabase(context.getApplicationContext());

        }

        return sInstance;

    }

    public SQLiteDatabase getWritableDatabase() {

        return super.getWritableDatabase();

    }

    public SQLiteDatabase getReadableDatabase() {

        return super.getReadableDatabase();

    }
    /**
     * Queues a pending action with the next free 10-digit id, today's date and time, the app
     * version and a GPS position. If coordGps is null it tries the current location and stores its
     * toString text; any failure leaves COORD_GPS NULL.
     */
    public void insertarAccionPte(Context context, String accion, String argumentos, String usuario, String coordGps) throws PackageManager.NameNotFoundException {
        // Insertar una acción pendiente.
        sqliteDatabase database = sqliteDatabase.getInstance(context);
        String id = database.u_libre("acciones_ptes", 10);
        HashMap<String, String> regp = database.rg_vacio("acciones_ptes");
        regp.put("id", id);
        regp.put("ACCION", accion);
        regp.put("ARG", argumentos);
        regp.put("FECHA", GssUtil.obtenerFechaHoy());
        regp.put("HORA", GssUtil.obtenerHora());
        regp.put("USUARIO", usuario);
        regp.put("VERSION_APP", GssUtil.getAppCurrentVersion(context));
        if(coordGps == null) {
            try{
                Location oLocation = GssUtil.ObtenerPosicionGPS(context, null, null);
                if(oLocation != null){
                    coordGps = oLocation.toString();
                }
            }catch(Exception ex){

            }
        }
        regp.put("COORD_GPS", coordGps);
        // bInsert true forces an insert; since acciones_ptes names "id" in its dictionary, the key
        // is taken from regp["id"], which was just set to the new id.
        database.p_actu("acciones_ptes", id, regp, true);
        database.close();
    }

    public void insertarFicheroPte(Context context, String sRutaFichero, String usuario, String coordGps) throws PackageManager.NameNotFoundException {
        // Insertar un fichero pendiente.
        sqliteDatabase database = sqliteDatabase.getInstance(context);
        String sID = database.u_libre("ficheros_ptes", 10);
        HashMap<String, String> regp = database.rg_vacio("ficheros_ptes");
        regp.put("id", sID);
        regp.put("RUTA_FICHERO", sRutaFichero);
        regp.put("FECHA", GssUtil.obtenerFechaHoy());
        regp.put("HORA", GssUtil.obtenerHora());
        regp.put("USUARIO", usuario);
        regp.put("VERSION_APP", GssUtil.getAppCurrentVersion(context));
        if(coordGps == null) {
            try{
                Location oLocation = GssUtil.ObtenerPosicionGPS(context, null, null);
                if(oLocation != null){
                    coordGps = oLocation.toString();
                }
            }catch(Exception ex){

            }
        }
        regp.put("COORD_GPS", coordGps);
        // Links the file to the next free acciones_ptes id at this moment, so it matches an action
        // only if that action is inserted after this file and before any other action.
        regp.put("ACCION_PTE_ID", database.u_libre("acciones_ptes", 10));
        database.p_actu("ficheros_ptes", sID, regp, true);
        database.close();
    }

    /**
     * Counts rows by reading every id; the "0" column is rewritten to "id" by selec.
     */
    public int obtenerNumAccionesPtes(Context context) {
        // Obtener el número de acciones pendientes de sincronizar.
        sqliteDatabase database = sqliteDatabase.getInstance(context);
        ArrayList<HashMap<String, String>> lRegs = database.selec("acciones_ptes", new String[] {"0"}, new ArrayList<String[]>());
        database.close();
        return lRegs.size();
    }

    /**
     * Same counting as obtenerNumAccionesPtes, applied to ficheros_ptes.
     */
    public int obtenerNumFicherosPtes(Context context) {
        // Obtener el número de ficheros pendientes de sincronizar.
        sqliteDatabase database = sqliteDatabase.getInstance(context);
        ArrayList<HashMap<String, String>> lRegs = database.selec("ficheros_ptes", new String[] {"0"}, new ArrayList<String[]>());
        database.close();
        return lRegs.size();
    }

}
