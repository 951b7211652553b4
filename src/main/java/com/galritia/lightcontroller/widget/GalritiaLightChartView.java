/*
 * Draws a light-schedule chart: a white y axis with ticks and labels, an x axis with a label on
 * every sixth tick, then six coloured polylines, one per light channel A to F, built from the list
 * given to setInfo. The two-argument constructor fixes all geometry once, from the screen width
 * and density. onDraw maps each bean's time from Utils.getBeanTime to x through xScale, and each
 * channel level to y through getY. Each channel's line can rise from the baseline at the origin
 * before the first point, then joins the points in list order, and can fall back to the baseline
 * at time 24.
 */
package com.galritia.lightcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.utils.Utils;

import java.util.ArrayList;

public class GalritiaLightChartView extends View{
	/**
	 * Origin of the axes in pixels; yPoint is the baseline and screen y grows downward, so higher
	 * levels get smaller y.
	 */
	private int xPoint = 0;
	private int yPoint = 0;
	/**
	 * Pixels per x label and per y label, set once in the constructor; with the one-argument
	 * constructor they stay zero, so both tick loops in onDraw draw nothing.
	 */
	private int xScale = 0;
	private int yScale = 0;
	private int xLength = 0;
	private int yLength = 0;
	private String[] xLabel = null;
	private String[] yLabel = null;
	/**
	 * Points to plot; setInfo replaces this reference, so later changes to the caller's list show
	 * on the next redraw.
	 */
	private ArrayList<GalritiaListBean> beans = new ArrayList<GalritiaListBean>();
	
	/**
	 * One fill paint per light channel, coloured from resources, used for both the dots and the
	 * connecting lines of that channel.
	 */
	private Paint paintCircleLineA;
	private Paint paintCircleLineB;
	private Paint paintCircleLineC;
	private Paint paintCircleLineD;
	private Paint paintCircleLineE;
	private Paint paintCircleLineF;
	
	public GalritiaLightChartView(Context context) {
		super(context);
	}
	
