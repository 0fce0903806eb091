/*
 * Holds a video source for a pad: its data path, probed media info, display rectangle and start
 * offset. setDataSoure probes the file and returns true only if it has video, resetting the
 * position and start time in that case only.
 */
package com.lansosdk.box;

/**
 * 视频文件参数:数据源,显示区域和开始时间.
 *
 */
public class FileParameter {
	String dataSource=null;
	 public BoxMediaInfo info=null;
	 int showX=0;
	 int showY=0;
	 
	 int showWidth;
	 int showHeight;
	 long startTimeUs=0;
	public FileParameter() {
		 
	}
	
	public boolean setDataSoure(String datasource)
	{
		 boolean hasVideo=false;
		 this.dataSource=datasource;
		 info=new BoxMediaInfo(dataSource,false);
		 
		 if(info.prepare())
		 {
			 if(info.isHaveVideo())
			 {
				 showX=0;
				 showY=0;
				 startTimeUs=0;
				 hasVideo=true;
			 }
		 }
		 return hasVideo;
	}
	
	public void setShowRect(int x,int y,int width,int height)
	{
		showX=x;
		 showY=y;
		 
		 showWidth=width;
		 showHeight=height;
	}
	
	public void setStartTimeUs(long startTimeUs){

		this.startTimeUs = startTimeUs;
		
	}
}
