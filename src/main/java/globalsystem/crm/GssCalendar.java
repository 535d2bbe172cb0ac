package globalsystem.crm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import globalsystem.crm.common.GssUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month grid of 6×7 day cells, Monday first. It highlights days with tasks and today, and
 * reports day and month changes to the host activity.
 */
public class GssCalendar extends Fragment {

    private static final String ARG_DIA = "DIA";
    private static final String ARG_MES = "MES";
    private static final String ARG_ANO = "ANO";
    private static final String ARG_TAREAS = "TAREAS";

    /**
     * The state is static so the static pintarMes can read it. Every instance therefore shares the
     * same day, month, year, task list and cells.
     */
    private static int dia;
    private static int mes;
    private static int ano;
    private static int fecha;
    private static int fecha_ini;
    private static int fecha_fin;
    /**
     * Holds dates in the numeric form GssUtil.Fecha_aNum produces, and each drawn day is matched
     * against them.
     */
    private static ArrayList<Integer> lstTareas;

    public static final String TAG = "GSS_CALENDAR";

    private static Button buttonMesAnno;

    private static Context context;

    private OnFragmentInteractionListener mListener;

    private static ArrayList<ArrayList<TextView>> cells;

    public GssCalendar() {
        // Required empty public constructor
    }

    public static GssCalendar newInstance(int mes, int anno, ArrayList<Integer> lstTareas) {
        GssCalendar fragment = new GssCalendar();
        Bundle args = new Bundle();
        args.putInt(ARG_DIA, dia);
        args.putInt(ARG_MES, mes);
        args.putInt(ARG_ANO, anno);
        args.putIntegerArrayList(ARG_TAREAS, lstTareas);
        fragment.setArguments(args);

        return fragment;
    }