	public GalritiaLightChartView(Context context,AttributeSet attrs) {
		super(context,attrs);
		xLabel = context.getResources().getStringArray(R.array.xLabel);
		yLabel = context.getResources().getStringArray(R.array.yLabel);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		float density = metric.density;  // 屏幕密度
		
		// Example: a 1080 px wide screen at density 3 gives xLength 900, xPoint 120, and yLength
		// and yPoint both 510, so the y axis runs from y 0 down to 510.
		xLength = (int)(width - 60*density);
		yLength = (int)( 170*density);
		xPoint = (int)(40*density);
		yPoint = (int)(170*density);
		// Reserving 50 px and then dividing by the label count truncates, e.g. 850 px over 25
		// labels gives 34, so ticks can run past the last label.
		xScale = (xLength - 50)/xLabel.length;
		// With yLength 510 and 11 labels, yScale is 46; since 46*11 = 506 < 510, the tick loop
		// draws a twelfth tick that has no label.
		yScale = yLength/yLabel.length;
		
		paintCircleLineA = new Paint();
		paintCircleLineA.setStyle(Paint.Style.FILL);
		paintCircleLineA.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_cha));
		paintCircleLineB = new Paint();
		paintCircleLineB.setStyle(Paint.Style.FILL);
		paintCircleLineB.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_chb));
		paintCircleLineC = new Paint();
		paintCircleLineC.setStyle(Paint.Style.FILL);
		paintCircleLineC.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_chc));
		paintCircleLineD = new Paint();
		paintCircleLineD.setStyle(Paint.Style.FILL);
		paintCircleLineD.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_chd));
		paintCircleLineE = new Paint();
		paintCircleLineE.setStyle(Paint.Style.FILL);
		paintCircleLineE.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_che));
		paintCircleLineF = new Paint();
		paintCircleLineF.setStyle(Paint.Style.FILL);
		paintCircleLineF.setColor(context.getResources().getColor(R.color.galritia_schedule_bottom_chf));
	}
	
	/**
	 * Stores the list itself rather than a copy, then calls invalidate so onDraw runs again with
	 * it.
	 */
	public void setInfo(ArrayList<GalritiaListBean> lists){
		beans = lists;
		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Fills the whole view with a fixed dark background before any axis is drawn.
		canvas.drawColor(0xff363c5e);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		
        canvas.drawLine(xPoint, yPoint-yLength, xPoint, yPoint, paint);//y线
        // One tick per yScale step up to yLength; each label sits 65 px left of the axis and 5 px
        // lower, beside its tick.
        for(int i=0; yScale*i < yLength; i++){
  	        canvas.drawLine(xPoint, yPoint-yScale*i, xPoint+5, yPoint-yScale*i, paint);//y刻度
  	        try{
  	        	canvas.drawText(yLabel[i], xPoint-65, (yPoint-yScale*i)+5, paint);//y刻度值
  	        }catch(Exception e){
  	        	// ticks without a matching label are left unlabelled
  	        }
        }
        canvas.drawLine(xPoint, yPoint-yLength, xPoint-3, yPoint-yLength+6, paint);//箭头
        canvas.drawLine(xPoint, yPoint-yLength, xPoint+3, yPoint-yLength+6, paint);
		
        canvas.drawLine(xPoint, yPoint, xPoint+xLength, yPoint, paint);//x线
       
		for(int i=0; xScale*i < xLength; i++){
  	        canvas.drawLine(xPoint+xScale*i, yPoint, xPoint+xScale*i, yPoint-5, paint);//x刻度
  	        try{
  	        	// Only the first tick and every sixth tick get a label; later labels shift 20 px
  	        	// left to sit around their tick, while the first starts at the axis.
  	        	if(i == 0)
  	        		canvas.drawText(xLabel[i], xPoint+xScale*i, yPoint+45, paint);//x刻度值
  	        	else if( i % 6 == 0 )
  	        		canvas.drawText(xLabel[i], xPoint+xScale*i-20, yPoint+45, paint);//x刻度值
  	        }catch(Exception e){
  	        	// ticks without a matching label are left unlabelled
  	        }
        }
        
        //0点到第一个点之间的线
        if(beans.size() > 0){
        	GalritiaListBean bean = beans.get(0);
			
			float begin= Utils.getBeanTime(bean);
			// A schedule that starts after time 0 gets a lead-in from the baseline; channel A
			// starts at yPoint and each later channel 1 px higher, so the six lead-ins do not
			// cover each other at the origin.
			if(begin != 0){
				//0点到第一点之间的
				canvas.drawLine(xPoint, yPoint, xPoint+ xScale*(begin), getY(bean.lightChA), paintCircleLineA);
				canvas.drawLine(xPoint, yPoint-1, xPoint+ xScale*(begin), getY(bean.lightChB), paintCircleLineB);
				canvas.drawLine(xPoint, yPoint-2, xPoint+ xScale*(begin), getY(bean.lightChC), paintCircleLineC);
				canvas.drawLine(xPoint, yPoint-3, xPoint+ xScale*(begin), getY(bean.lightChD), paintCircleLineD);
				canvas.drawLine(xPoint, yPoint-4, xPoint+ xScale*(begin), getY(bean.lightChE), paintCircleLineE);
				canvas.drawLine(xPoint, yPoint-5, xPoint+ xScale*(begin), getY(bean.lightChF), paintCircleLineF);
			}
        }
        
        // Draws a 6 px dot per channel at each bean and a segment to the next bean; segments
        // follow list order without sorting, so an unsorted list draws lines that double back.
        for(int i = 0; i < beans.size(); i++){
        	GalritiaListBean bean = beans.get(i);
			
			float begin= Utils.getBeanTime(bean);
			
			//点
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChA), 6, paintCircleLineA);
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChB), 6, paintCircleLineB);
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChC), 6, paintCircleLineC);
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChD), 6, paintCircleLineD);
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChE), 6, paintCircleLineE);
			canvas.drawCircle(xPoint+ xScale*(begin), getY(bean.lightChF), 6, paintCircleLineF);
			
			//两点之间的
			if(i+1 < beans.size()){
				GalritiaListBean next = beans.get(i+1);
				float nextBegin = Utils.getBeanTime(next);
				
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChA), xPoint+ xScale*(nextBegin), getY(next.lightChA), paintCircleLineA);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChB), xPoint+ xScale*(nextBegin), getY(next.lightChB), paintCircleLineB);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChC), xPoint+ xScale*(nextBegin), getY(next.lightChC), paintCircleLineC);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChD), xPoint+ xScale*(nextBegin), getY(next.lightChD), paintCircleLineD);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChE), xPoint+ xScale*(nextBegin), getY(next.lightChE), paintCircleLineE);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChF), xPoint+ xScale*(nextBegin), getY(next.lightChF), paintCircleLineF);
			}
        }
        
        //最后点到24点的线
        if(beans.size() > 0){
        	GalritiaListBean bean = beans.get(beans.size()-1);
			float begin= Utils.getBeanTime(bean);
			
			// Unless the last bean is at time 24, every channel drops to the baseline at the x for
			// 24, which is xPoint + 24*xScale.
			if(begin != 24){
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChA), xPoint+ xScale*(24), yPoint, paintCircleLineA);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChB), xPoint+ xScale*(24), yPoint, paintCircleLineB);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChC), xPoint+ xScale*(24), yPoint, paintCircleLineC);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChD), xPoint+ xScale*(24), yPoint, paintCircleLineD);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChE), xPoint+ xScale*(24), yPoint, paintCircleLineE);
				canvas.drawLine(xPoint+ xScale*(begin), getY(bean.lightChF), xPoint+ xScale*(24), yPoint, paintCircleLineF);
			}
        }
        
  		// Arrowhead at the right end of the x axis, drawn last so it lies over any channel line
  		// that reaches the edge.
  		canvas.drawLine(xPoint+xLength, yPoint, xPoint+xLength-6, yPoint-3, paint);//箭头
  		canvas.drawLine(xPoint+xLength, yPoint, xPoint+xLength-6, yPoint+3, paint);
  		
		
	}
	
	/**
	 * Maps a channel level to a y pixel with integer maths, level/10 label steps above the
	 * baseline; e.g. yScale 46 and level 25 give 46*25/10 = 115, so y = yPoint - 115.
	 */
	private int getY(int light){
		return yPoint - (yScale*light/10);
	}

}
