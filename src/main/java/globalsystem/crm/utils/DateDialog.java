package globalsystem.crm.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * The host activity must implement DatePickerDialog.OnDateSetListener, or the cast below throws
 * ClassCastException.
 */
public class DateDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Calendario para obtener fecha y hora actual.
		final Calendar c = Calendar.getInstance();

		// Valores del calendario actual.
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePickerDialog expects.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Instanciamos un Dialog con los valores del calendario y sus botones.
		return new DatePickerDialog(getActivity(), 
		                            (DatePickerDialog.OnDateSetListener)getActivity(),
		                            year, month, day);
	}
}
