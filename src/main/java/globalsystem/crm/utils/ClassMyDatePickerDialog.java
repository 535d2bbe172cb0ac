/*
 * Dialog fragment that shows a date picker and writes the chosen date as dd/mm/yyyy into
 * control_fecha, but only when it falls between fecha_minima and fecha_maxima. An out-of-range
 * pick leaves the field as it was and shows mensaje_error_validar when that message is not empty.
 * Callers set control_fecha, and context for the message, before a date is picked.
 */
package globalsystem.crm.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import globalsystem.crm.common.GssUtil;

import java.util.Calendar;

public class ClassMyDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    public Context context;
    public EditText control_fecha;

    /**
     * The start date is read from a Calendar when the fragment is built, so the picker opens on
     * that day.
     */
    Calendar c = Calendar.getInstance();
    int startYear = c.get(Calendar.YEAR);
    int startMonth = c.get(Calendar.MONTH);
    int startDay = c.get(Calendar.DAY_OF_MONTH);

    public String fecha_minima = "01/01/1900";
    public String fecha_maxima = "31/12/2099";
    public String fecha_selec = "";
    public String mensaje_error_validar = "";

    // El calendario se abre en la fecha de inicio y devuelve la fecha elegida a onDateSet.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        String syear = String.valueOf(year);
        // The picker's month is zero-based, hence the +1: month index 2 and day 5 become "03" and
        // "05".
        String smonth = zfill(String.valueOf(month+1),2);
        String sday = zfill(String.valueOf(day),2);

        String fecha_aux = sday + "/" + smonth + "/" + syear;

        int f_min = GssUtil.Fecha_aNum(this.fecha_minima);
        int f_max = GssUtil.Fecha_aNum(this.fecha_maxima);
        int f_aux = GssUtil.Fecha_aNum(fecha_aux);

        // Both bounds are inclusive and are compared as the numbers returned by
        // GssUtil.Fecha_aNum.
        if (f_aux >= f_min && f_aux <= f_max)
            control_fecha.setText(fecha_aux);
        else
        {
            if (mensaje_error_validar.compareTo("") != 0)
                GssUtil.Mensaje(this.context, mensaje_error_validar);
        }
    }


    /**
     * Left-pads s with zeros to n characters, so "7" with n 2 gives "07". Strings already n or
     * longer come back unchanged.
     */
    private String zfill(String s, int n)
    {
        while (s.length() < n)
            s = "0" + s;

        return s;
    }
}
