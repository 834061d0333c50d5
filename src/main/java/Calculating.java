import com.norbetor.pharo.core.App;

import javax.microedition.lcdui.Graphics;

//Shows the two names while the result is worked out; moves on after its time
public class Calculating extends App.View{
	public void onPaint(Graphics g){
		super.onPaint(g);
		String dots = "....".substring(0,(int)(System.currentTimeMillis()/300%5));
		App.drawText(g,App.getGlobalValue("name1")+" + "+App.getGlobalValue("name2")+dots,App.getGlobalValueInt("sz-body-x"),App.VIEWHEIGHT/2,App.getGlobalValueInt("sz-body-w"));
	}
}
