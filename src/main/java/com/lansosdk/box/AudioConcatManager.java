/*
 * Collects audio files or raw PCM parts and joins them into one temporary file. Each add call
 * builds an AudioItem and keeps it only if its prepare succeeds. executeConcat then chooses a
 * path. When every item shares the first item's format and channel count, it hands the paths to
 * BoxVideoEditor.concatAudio. Otherwise it converts each item to PCM, appends those PCM files into
 * one, and transcodes that file to m4a. release releases each item but keeps the list.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioConcatManager{
    private ArrayList<AudioItem>  audioList=null;
    
	public AudioConcatManager(Context context) {
		super();
		audioList=new ArrayList<AudioItem>();
	}
	
    /**
     * 添加音频
     * @param path 音频文件路径
     * @return 添加成功返回true
     */
	public boolean addAudio(String path){
		AudioItem audioItem=new AudioItem(path);
		if(audioItem.prepare()){
			synchronized (audioList) {
				audioList.add(audioItem);
			}
		    return true;
		}else{
			return false;
		}
	}	
	
	
    /**
     * 添加音频pcm.
     * @param path pcm的路径;
     * @param pcmRate pcm的采样率;
     * @param channels pcm的声道数;  1:单声道, 2:立体声;
     * @param start_US :从多少微秒开始;
     * @param duration_Us:总共多少微秒;
     * @param loops: 是否要循环
     * @return 添加成功返回true
     */	
	public boolean addAudioPCM(String path,int pcmRate,int channels,long start_US,long duration_Us,
								boolean loops){
		
		AudioItem audioItem=null;
		// A zero or negative rate or duration, or a negative start, rejects the part before any
		// AudioItem is created.
		if(pcmRate>0 && duration_Us>0 && start_US>=0 && duration_Us>=0){
			audioItem=new AudioItem(path,pcmRate,channels,duration_Us,loops);
		}else{
			Log.e("AudioConcatManager","main pcm Layer is null. cannot push sub audio pcm");
			return false;
		}
		
		if(audioItem.prepare()){
			// The start and duration are set only after prepare succeeds, replacing whatever the
			// item held.
			audioItem.startUs=start_US;
            audioItem.durationUs=duration_Us;
			synchronized (audioList) {
				audioList.add(audioItem);
			}
			return true;
		}else{
			return false;
		}
	}		
	
	
	/**
	 * 运行声音串联, 生成一个文件.
	 * 
	 * 如果所有音频的格式和声道数相同, 则直接用命令串联; 否则统一转为pcm后再编码为m4a格式.
	 * 
	 * @return 生成的文件路径, 没有音频或串联pcm出错时返回null
	 */
	public String executeConcat() {
		
		// With no items this returns null without creating any file.
		if (this.audioList.size() > 0) {
			boolean useCmd=true;
			
			AudioItem audioItem1 = audioList.get(0);
			// 声音文件在命令行合成时, 所有的采样声音要相同.
			for (int i = 1; i < audioList.size(); i++) {
				AudioItem item = audioList.get(i);
				
				if(!audioItem1.format.equals(item.format)){ // 格式不同
					useCmd=false;
					break;
				}else{
                    
					if(audioItem1.channels !=item.channels ){  // 声道数不同的话,也不能用命令合成, 需要转码;
						
						useCmd=false;
						break;
					}
				}
			}
			
			
			if(useCmd){  // true表示, 全部和audioitem1相同,那么直接用命令合成即可, 否则则需要采用统一其他纵向转码方式重新生成一个新的文件;
			
				// The output takes the first item's suffix, which fits because on this path every
				// item shares that item's format.
				String audioPath=FileUtils.newTempPath(this.audioList.get(0).suffix);
				
				BoxVideoEditor concat = new BoxVideoEditor();
				String audios[] = new String[this.audioList.size()];
				for(int i =0;i<this.audioList.size();i++){
					audios[i] = this.audioList.get(i).path;
				}
				concat.concatAudio(audios,audioPath);
				return audioPath;
			}else{
				
				for(AudioItem audioitem:audioList){  //这里走通用的方式;  我们统一的转为pcm, 然后在转码为m4a;
					audioitem.convertToPcm();
				}
				
				// 最后把这些文件串联成一个file.
				String concatPcmPath=FileUtils.newFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
				try {
					FileOutputStream concatFileOutStream = new FileOutputStream(new File(concatPcmPath));
					for (AudioItem item : audioList) {
						File itemFile=new  File(item.pcmPath);
					    FileInputStream itemInStream=new FileInputStream(itemFile);
					   
					    // Offset 0 with length -1 appends each PCM file whole, in list order.
					    GlUtils.copyStream(itemInStream, 0, -1, concatFileOutStream);  // 把这个完整的的音频文件流从头到尾添加到concatFile.
					  
					    itemInStream.close();
					    
					}
					concatFileOutStream.close();
					
				} catch (IOException e) {
					e.printStackTrace();
					// A part that cannot be joined fails the whole run, so no partial file is
					// transcoded.
					FileUtils.deleteFile(concatPcmPath);
					return null;
				}
				
				String m4aPath =FileUtils.newFilePath(LanSoEditorBox.getTempFileDir(),".m4a");
				
				AudioTranscoder transcoder=new AudioTranscoder();
				// The joined PCM is encoded at 44100 Hz and 64000 bps, and the intermediate PCM
				// file is deleted afterwards.
				transcoder.transcode(concatPcmPath, m4aPath, 44100, 64000);
				
				FileUtils.deleteFile(concatPcmPath); 
				return m4aPath;
			}
		}

		return null;
	}
	
	
	
	public void release(){
		for(AudioItem audioitem:audioList){
			audioitem.release();
		}
	}
	
}
