/*
 * Runs a question-and-answer style app on the App framework: it sets layout globals and a rotating
 * daily item at start, picks a random result with a random prediction line whenever the result
 * view opens, and loads that result's text from property files. Opening the main view first routes
 * through the ad view, and the view requested is replayed on the next view change. Most state
 * lives in App global values; the daily index and its day stamp are also kept in storage through
 * loadSettings and saveSettings, which share one two-int layout.
 */
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.core.LunastreamsAd;
import com.norbetor.pharo.core.TextInputView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class MIDletEntry extends App{

	/**
	 * Last drawn result number, from 1 to result.items; written by calcResult.
	 */
	static int result = 1;
	
	
	/**
	 * Key code of the previous key event, pressed or released, used to detect the 17 then 18
	 * sequence.
	 */
	int lastkey;
	/**
	 * View to show after the ad view closes; SYSTEMVIEW_NONE when nothing is pending.
	 */
	int viewGoto = App.SYSTEMVIEW_NONE;
	//One generator for the result and the prediction: reseeding it in the same millisecond repeats the draw
	Random random = new Random();
	
	//Here we get notified when there's a view change
	protected void onViewChange(int view,int prevView){
		// These checks use the requested view, so result data is computed and main's score cleared
		// even when the ad view is shown instead.
		if(view == App.getGlobalValueInt("view.result")){
			calcResult();
		}else if(view == App.getGlobalValueInt("view.main")){
			App.setGlobalValue("result.score", "");
			App.setGlobalValue("result.group", "");
		}
		int viewNow = view;
		// A pending view exists, so this change ends the ad: show the stored view instead of the
		// one asked for.
		if(viewGoto != App.SYSTEMVIEW_NONE){
			viewNow = viewGoto;
			viewGoto = App.SYSTEMVIEW_NONE;
			if(LunastreamsAd.activationOK() == false)App.activateView(SYSTEMVIEW_EXIT);
		}else{
			viewGoto = App.SYSTEMVIEW_NONE;
			// Only the main view is held back; any other view passes straight through.
			if(view == App.getGlobalValueInt("view.main"))viewGoto = view;
			if(viewGoto != App.SYSTEMVIEW_NONE)viewNow = App.getGlobalValueInt("view.ad");
		}
		//Make sure this is called when you are overriding the onViewChange function 
		super.onViewChange(viewNow,prevView);
	}

	public static void clearResult(){
		// Clean previous result data
		setGlobalValue("result.title", "");
		setGlobalValue("result.text", "");
		setGlobalValue("result.text-long", "");
		setGlobalValue("result.img", "");
		setGlobalValue("result.header", App.getGlobalValue("str.main"));
		setGlobalValue("prop.a", "");
		setGlobalValue("prop.b", "");
	}
	
	private void calcResult(){
		// Clearing first means fields a result file does not define stay empty instead of showing
		// the previous result.
		clearResult();
		
		int resultMax = getGlobalValueInt("result.items", 1);
		
		random.setSeed(System.currentTimeMillis());
		// The remainder's magnitude is below resultMax, so negating it cannot overflow; e.g.
		// nextInt() = -7 with resultMax 5 gives -2, then 2, then 3. resultMax must be positive,
		// since % by 0 throws ArithmeticException.
		result = (random.nextInt() % resultMax);
		if(result < 0)
			result = -result;
		++result;
		if(result==0)
			result = 1;
		if(result > resultMax)
			result = resultMax;
		
		setGlobalValue("result.prediction", getProp(result));
		loadResultFile(result);
	}

	private String getProp(int resultNr){
		String ret = "";
		String propFile = "/props_" + resultNr + ".prop";
		// Reset before loading so a missing props file leaves a count of 0 instead of the previous
		// file's count, and the method returns "".
		setGlobalValue("prop.items","0");
		//Load properties
		if(propFile.length() > 0)loadGlobalValues(propFile);
		//Get resultCount
		int resultMax = getGlobalValueInt("prop.items",0);
		if(resultMax > 0){
			//Choose an random result nr
			int i = (random.nextInt() % resultMax);
			if(i < 0)i = -i;
			++i;
			if(i==0)i=1;
			if(i > resultMax)i=resultMax;
			ret = getGlobalValue("prop."+i);
		}
		return ret;
	}
	
	
	public static void loadResultFile(int resultNr){
		setGlobalValue("result.number", ""+resultNr);
		// For result 3 and a sys.lang of "en" this loads "/result3_en.prop".
		loadGlobalValues("/result"+resultNr+"_"+App.getGlobalValue("sys.lang")+".prop");
	}
	

	//Here is where you create custom views depending on the name of the view.
	public IView onCreateView(String name){
		IView iret;
		// View names from the layout map to the app's own view classes; unknown names fall to the
		// framework.
		if(name.compareTo("app.calc")==0){
			iret = new Calculating();
		}else if(name.compareTo("app.result-title")==0){
			iret = new ResultTitle();
		}else if(name.compareTo("pharo.ex.textinput")==0){
			iret = new TextInputView();
		}else if(name.compareTo("pharo.ex.ad")==0){
			iret = new LunastreamsAd();
		}else{
			//Make sure this is called when you are overriding the onCreateView function 
			iret = super.onCreateView(name);
		}
		return iret;
	}
	
	//Here we get notified when the application starts
	public void onStart(){
		//Make sure this is called when you are overriding the onStart function 
		super.onStart();
		//Design globals
		initDesignGlobals();
		
		// Runs after the framework start so loadData and the globals are ready, and before any
		// view opens, so today's index is current when first shown.
		initResultToday();
		
		//Depending on how the application is setup, we set the first screen and any other settings
		if(App.getGlobalValue("splash","-").compareTo("true")==0){
			setView(App.getGlobalValueInt("view.splash"));
			setGlobalValue("view.start", App.getGlobalValue("view.splash"));
		}else{
			setView(App.getGlobalValueInt("view.online"));
			setGlobalValue("view.start", App.getGlobalValue("view.main"));
		}
		// On first launch this replaces the splash or online view; view.start keeps its value.
		if(isFirstLaunch() && App.getGlobalValue("select-lang","-").compareTo("true")==0){
			setView(App.getGlobalValueInt("view.lang"));
		}
		setGlobalValue("adson", "true");
		
		setGlobalValue("view.after-splash" ,getGlobalValue("view.main"));
		
		LunastreamsAd.prefetch();
	}



	private void initDesignGlobals(){
		int w = App.DISPLAYWIDTH;
		int h = App.VIEWHEIGHT;

		int i;
		// Percent steps of the screen, truncated: with a width of 240, szw-30 becomes "72".
		for(i=10;i<=100;i+=10)App.setGlobalValue("szw-"+i, ""+((w*i)/100),false);
		for(i=10;i<=100;i+=10)App.setGlobalValue("szh-"+i, ""+((h*i)/100),false);
		
		//Menu
		Image imgMen = App.loadImage("/top_header.png",true);
		App.setGlobalValue("sz-header-w",""+imgMen.getWidth(),false);
		App.setGlobalValue("sz-header-h",""+imgMen.getHeight(),false);
		App.setGlobalValue("sz-body-x", "4",false);
		// Body width leaves the sz-body-x margin of 4 on each side.
		App.setGlobalValue("sz-body-w",""+(App.DISPLAYWIDTH-(App.getGlobalValueInt("sz-body-x")*2)),false);
		App.setGlobalValue("sz-body-y",""+(imgMen.getHeight()+1),false);
		App.setGlobalValue("sz-body-h",""+(App.VIEWHEIGHT-App.getGlobalValueInt("sz-body-y")-1),false);
		
		App.setGlobalValue("sz-menu-y",""+(imgMen.getHeight()+App.getScrollIconSize()),false);
		imgMen = App.loadImage("/menu_bg.png",true);
		App.setGlobalValue("sz-menu-x",""+((App.DISPLAYWIDTH/2)-(imgMen.getWidth()/2)),false);
		App.setGlobalValue("sz-menu-w",""+(imgMen.getWidth()),false);
		App.setGlobalValue("sz-menu-h",""+((imgMen.getHeight())+1),false);
		App.setGlobalValue("sz-menubottom",""+(App.getGlobalValueInt("sz-menu-h")-2),false);
		App.setGlobalValue("sz-menufull-h",""+(App.VIEWHEIGHT-App.getGlobalValueInt("sz-menu-y")-App.getScrollIconSize()),false);
		
		// The ad strip takes the height of menu_bg.png at the bottom of the view.
		App.setGlobalValue("sz-ad-y","" + (App.VIEWHEIGHT-imgMen.getHeight()), false);
		App.setGlobalValue("sz-ad-h","" + imgMen.getHeight(), false);

		imgMen = App.getImage("/top_header.png");
		// Places the lower menu halfway through the area under the header: with VIEWHEIGHT 300 and
		// a 40 pixel header, (260/2)+40 = 170 plus the scroll icon size.
		App.setGlobalValue("sz-lowmenu-y","" + ((((App.VIEWHEIGHT-imgMen.getHeight())/2)+imgMen.getHeight())+App.getScrollIconSize()), false);
		App.setGlobalValue("sz-lowmenufull-h",""+(App.VIEWHEIGHT-App.getGlobalValueInt("sz-lowmenu-y")-App.getScrollIconSize()),false);
		App.setGlobalValue("sz-topbody-y",""+(imgMen.getHeight()+1),false);
		App.setGlobalValue("sz-topbody-h",""+(((App.VIEWHEIGHT-imgMen.getHeight())/2)-2),false);
		App.setGlobalValue("sz-topbody-div",""+(((App.VIEWHEIGHT-imgMen.getHeight())/2)+imgMen.getHeight()),false);

		
		int sizeImgH = 64;
		int sizeImgW = 64;
		// Without template.png the info image area keeps the 64 by 64 default.
		Image resultTemplate = App.loadImage("/template.png");
		if(resultTemplate != null){
			sizeImgW = resultTemplate.getWidth();
			sizeImgH = resultTemplate.getHeight();
		}
		//Info text sizes
		App.setGlobalValue("info.text.x", "0");
		App.setGlobalValue("info.text.y", ""+sizeImgH);
		App.setGlobalValue("info.text.w", ""+App.DISPLAYWIDTH);
		App.setGlobalValue("info.text.h", ""+(App.VIEWHEIGHT-App.getGlobalValueInt("info.text.y")));
		//Info img sizes
		App.setGlobalValue("info.img.x", "0");
		App.setGlobalValue("info.img.y", "0");
		App.setGlobalValue("info.img.w", ""+sizeImgW);
		App.setGlobalValue("info.img.h", ""+sizeImgH);

		
		App.setGlobalValue("info.header.x", "0");
		App.setGlobalValue("info.header.y", "0");
		App.setGlobalValue("info.header.w", ""+App.DISPLAYWIDTH);
		App.setGlobalValue("info.header.h", ""+imgMen.getHeight());
	}

	//Here we get value changes 
	protected void onSetGlobalValue(String name,String value){
		if(name.compareTo("result.score-plus")==0){
			int plus=0;
			// A value that is not a number leaves the amount at 0, so the score does not change.
			try{plus = Integer.parseInt(value);}catch(Exception e){}
			setGlobalValue("result.score",""+(getGlobalValueInt("result.score", 0)+plus));
		}else if(name.compareTo("result.score-min")==0){
			int min=0;
			try{min = Integer.parseInt(value);}catch(Exception e){}
			setGlobalValue("result.score",""+(getGlobalValueInt("result.score", 0)-min));
		}
		if(name.compareTo("sys.sound")==0){
			if(value.compareTo("on")==0){
				setGlobalValue("sound.item-select","1",false);
			}else{
				setGlobalValue("sound.item-select","2",false);
			}
		}
		//Make sure this is called when you are overriding the onSetGlobalValue function 
		super.onSetGlobalValue(name,value);
		if(name.compareTo("sys.lang")==0){
			// Written again after the framework handled it, then stored with the system settings
			// so the language survives a restart.
			setGlobalValue("sys.lang", value,false);
			saveSystemSettings();
		}
		
	}
	
	//################################################
	//## Contents that changes depening on the day
	//################################################
	int getToday(){
		// Only the day of the month is compared, so two launches exactly one month apart with none
		// between count as the same day.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	//Load saved values and advance today's content when the day changed
	private void initResultToday(){
		loadSettings();
		int contentItems = App.getGlobalValueInt("result.items",1);
		int index = App.getGlobalValueInt("result.today");
		int contentDay = App.getGlobalValueInt("_save.day");
		
		int today = getToday();
		
		// On the first run both values are 0, so the index moves to 1; with 3 items an index of 3
		// wraps to 1.
		if(contentDay != today){
			++index;
			if(index > contentItems)index = 1;
			App.setGlobalValue("result.today", ""+index);
			App.setGlobalValue("_save.day", ""+today);
			saveSettings();
		}
	}
	private void loadSettings(){
		byte[] data = App.loadData("today_"+App.APPID);
		if(data == null){
			// No stored data: both start at 0, so initResultToday sees a new day.
			App.setGlobalValue("result.today", "0",false);
			App.setGlobalValue("_save.day", "0",false);
		}else{
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			try{
				// Read order must match saveSettings; if the data is short, values read before the
				// failure are kept and the rest stay unchanged.
				int val = din.readInt();
				App.setGlobalValue("result.today", ""+val,false);
				val = din.readInt();
				App.setGlobalValue("_save.day", ""+val,false);
			}catch(Exception e){}
		}
	}
	public static void saveSettings(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try{
			// Writes the two ints in the order loadSettings reads them.
			dout.writeInt(App.getGlobalValueInt("result.today",1));
			dout.writeInt(App.getGlobalValueInt("_save.day",0));

			//Write data to storage
			App.saveData("today_"+App.APPID, bout.toByteArray());
		}catch(Exception e){
		}
	}

	//Here we get notification of key pressed/released events
	protected void onKeyEvent(boolean pressed,int key){
		//Key 17 followed by key 18 on today's result view advances the content
		if(App.getCurrentView() == App.getGlobalValueInt("view.result-today") && lastkey == 17 && key == 18){
			int index = App.getGlobalValueInt("result.today");
			// Unlike initResultToday, an unset result.items counts as 100 here.
			int contentItems = App.getGlobalValueInt("result.items",100);
			++index;
			if(index > contentItems)index = 1;
			App.setGlobalValue("result.today", ""+index);
			saveSettings();
		}
		
		// Updated on every event, so the 17 and 18 events must be consecutive, press and release
		// included.
		lastkey = key;
		//Make sure this is called when you are overriding the onKeyEvent function 
		super.onKeyEvent(pressed,key);
	}
}
