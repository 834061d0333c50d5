package com.norbetor.pharo.core;

import javax.microedition.lcdui.Graphics;

//A view of the app: made by onCreateView, then painted and given the keys while it is current
public interface IView{
	void onInit(int view);
	void onPaint(Graphics g);
	void onKeyEvent(boolean pressed,int key);
}
