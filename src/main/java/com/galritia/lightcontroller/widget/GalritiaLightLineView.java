/*
 * Draws one white vertical marker line from the top of the view down to a fixed 550 px, at a
 * horizontal position set by setMoveDistance. The x mapping uses the same 40 dp origin and the
 * same (xLength - 50) / label-count scale as the chart view, so a distance in the chart's time
 * units lines up with its points.
 */
package com.galritia.lightcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.seltavik.lightcontroller.R;

public class GalritiaLightLineView extends View{
	private int xPoint = 0;
	private int yPoint = 550;
	private int xScale = 0;
	private int xLength = 0;
	private String[] xLabel = null;
	
	private float distance = 0;
	
	public GalritiaLightLineView(Context context) {
		super(context);
	}
	
	public GalritiaLightLineView(Context context,AttributeSet attrs) {
		super(context,attrs);
		xLabel = context.getResources().getStringArray(R.array.xLabel);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		
		// The chart's density-scaled margins: an origin at 40 dp and 60 dp in total.
		float density = context.getResources().getDisplayMetrics().density;
		xLength = (int)(width - 60*density);
		xPoint = (int)(40*density);
		xScale = (xLength - 50)/xLabel.length;

	}
	
	/**
	 * Stores the position in x-label steps and calls invalidate; e.g. with xPoint 120 and xScale
	 * 34, a distance of 6.5 puts the line at x 341.
	 */
	public void setMoveDistance(float dis){
		distance = dis;
		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		
		canvas.drawLine(xPoint + distance*xScale, 0, xPoint + distance*xScale, yPoint, paint);//y线
	}

}
