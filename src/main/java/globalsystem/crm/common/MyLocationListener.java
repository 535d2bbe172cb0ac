/*
 * Receives location updates and keeps the latest latitude, longitude and a "lat,lon" text in
 * public fields. It also writes that text into the coordinates TextView of the given activity,
 * when the activity has one. Provider status codes are stored in estado. Exceptions during an
 * update are caught and their text is kept in error instead of being propagated.
 */
package globalsystem.crm.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.TextView;

import globalsystem.crm.BaseActivity;
import globalsystem.crm.R;

public class MyLocationListener implements LocationListener {

    public double latitud = 0;
    public double longitud = 0;
    public String coordenadas = "";
    /**
     * Stays at -1 until onStatusChanged reports a provider status for the first time.
     */
    public int estado = -1;

    public BaseActivity activity = null;

    public String error = "";

    public MyLocationListener(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location loc) {
        try {
            loc.getLatitude();
            loc.getLongitude();

            latitud = loc.getLatitude();
            longitud = loc.getLongitude();

            coordenadas = "";
            if ((String.valueOf(latitud).compareTo("") != 0) && (String.valueOf(longitud).compareTo("") != 0)) {
                // Any comma inside a number's text becomes a dot, so the comma between the two
                // values stays unambiguous; for example, 40.4 and -3.7 give "40.4,-3.7".
                coordenadas = String.valueOf(latitud).replace(",", ".") + "," + String.valueOf(longitud).replace(",", ".");
            }

            if (activity != null) {
                TextView lbl_coordenadas = (TextView) activity.findViewById(R.id.textViewCoordenadasGPS);
                if (lbl_coordenadas != null) {
                    lbl_coordenadas.setText(coordenadas);
                }
            }
        } catch (Exception ex) {
            error = ex.toString();
        }

    }


    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        estado = status;
    }

}
