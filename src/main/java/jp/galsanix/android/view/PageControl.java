/*
 * Shows a row of dot characters, one for each page, and marks the current page by fading every
 * other dot. The number of dots and their color come from the column and color XML attributes.
 * setCurrentPage can be called again each time the page changes.
 */
package jp.galsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PageControl extends LinearLayout {

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public PageControl(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageControl);		
		// The default of 0 creates no dots, and the color defaults to white.
		int column = a.getInteger(R.styleable.PageControl_column, 0);
		int color = a.getColor(R.styleable.PageControl_color, Color.WHITE);
		a.recycle();

		pageCircleList = new ArrayList<>();
	       for(int loop=0; loop<column; loop++) {
	    	   TextView textView = new TextView(context);
	    	   textView.setText("●");
	    	   textView.setTextColor(color);
	    	   // Only the dots after the first get left padding, so the spacing falls between
	    	   // dots.
	    	   if(loop!=0) {
	    		   textView.setPadding(PAGE_CONTROL_PADDING, 0, 0, 0);
	    	   }
	    	   pageCircleList.add(textView);
	    	   LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	   addView(textView, params);
	       }
	       setCurrentPage(0);
	}

	public void setCurrentPage(int currentPage) {
		for(int loop=0; loop<pageCircleList.size(); loop++) {
			TextView textView = pageCircleList.get(loop);
			float alpha = 0.3F;
			// A currentPage outside the range 0 to count minus 1 leaves every dot at 0.3 alpha.
			if(loop==currentPage) {
				alpha = 1.0F;
			}
			textView.setAlpha(alpha);
		}
	}
	
	/** ページコントロールのテキストパディング */
	private final static int PAGE_CONTROL_PADDING = 15;
	/** ページコントロールのテキストリスト */
	private ArrayList<TextView> pageCircleList;
	
}