    public static GssCalendar newInstance(Bundle args) {
        dia = args.getInt(ARG_DIA);
        mes = args.getInt(ARG_MES);
        ano = args.getInt(ARG_ANO);
        lstTareas = args.getIntegerArrayList(ARG_TAREAS);
        return GssCalendar.newInstance(mes, ano, lstTareas);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            if (getArguments() != null) {
                dia = getArguments().getInt(ARG_DIA);
                mes = getArguments().getInt(ARG_MES);
                ano = getArguments().getInt(ARG_ANO);
                lstTareas = getArguments().getIntegerArrayList(ARG_TAREAS);
            }

            Calendar cal = Calendar.getInstance();
            // Zero means the value was not supplied, so today's value is used instead. mes is
            // 0-based, like Calendar.MONTH, so 0 is January: only a missing year says it is missing.
            if(dia == 0){dia = cal.get(Calendar.DAY_OF_MONTH);}
            if(ano == 0){mes = cal.get(Calendar.MONTH);} // Los meses se tratan desde 0
            if(ano == 0){ano = cal.get(Calendar.YEAR);}
            if(lstTareas == null){lstTareas = new ArrayList<Integer>();}
        }
        catch (Exception e)
        {
            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gss_calendar, container, false);
        try
        {
            View.OnClickListener dia_clickListener = new View.OnClickListener()
            {
                public void onClick(View v) {
                    // Blank padding cells have empty text, so the day stays unchanged but the
                    // listener is still notified.
                    String d = ((TextView) v).getText().toString();
                    try
                    {
                        if (d.compareTo("") != 0) {dia = Integer.parseInt(d);}
                        onDiaSelec();
                    }
                    catch(Exception e){}
                }
            };

            ImageButton btn_anterior = (ImageButton) view.findViewById(R.id.imageButtonMesPrevio);
            btn_anterior.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verMesPrevio();
                    onChangeMes();
                }
            });

            ImageButton btn_siguiente = (ImageButton) view.findViewById(R.id.imageButtonMesSiguiente);
            btn_siguiente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verMesSiguiente();
                    onChangeMes();
                }
            });

            buttonMesAnno = (Button) view.findViewById(R.id.buttonMesAnno);
            // Redraws the current month without moving to another one.
            buttonMesAnno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pintarMes();
                    onChangeMes();
                }
            });

            cells = new ArrayList<ArrayList<TextView>>();
            for (int i = 0; i < 6; i++) {// recorremos las filas ej. 01,02.....
                ArrayList<TextView> row = new ArrayList<TextView>();
                for (int j = 0; j < 7; j++) {// recorremos las columnas
                    // buscamos el id del recurso correspondiente, para su referencia
                    String cellId = "cell" + String.valueOf(i) + String.valueOf(j);
                    TextView cell = (TextView) view.findViewById(getResources().getIdentifier(cellId, "id", getActivity().getPackageName()));
                    cell.setOnClickListener(dia_clickListener);
                    row.add(cell); // agregamos cada celda a la fila
                }
                cells.add(row); // añadimos cada fila al arraylist de arraylist
            }
            pintarMes(); // para que pinte el mes seleccionado, ya con sus celdas
        }
        catch (Exception e) {Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();}
        return view;
    }

    public void onDiaSelec() {
        if (mListener != null) {
            mListener.onFragmentInteraction("DIA_SELEC");
        }
    }

    public void onChangeMes() {
        if (mListener != null) {
            mListener.onFragmentInteraction("CHANGE_MES");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        GssCalendar.context = context;
        // The host activity must implement the listener, otherwise attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void verMesPrevio(){
        dia = 1; // Para que cuando cambies de mes se posicione en el dia 1 por defecto
        mes--;
        // Going back from January wraps to December of the previous year.
        if(mes < 0){
            mes = 11;
            ano--;
        }
        pintarMes();
    }

    private void verMesSiguiente(){
        dia = 1;
        mes++;
        // Going forward from December wraps to January of the next year.
        if(mes > 11){
            mes = 0;
            ano++;
        }
        pintarMes();
    }

    private static void pintarMes(){
        try {
            // Array de meses (Para los meses se empieza con zero)
            String meses[] = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
            // mes indexes meses directly, so it must stay within 0..11.
            buttonMesAnno.setText(meses[mes].toUpperCase() + " " + String.valueOf(ano));
            // For example, if the 1st is a Wednesday, DAY_OF_WEEK is 4, which becomes 3 and then
            // column 2.
            Calendar mycal = new GregorianCalendar(ano, mes, 1);

            //Extraemos el dia de la semana en el que cae el dia 1
            //(Calendar: domingo = 1 ... sábado = 7)
            int dia_semana = mycal.get(Calendar.DAY_OF_WEEK) - 1;
            //Pasamos a columna con lunes = 0 y domingo = 6
            if (dia_semana == 0)
                dia_semana = 6;
            else
                dia_semana = dia_semana - 1;

            //Capturamos el numero de dias del mes
            int num_dias = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

            //Marcamos una variable para controlar cuando empezar a rellenar las celdas
            //	(a partir de que se encuentre la casilla del dia 1).
            int dia_iniciado = 0;
            //Marcamos una variable para controlar que dia se rellena por calendario
            int dia_num = 1;

            //Recorremos todas las celdas: 6 filas de 7 dias
            for (int i = 0; i < 6; i++) { // 6 filas ej. 01,02....
                // Six rows always suffice: the latest start is column 6, and 6 + 31 = 37 cells fit
                // within 42.
                for (int j = 0; j < 7; j++) { // 7 columnas

                    TextView cell = cells.get(i).get(j);

                    //Averiguamos si la variable dia_iniciado ha sido iniciada o no
                    if (i == 0 && j == dia_semana) {//primer dia que coincide
                        //se iniciara a revisar
                        dia_iniciado = 1;
                    }

                    String texto_boton = String.valueOf(dia_num);
                    // Cells before the 1st stay blank.
                    if(dia_iniciado == 0){texto_boton = "";}

                    cell.setText(texto_boton);

                    if (dia_iniciado>0){
                        // Grey is the base colour for a day. The task colour and then today's
                        // colour override it in that order, so today wins.
                        cell.setBackground(new ColorDrawable(Color.parseColor("#EEEEEE")));

                        // Day and month are not zero-padded here, unlike in getFecha.
                        int fechaNum = GssUtil.Fecha_aNum(String.valueOf(dia_num) + "/" + String.valueOf(mes + 1) + "/" + String.valueOf(ano));
                        if(lstTareas.contains(fechaNum)){
                            cell.setBackground(new ColorDrawable(Color.parseColor("#9999FF")));
                        }

                        int fechaHoy = GssUtil.Fecha_aNum(GssUtil.obtenerFechaHoy());
                        if(fechaNum == fechaHoy){
                            cell.setBackground(new ColorDrawable(Color.parseColor("#FFFFCC")));
                        }
                    }
                    else
                    {
                        cell.setBackground(new ColorDrawable(Color.parseColor("#FFFFFF")));
                    }

                    // pasado el ultimo dia del mes, las celdas restantes quedan vacias
                    if (dia_iniciado>0){dia_num++;}
                    // Resetting dia_iniciado stops filling for the rest of the grid, because it is
                    // only set again in row 0.
                    if (dia_num > num_dias) {dia_num = 0; dia_iniciado = 0;}
                }//fin bucle columnas j
            }// fin bucle filas i
        }
        catch (Exception e) {Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();}
    }// fin mes pintar calendario

    // Metodos get

    /**
     * Devuelve el día que se ha seleccionado
     */
    public int getDia(){
        return dia;
    }

    /**
     * Devuelve el mes que se ha seleccionado
     */
    public int getMes(){
        return mes;
    }

    /**
     * Devuelve el año que se ha seleccionado
     */
    public int getAno(){
        return ano;
    }

    /**
     * Convierte la fecha seleccionada a número y lo devuelve
     */
    public int getFecha(){
        // One is added because mes is 0-based. For example, day 5 with mes 2 becomes "05/03/"
        // followed by the four-digit year.
        String sFecha = GssUtil.CStr(dia);
        sFecha = GssUtil.zfill(sFecha, 2) + "/" + GssUtil.zfill(GssUtil.CStr(mes + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(ano), 4);
        fecha = GssUtil.Fecha_aNum(sFecha);
        return fecha;
    }

    /**
     * Convierte el 1er día del mes seleccionado a número y lo devuelve
     */
    public int getFechaIni(){
        String sFecha = "01";
        sFecha += "/" + GssUtil.zfill(GssUtil.CStr(mes + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(ano), 4);
        fecha_ini = GssUtil.Fecha_aNum(sFecha);
        return fecha_ini;
    }

    /**
     * Convierte el último día del mes seleccionado a número y lo devuelve
     */
    public int getFechaFin(){
        Calendar mycal = new GregorianCalendar(ano, mes, 1);

        // getActualMaximum accounts for leap years, giving 29 for February in a leap year.
        int ultimoDiaMes = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
        String sFecha = GssUtil.zfill(GssUtil.CStr(ultimoDiaMes), 2);

        sFecha += "/" + GssUtil.zfill(GssUtil.CStr(mes + 1), 2) + "/" + GssUtil.zfill(GssUtil.CStr(ano), 4);
        fecha_fin = GssUtil.Fecha_aNum(sFecha);
        return fecha_fin;
    }

    /**
     * Actualiza el calendario con el nuevo día y los marca si hay alguna tarea
     */
    public void setDia(int dia){
        // Assigns the shared static day. pintarMes redraws the month, but its highlighting does
        // not use dia.
        this.dia = dia;
        this.pintarMes();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String tipo);
    }
}
