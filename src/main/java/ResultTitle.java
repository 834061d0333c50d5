import com.norbetor.pharo.core.App;

import javax.microedition.lcdui.*;

//Shows the loaded result: image, title, texts and, on the result view, the prediction
public class ResultTitle extends App.View{
	public void onPaint(Graphics g){
		boolean today = App.getCurrentView() == App.getGlobalValueInt("view.result-today");
		//Today's view loads its result file whenever result.today moved on
		if(today && App.getGlobalValueInt("result.number") != App.getGlobalValueInt("result.today")){
			MIDletEntry.clearResult();
			MIDletEntry.loadResultFile(App.getGlobalValueInt("result.today"));
		}
		g.setColor(0xffffff);
		g.fillRect(0,0,App.DISPLAYWIDTH,App.VIEWHEIGHT);
		g.setColor(0);
		Image img = App.loadImage(App.getGlobalValue("result.img"),true);
		if(img != null)g.drawImage(img,App.getGlobalValueInt("info.img.x"),App.getGlobalValueInt("info.img.y"),Graphics.TOP|Graphics.LEFT);
		int x = App.getGlobalValueInt("info.img.w")+2;
		App.drawText(g,App.getGlobalValue("result.title"),x,App.getGlobalValueInt("info.header.y"),App.DISPLAYWIDTH-x);
		App.drawText(g,App.getGlobalValue("result.text")+"\n"+App.getGlobalValue("result.text-long")+(today?"":"\n"+App.getGlobalValue("result.prediction")),
				App.getGlobalValueInt("info.text.x"),App.getGlobalValueInt("info.text.y"),App.getGlobalValueInt("info.text.w"));
	}
}
