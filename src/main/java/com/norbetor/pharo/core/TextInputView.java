package com.norbetor.pharo.core;

import javax.microedition.lcdui.*;

//Asks for a text in a TextBox, stores it in the global named by "var" and goes to "next"
public class TextInputView extends App.View implements CommandListener{
	TextBox box;
	public void onInit(int view){
		super.onInit(view);
		box = new TextBox(App.getGlobalValue(config("title")),App.getGlobalValue(config("var")),32,TextField.ANY);
		box.addCommand(new Command("OK",Command.OK,1));
		box.setCommandListener(this);
		Display.getDisplay(App.app).setCurrent(box);
	}
	public void commandAction(Command c,Displayable d){
		App.setGlobalValue(config("var"),box.getString());
		Display.getDisplay(App.app).setCurrent(App.canvas);
		go("next");
	}
}
