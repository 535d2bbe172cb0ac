/*
 * Copies the Decoder_Data text of a scanner broadcast into the EditText given to the constructor.
 * With the no-argument constructor, editText stays null and every broadcast is ignored.
 */
package globalsystem.crm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

public class MyDataReceiver extends BroadcastReceiver {
	
	EditText editText;
	
	public MyDataReceiver(){
		
	}
	
	public MyDataReceiver(EditText editText){
		this.editText=editText;
	}
	 
	@Override
	public void onReceive(Context context, Intent intent) {		
		if( intent.getAction().equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")&& editText != null)
		{
			String code = intent.getStringExtra("Decoder_Data");
		
			editText.setText(code);
		
		}
	}

}
