/*
 * Serializable record mirroring one row of the light table; GalritiaDatabaseOpenHelper stores its
 * two boolean flags as strings.
 */
package com.galritia.lightcontroller.data;

import java.io.Serializable;

public class GalritiaDataBaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int type;
	public String beginTime;
	public String endTime;
	public int light;
	public int time;
	public String chLight;
	/**
	 * 是否自动执行
	 */
	public boolean isStratAuto;
	public boolean isStratNow;

	public String ip;

}
