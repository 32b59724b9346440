import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ESC ends the program, so main runs in a JVM of its own. */
public class CloseTest {
	@Test
	public void escClosesAndExitsWithZero() throws Exception {
		assumeFalse("JOGL 2.1.5-01 ships no linux-aarch64 natives",System.getProperty("os.arch").equals("aarch64"));
		Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",System.getProperty("java.class.path"),"sundown_demo").inheritIO().start();
		Robot r=new Robot();
		// until the window is up and takes the key: a click gives it the keyboard, then ESC
		for(int i=0;i<12&&!p.waitFor(5,TimeUnit.SECONDS);i++){
			r.mouseMove(100,100);
			r.mousePress(InputEvent.BUTTON1_DOWN_MASK);r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(500);
			r.keyPress(KeyEvent.VK_ESCAPE);Thread.sleep(200);r.keyRelease(KeyEvent.VK_ESCAPE);
		}
		boolean ended=!p.isAlive();
		p.destroyForcibly();
		assertTrue("exited",ended);
		assertEquals(0,p.exitValue());
	}
}
