/*
 * Displays a header name followed by num generated codes, and offers to open the dialer with the
 * given phone number. The "from" extra must be present: "pivo_detail" selects that service name
 * and the btn_pivo button style, and any other value uses slevy_codes.
 */
package com.taldaren.mobilrestaurace.slevy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.BaseActivity;

import java.util.UUID;

public class Codes extends BaseActivity {

	@Override
	protected String getServiceName() {
		return (getIntent().getStringExtra("from").equals("pivo_detail"))?"pivo_detail" : "slevy_codes";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.slevy_codes;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	
	Intent i = getIntent();
	int num = i.getIntExtra("num",1);
	
	TextView codes = (TextView) findViewById(R.id.code_codes);
	String s = i.getStringExtra("hname")+"\n";
	// Each code is "-" plus the first five characters of a random UUID in upper case, such as
	// "-3F9A1". num 2 gives two such lines, and num defaults to 1.
	for(int c=0; c<num;c++)
	{
		s+="-"+UUID.randomUUID().toString().substring(0, 5).toUpperCase()+"\n";
	}
	codes.setText(s);
	
	Button call = (Button) findViewById(R.id.slevy_plus);
	final String tel = i.getStringExtra("tel");
	call.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.i("log_tag", tel);
			 // Removes every character except digits, '+' and '|', so "+12 345-678" becomes
			 // "+12345678". ACTION_DIAL only opens the dialer with that number.
			 String PhoneNum = tel.replaceAll("[^0-9|\\+]", "");
			 Intent callIntent = new Intent(Intent.ACTION_DIAL);
			 callIntent.setData(Uri.parse("tel:"+Uri.encode(PhoneNum.trim())));
			 callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(callIntent);
		}
	});
	
	Button b1 = (Button)findViewById(R.id.code_button1);
    b1.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Codes.this.finish();
			
		}
	});
    if(getIntent().getStringExtra("from").equals("pivo_detail"))
    {
    	b1.setBackgroundResource(R.drawable.btn_pivo);
    	call.setBackgroundResource(R.drawable.btn_pivo);
    }
}
}
