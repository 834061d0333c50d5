package com.norbetor.pharo.core;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.*;

//The ad view: prefetch() fetches the ad image from ad.url, the view shows it in the sz-ad strip
public class LunastreamsAd extends App.View implements Runnable{
	static Image ad;

	public static void prefetch(){
		ad = null;
		if(App.getGlobalValue("adson").compareTo("true")==0)new Thread(new LunastreamsAd()).start();
	}
	public void run(){
		try{
			InputStream in = Connector.openInputStream(App.getGlobalValue("ad.url"));
			ad = Image.createImage(in);
			in.close();
		}catch(Exception e){}
	}
	public static boolean activationOK(){return ad != null;}
	public void onPaint(Graphics g){
		super.onPaint(g);
		if(ad != null)g.drawImage(ad,App.DISPLAYWIDTH/2,App.getGlobalValueInt("sz-ad-y"),Graphics.TOP|Graphics.HCENTER);
	}
}
