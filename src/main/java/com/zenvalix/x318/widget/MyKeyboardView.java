/*
 * Numeric keypad inflated from a layout that turns each key press into a string for a single
 * listener. Keys send the digits "0" to "9", and the delete key sends "delete". Only the
 * two-argument constructor inflates the layout and wires the keys; the one-argument constructor
 * leaves them null.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvalix.x318.R;

public class MyKeyboardView extends LinearLayout implements View.OnClickListener {
	public  interface NumberInputListener{
		void onNumberInput(String stringNumber);
	}
	/**
	 * Must be set before any key is pressed, because onClick calls it without checking for null.
	 */
	public NumberInputListener inputListener;

	private TextView key0;
	private TextView key1;
	private TextView key2;
	private TextView key3;
	private TextView key4;
	private TextView key5;
	private TextView key6;
	private TextView key7;
	private TextView key8;
	private TextView key9;
	private LinearLayout deleteKey;


	public MyKeyboardView(Context context) {
		super(context);
		Log.i("MyKeyboardView","context");
	}
	public MyKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("MyKeyboardView","context attrs");
		// Inflating with this as the root attaches the layout's views to this LinearLayout, so
		// findViewById on the result searches them.
		View view = LayoutInflater.from(context).inflate(R.layout.em_widget_keyboard,this);
		key0 = (TextView) view.findViewById(R.id.key_0);
		key1 = (TextView) view.findViewById(R.id.key_1);
		key2 = (TextView) view.findViewById(R.id.key_2);
		key3 = (TextView) view.findViewById(R.id.key_3);
		key4 = (TextView) view.findViewById(R.id.key_4);
		key5 = (TextView) view.findViewById(R.id.key_5);
		key6 = (TextView) view.findViewById(R.id.key_6);
		key7 = (TextView) view.findViewById(R.id.key_7);
		key8 = (TextView) view.findViewById(R.id.key_8);
		key9 = (TextView) view.findViewById(R.id.key_9);
		// The cast requires delete_key_number to be a LinearLayout in the layout.
		deleteKey = (LinearLayout) view.findViewById(R.id.delete_key_number);
		key0.setOnClickListener(this);
		key1.setOnClickListener(this);
		key2.setOnClickListener(this);
		key3.setOnClickListener(this);
		key4.setOnClickListener(this);
		key5.setOnClickListener(this);
		key6.setOnClickListener(this);
		key7.setOnClickListener(this);
		key8.setOnClickListener(this);
		key9.setOnClickListener(this);
		deleteKey.setOnClickListener(this);
	}



	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Every key registered this view as its click
		// listener.
		switch (v.getId()){
			case R.id.key_0:
				inputListener.onNumberInput("0");
			break;
			case R.id.key_1:
				inputListener.onNumberInput("1");
			break;
			case R.id.key_2:
				inputListener.onNumberInput("2");
			break;
			case R.id.key_3:
				inputListener.onNumberInput("3");
			break;
			case R.id.key_4:
				inputListener.onNumberInput("4");
			break;
			case R.id.key_5:
				inputListener.onNumberInput("5");
			break;
			case R.id.key_6:
				inputListener.onNumberInput("6");
			break;
			case R.id.key_7:
				inputListener.onNumberInput("7");
			break;
			case R.id.key_8:
				inputListener.onNumberInput("8");
			break;
			case R.id.key_9:
				inputListener.onNumberInput("9");
			break;
			case R.id.delete_key_number:
				inputListener.onNumberInput("delete");
			break;
		}

	}


	public void setOnInputNumberListener(NumberInputListener inputListener) {
		this.inputListener = inputListener;
	}
}
