/*
 * Drives MIDletEntry end to end in a headless MicroEmulator with a file-backed record store,
 * sending raw key codes and commands through the emulator bridge and then checking the current
 * view and the globals. The system class loader lets the test read the same App statics as the
 * running MIDlet. After each input, sync waits for the display thread so the check sees its
 * effect; timed moves are awaited with waitFor.
 */
import static org.junit.Assert.*;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.LunastreamsAd;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//Each job as a user drives it, on MIDletEntry started by MicroEmulator with a file record store
public class MIDletEntryTest{
	/**
	 * Raw device codes; App's key() leaves them to getGameAction, which the tests rely on to give
	 * up, down and fire.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5;

	/**
	 * fresh deletes the stored records, so loadData finds no system record and the launch counts
	 * as first; each call starts a new MIDlet whose startApp replaces App.app.
	 */
	static MIDlet start(boolean fresh) throws Exception{
		File[] fs = new File(System.getProperty("user.home"),".microemulator/suite-null").listFiles();
		for(int i = 0;fresh && fs != null && i < fs.length;i++)fs[i].delete();
		Headless.main(new String[]{"--appclassloader","system","--rms","file","MIDletEntry"});
		sync();
		return MIDletBridge.getCurrentMIDlet();
	}
	static void sync() throws Exception{
		// Queues a no-op behind the pending display events and waits up to 5 s for it; a timeout
		// is not an error.
		CountDownLatch l = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(l::countDown);
		l.await(5,TimeUnit.SECONDS);
	}
	static void keys(int... ks) throws Exception{
		for(int k : ks){
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
		}
		sync();
	}
	static void waitFor(BooleanSupplier c) throws Exception{
		// Polls every 100 ms for about 6 s and returns quietly; the next assertion reports a
		// timeout.
		for(int i = 0;i < 60 && !c.getAsBoolean();i++)Thread.sleep(100);
	}
	static int view(String name){return App.getGlobalValueInt("view."+name);}
	static void show(String name) throws Exception{
		App.activateView(view(name));
		sync();
	}

	@Test public void firstLaunchAsksTheLanguageOnceAndTheSplashMovesOn() throws Exception{
		start(true);
		assertEquals(view("lang"),App.getCurrentView());
		// Down then fire picks the second language item, which is expected to load the German
		// strings.
		keys(DOWN,FIRE);
		assertEquals("Hauptmenü",App.getGlobalValue("str.main"));
		assertTrue(App.isFirstLaunch());
		assertEquals(view("splash"),App.getCurrentView());
		waitFor(() -> App.getCurrentView() == view("ad"));
		assertEquals(view("ad"),App.getCurrentView());
		// Restarting without clearing keeps the saved settings, so the language question is
		// skipped.
		start(false);
		assertFalse(App.isFirstLaunch());
		assertEquals("Hauptmenü",App.getGlobalValue("str.main"));
		assertEquals(view("splash"),App.getCurrentView());
	}

	@Test public void mainShowsTheAdFirstAndExitsWithoutIt() throws Exception{
		byte[] png = Files.readAllBytes(Paths.get("stubs/ad.png"));
		// Serves the stub image for any path on a local port; the test expects the ad to be
		// fetched from it.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1",8765),0);
		s.createContext("/",x -> {x.sendResponseHeaders(200,png.length);x.getResponseBody().write(png);x.close();});
		s.start();
		MIDlet m = start(true);
		waitFor(LunastreamsAd::activationOK);
		show("main");
		// With the image loaded, asking for main shows the ad first, and fire then moves on to
		// main.
		assertEquals(view("ad"),App.getCurrentView());
		keys(FIRE);
		assertEquals(view("main"),App.getCurrentView());
		// Up wraps to the last menu item, which is expected to exit; a destroyed MIDlet has no
		// context.
		keys(UP,FIRE);
		assertNull(MIDletBridge.getMIDletContext(m));
		s.stop(0);
		// With the server stopped no ad loads, and fire on main is expected to exit at once.
		m = start(true);
		show("main");
		keys(FIRE);
		assertNull(MIDletBridge.getMIDletContext(m));
	}

	@Test public void namesLeadThroughCalculatingToAResult() throws Exception{
		start(true);
		show("name1");
		// Each OK stores the box text in the view's variable and moves on, first to the second
		// name, then to calc.
		for(String name : new String[]{"Anna","Ben"}){
			TextBox t = (TextBox)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			t.setString(name);
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("OK",Command.OK,1),t);
			sync();
		}
		assertEquals("Ben",App.getGlobalValue("name2"));
		assertEquals(view("calc"),App.getCurrentView());
		// calc moves on by its time; the title is checked against the number that was drawn.
		waitFor(() -> App.getCurrentView() == view("result"));
		int n = App.getGlobalValueInt("result.number");
		assertEquals(n == 1 ? "A perfect match" : "Good friends",App.getGlobalValue("result.title"));
		assertNotEquals("",App.getGlobalValue("result.prediction"));
	}

	@Test public void resultStaysInRangeAndAMissingPropsFileGivesNoPrediction() throws Exception{
		start(true);
		App.setGlobalValue("result.items","3");
		boolean seen = false;
		// Re-enters the result view 200 times, 1 ms apart, with three results allowed; each number
		// must lie in 1..3, and result 3 is expected to carry no prediction.
		for(int i = 0;i < 200;i++,Thread.sleep(1)){
			App.activateView(view("result"));
			int n = App.getGlobalValueInt("result.number");
			assertTrue(n >= 1 && n <= 3);
			if(n == 3)assertEquals("",App.getGlobalValue("result.prediction"));
			seen |= n == 3;
		}
		assertTrue(seen);
	}

	@Test public void todayMovesOnOncePerNewDayAndWithTheSoftKeys() throws Exception{
		start(true);
		// A second start on the same day keeps today's result.
		assertEquals(1,App.getGlobalValueInt("result.today"));
		start(false);
		assertEquals(1,App.getGlobalValueInt("result.today"));
		App.setGlobalValue("result.today","2");
		// After saving today=2 with day 0 and restarting, result.today is expected to be 1 again.
		App.setGlobalValue("_save.day","0");
		MIDletEntry.saveSettings();
		start(false);
		assertEquals(1,App.getGlobalValueInt("result.today"));
		show("result-today");
		// The two soft keys on the today view are expected to advance it to result 2.
		keys(-6,-7);
		waitFor(() -> App.getGlobalValue("result.title").equals("Good friends"));
		assertEquals(2,App.getGlobalValueInt("result.number"));
	}

	@Test public void quizAnswersMoveTheScoreAndMainResetsIt() throws Exception{
		start(true);
		show("quiz");
		// Fire on the first answer is expected to show the score view with a score of 10.
		keys(FIRE);
		assertEquals(view("score"),App.getCurrentView());
		assertEquals("10",App.getGlobalValue("result.score"));
		// With score-plus set to a non-number, the second answer is expected to give 5.
		App.setGlobalValue("result.score-plus","x");
		show("quiz");
		keys(DOWN,FIRE);
		assertEquals("5",App.getGlobalValue("result.score"));
		show("main");
		assertEquals("",App.getGlobalValue("result.score"));
	}

	@Test public void soundMenuSwitchesTheItemSelectSound() throws Exception{
		start(true);
		assertEquals("1",App.getGlobalValue("sound.item-select"));
		show("sound");
		// The second item is expected to set item-select to "2", which silences App.View's select
		// tone.
		keys(DOWN,FIRE);
		assertEquals("2",App.getGlobalValue("sound.item-select"));
	}
}
