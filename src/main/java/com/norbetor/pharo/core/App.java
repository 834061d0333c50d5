/*
 * Runs the app framework on a full-screen canvas: startApp builds the canvas, loads the string
 * globals from resource files and saved settings, then calls onStart and starts a thread that
 * repaints ten times a second. Most behaviour is driven by the globals table: each view number v
 * finds its type, title, text, menu items and follow-up views under keys named "view.v.*", and
 * onViewChange creates and installs the IView for it. Canvas paints and key events go only to the
 * current view. Values set with notification pass through onSetGlobalValue, where a language
 * change reloads the strings.
 */
package com.norbetor.pharo.core;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.*;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class App extends MIDlet implements Runnable{

	/**
	 * NONE is the current view before any view is set, and EXIT makes onViewChange end the MIDlet
	 * instead of changing view.
	 */
	public static final int SYSTEMVIEW_NONE = -1;
	public static final int SYSTEMVIEW_EXIT = -2;
	public static int DISPLAYWIDTH, VIEWHEIGHT;
	public static String APPID;
	public static App app;
	public static Canvas canvas;

	/**
	 * globals holds every setting and text as a String by name; images holds only images loaded
	 * with keep set.
	 */
	static Hashtable globals, images = new Hashtable();
	static IView view;
	static int current = SYSTEMVIEW_NONE;
	static boolean firstLaunch;

	protected void startApp(){
		app = this;
		APPID = getClass().getName();
		globals = new Hashtable();
		canvas = new Canvas(){
			protected void paint(Graphics g){if(view != null)view.onPaint(g);}
			protected void keyPressed(int k){app.onKeyEvent(true,key(k));}
			protected void keyReleased(int k){app.onKeyEvent(false,key(k));}
			//Device key codes to framework key numbers
			int key(int k){
				// Digit keys '0' to '9' give 0 to 9, '*' gives 10 and '#' gives 11; codes -6 and
				// -7 give 17 and 18.
				if(k >= 48 && k <= 57)return k-48;
				if(k == 42)return 10;
				if(k == 35)return 11;
				if(k == -6)return 17;
				if(k == -7)return 18;
				// Other codes go through the device's game actions to 12 (up), 13 (down), 14
				// (left), 15 (right) or 16 (fire); unmapped keys give -1, which the base View
				// ignores.
				int a = getGameAction(k);
				return a==UP?12:a==DOWN?13:a==LEFT?14:a==RIGHT?15:a==FIRE?16:-1;
			}
		};
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		DISPLAYWIDTH = canvas.getWidth();
		VIEWHEIGHT = canvas.getHeight();
		//System settings are read before anything can save them
		byte[] sys = loadData("sys_"+APPID);
		// firstLaunch is true only when no system record has been saved yet; saveSystemSettings
		// writes that record.
		firstLaunch = sys == null;
		// Order matters: app.prop defaults come first, saved sys.lang and sys.sound then override
		// them, and only then is the language file chosen from the resulting sys.lang.
		loadGlobalValues("/app.prop");
		if(sys != null)parse(new String(sys));
		loadGlobalValues("/lang_"+getGlobalValue("sys.lang")+".prop");
		// Set again with notification so that an override of onSetGlobalValue sees the starting
		// sound setting.
		setGlobalValue("sys.sound", getGlobalValue("sys.sound"));
		onStart();
		new Thread(this).start();
	}
	protected void pauseApp(){}
	protected void destroyApp(boolean u){}

	//Repaints about ten times a second so that views can animate
	public void run(){
		// Ends once a later startApp replaces app with another instance, so a restarted app does
		// not keep two repaint threads.
		while(app == this){
			canvas.repaint();
			try{Thread.sleep(100);}catch(Exception e){}
		}
	}

	public void onStart(){}

	//################################################
	//## Globals
	//################################################
	public static String getGlobalValue(String name){return getGlobalValue(name,"");}
	public static String getGlobalValue(String name,String def){
		Object o = globals.get(name);
		return o == null ? def : (String)o;
	}
	public static int getGlobalValueInt(String name){return getGlobalValueInt(name,0);}
	public static int getGlobalValueInt(String name,int def){
		// Trims and parses; a missing name (empty string) or a non-number gives def, e.g. " 42 "
		// gives 42 and "x" gives def.
		try{return Integer.parseInt(getGlobalValue(name).trim());}catch(Exception e){return def;}
	}
	public static void setGlobalValue(String name,String value){app.onSetGlobalValue(name,value);}
	public static void setGlobalValue(String name,String value,boolean notify){
		// Without notify the value is stored directly, which skips onSetGlobalValue and its
		// language reload.
		if(notify)setGlobalValue(name,value);
		else globals.put(name,value);
	}
	protected void onSetGlobalValue(String name,String value){
		globals.put(name,value);
		// The new language file overwrites only the keys it contains; keys it lacks keep their
		// former values.
		if(name.compareTo("sys.lang")==0)loadGlobalValues("/lang_"+value+".prop");
	}
	//Stores the name=value lines of a UTF-8 resource; a missing file changes nothing
	public static void loadGlobalValues(String path){
		try{
			InputStream in = app.getClass().getResourceAsStream(path);
			// available() is taken as the whole length of the resource.
			byte[] b = new byte[in.available()];
			int n = 0;
			while(n < b.length)n += in.read(b,n,b.length-n);
			in.close();
			parse(new String(b,"UTF-8"));
		}catch(Exception e){}
	}
	/**
	 * Later lines and later calls overwrite earlier values of the same name.
	 */
	static void parse(String s){
		int i, n;
		// The added newline lets a last line without one be read too.
		s += "\n";
		while((n = s.indexOf('\n')) >= 0){
			// Only the first '=' counts, so a value may contain '='. A line is kept only if that
			// '=' lies on the line and the name is not empty: for "a=1\nb\nc=2", a=1 is stored,
			// "b" is skipped because the next '=' is on a later line, then c=2 is stored.
			i = s.indexOf('=');
			if(i > 0 && i < n)globals.put(s.substring(0,i).trim(), s.substring(i+1,n).trim());
			s = s.substring(n+1);
		}
	}

	//################################################
	//## Views
	//################################################
	public static void activateView(int v){app.onViewChange(v,current);}
	public void setView(int v){onViewChange(v,current);}
	public static int getCurrentView(){return current;}
	protected void onViewChange(int v,int prevView){
		if(v == SYSTEMVIEW_EXIT){
			notifyDestroyed();
			return;
		}
		current = v;
		// onCreateView picks the class from the type string in "view.v.type".
		view = onCreateView(getGlobalValue("view."+v+".type"));
		view.onInit(v);
		canvas.repaint();
	}
	//The generic view serves every type that the app does not make itself
	public IView onCreateView(String name){return new View();}
	protected void onKeyEvent(boolean pressed,int key){if(view != null)view.onKeyEvent(pressed,key);}

	//Header image with title, word-wrapped text and a menu of items that set values and go to views
	public static class View implements IView{
		/**
		 * v is this view's number; sel is the selected menu index, kept from 0 to items-1 by
		 * onKeyEvent; start is when onInit ran, for timed views.
		 */
		protected int v, sel;
		long start;
		public void onInit(int view){
			v = view;
			start = System.currentTimeMillis();
		}
		public String config(String key){return getGlobalValue("view."+v+"."+key);}
		/**
		 * Two lookups: "view.v.key" holds the name of another global whose value is the view
		 * number. Example: view.4.next=view.main and view.main=2 go to view 2; an unresolved name
		 * gives view 0.
		 */
		public void go(String key){activateView(getGlobalValueInt(config(key)));}
		public void onPaint(Graphics g){
			int t = getGlobalValueInt("view."+v+".time");
			// A positive time in ms moves the view on to "next" once it has been shown that long;
			// painting stops there because another view takes over.
			if(t > 0 && System.currentTimeMillis()-start > t){go("next");return;}
			int n = getGlobalValueInt("view."+v+".items");
			// Text, title and item texts are names of globals, not the text itself.
			String text = getGlobalValue(config("text"));
			// With both a menu and text, the text moves up to sz-topbody-y and the menu uses the
			// low layout.
			boolean low = n > 0 && text.length() > 0;
			g.setColor(0xffffff);
			g.fillRect(0,0,DISPLAYWIDTH,VIEWHEIGHT);
			g.setColor(0);
			Image img = getImage("/top_header.png");
			int fh = g.getFont().getHeight(), c = DISPLAYWIDTH/2, s = getScrollIconSize();
			g.drawImage(img,0,0,Graphics.TOP|Graphics.LEFT);
			g.drawString(getGlobalValue(config("title")),c,(img.getHeight()-fh)/2,Graphics.TOP|Graphics.HCENTER);
			drawText(g,text,getGlobalValueInt("sz-body-x"),getGlobalValueInt(low?"sz-topbody-y":"sz-body-y"),getGlobalValueInt("sz-body-w"));
			if(n == 0)return;
			int y = getGlobalValueInt(low?"sz-lowmenu-y":"sz-menu-y"), y0 = y;
			int h = getGlobalValueInt("sz-menu-h"), x = getGlobalValueInt("sz-menu-x");
			// At least one row, so the selected item is always drawn.
			int rows = Math.max(1,getGlobalValueInt(low?"sz-lowmenufull-h":"sz-menufull-h")/h);
			// Scrolls just enough to keep sel on the last visible row: rows=3 and sel=4 give
			// top=2, showing items 2 to 4.
			int top = sel < rows ? 0 : sel-rows+1;
			for(int i = top;i < n && i < top+rows;i++){
				g.drawImage(getImage("/menu_bg.png"),x,y,Graphics.TOP|Graphics.LEFT);
				if(i == sel)g.drawRect(x,y,getGlobalValueInt("sz-menu-w")-1,h-2);
				// Item keys count from 1, so index i uses "i+1.text".
				g.drawString(getGlobalValue(config((i+1)+".text")),c,y+(h-fh)/2,Graphics.TOP|Graphics.HCENTER);
				y += h;
			}
			//Scroll marks above and below when items are hidden
			if(top > 0)g.fillTriangle(c-s,y0-1,c+s,y0-1,c,y0-s);
			if(top+rows < n)g.fillTriangle(c-s,y+1,c+s,y+1,c,y+s);
		}
		public void onKeyEvent(boolean pressed,int key){
			if(!pressed)return;
			int n = getGlobalValueInt("view."+v+".items");
			// A view without items only reacts to fire, by moving on to "next".
			if(n == 0){
				if(key == 16)go("next");
				return;
			}
			// Up and down wrap around: with 4 items, up from 0 gives (0+3)%4 = 3.
			if(key == 12)sel = (sel+n-1)%n;
			if(key == 13)sel = (sel+1)%n;
			if(key != 16)return;
			// The item's optional "set" entry is "name=value" and is stored with notification, so
			// a sys.lang entry loads that language; entries with no '=' after the first character
			// are ignored.
			String set = config((sel+1)+".set");
			int i = set.indexOf('=');
			if(i > 0)setGlobalValue(set.substring(0,i),set.substring(i+1));
			// The tone plays only when sound.item-select is exactly "1"; failures of the audio
			// call are swallowed.
			if(getGlobalValue("sound.item-select").compareTo("1")==0)try{Manager.playTone(72,100,80);}catch(Throwable e){}
			go((sel+1)+".goto");
		}
	}
	//Draws the text word-wrapped to the width; a \n starts a new line
	public static void drawText(Graphics g,String s,int x,int y,int w){
		Font f = g.getFont();
		while(s.length() > 0){
			int b = -1;
			for(int i = 0;i <= s.length();i++){
				boolean end = i == s.length() || s.charAt(i) == '\n';
				if(!end && s.charAt(i) != ' ')continue;
				// b is the last break whose text still fits w; the first break is taken even if
				// too wide, so a word longer than w gets its own line.
				if(b >= 0 && f.substringWidth(s,0,i) > w)break;
				b = i;
				if(end)break;
			}
			g.drawString(s.substring(0,b),x,y,Graphics.TOP|Graphics.LEFT);
			y += f.getHeight();
			// Drops the space or newline at the break: for "ab cd" where only "ab" fits, "ab" is
			// drawn, then "cd" on the next line.
			s = b < s.length() ? s.substring(b+1) : "";
		}
	}

	//################################################
	//## Images, data and settings
	//################################################
	public static Image loadImage(String path){return loadImage(path,false);}
	public static Image loadImage(String path,boolean keep){
		Image i = getImage(path);
		try{if(i == null)i = Image.createImage(path);}catch(Exception e){}
		// Only kept images are cached; a failed load returns null and caches nothing.
		if(keep && i != null)images.put(path,i);
		return i;
	}
	public static Image getImage(String path){return (Image)images.get(path);}
	public static int getScrollIconSize(){return 6;}

	//One record store a name
	public static byte[] loadData(String name){
		try{
			// false means a missing store throws and gives null rather than being created; the
			// data is always record 1.
			RecordStore r = RecordStore.openRecordStore(name,false);
			byte[] b = r.getRecord(1);
			r.closeRecordStore();
			return b;
		}catch(Exception e){return null;}
	}
	public static void saveData(String name,byte[] data){
		try{
			RecordStore r = RecordStore.openRecordStore(name,true);
			// The first save adds record 1 and later saves overwrite it.
			if(r.getNumRecords() == 0)r.addRecord(data,0,data.length);
			else r.setRecord(1,data,0,data.length);
			r.closeRecordStore();
		}catch(Exception e){}
	}
	public static void saveSystemSettings(){
		// Written in the name=value form that startApp hands to parse.
		saveData("sys_"+APPID,("sys.lang="+getGlobalValue("sys.lang")+"\nsys.sound="+getGlobalValue("sys.sound")).getBytes());
	}
	public static boolean isFirstLaunch(){return firstLaunch;}
}
