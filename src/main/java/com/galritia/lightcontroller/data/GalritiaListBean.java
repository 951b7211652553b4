/*
 * Serializable schedule row holding six channel levels, string times and their numeric forms.
 * Sorting compares begin only, so begin must be filled before Collections.sort.
 */
package com.galritia.lightcontroller.data;

import java.io.Serializable;

public class GalritiaListBean implements Serializable, Comparable<GalritiaListBean> {

	public int lightChA, lightChB, lightChC, lightChD, lightChE, lightChF;

	public String beginTime, endTime;

	/**
	 * The numeric forms of the times; GalritiaTimeListAdapter fills begin from beginTime through
	 * Utils.formatStringTime.
	 */
	public long begin, end;
	
	public int type;

	public boolean isSelected;
	
	public boolean isSelectDelete;

	public boolean isPassed;

	public int light;

	public float time;

	/**
	 * 是否为自动执行任务（true为自动执行任务，false为手动添加的任务）
	 */
	public boolean isAuto;

	public boolean isStartNow;

	@Override
	public int compareTo(GalritiaListBean old) {
		return (int) (this.begin - old.begin);
	}

}
