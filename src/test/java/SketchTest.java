import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.io.*;
import javax.sound.sampled.*;

import org.junit.*;

import ddf.minim.AudioPlayer;
import processing.core.PApplet;
import processing.core.PImage;

/**
 * Start, timeline, beat, keys, pause, loop and sync on one running sketch, under stubs/headless.
 * Keys are held across frames the way draw() polls them.
 */
public class SketchTest {
	/** The sketch, with a hook that runs a step on its animation thread before a frame. */
	public static class Probe extends sundown_demo {
		volatile Runnable step;
		int pics,drawn;	// drawpic calls in the last frame
		float moved;	// how far t() moved within the last draw()

		@Override
		public void draw(){
			Runnable r=step;
			if(r!=null) r.run();
			drawn=0;
			float t0=t();
			super.draw();
			moved=t()-t0;
			pics=drawn;
			if(r!=null) step=null;
		}

		@Override
		public void drawpic(float x,float y,float w,float h,PImage pic){
			drawn++;
			super.drawpic(x,y,w,h,pic);
		}
	}

	static Probe s;
	static boolean playing;
	static float t0,t1;
	static ByteArrayOutputStream err=new ByteArrayOutputStream(),out=new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse("JOGL 2.1.5-01 ships no linux-aarch64 natives",System.getProperty("os.arch").equals("aarch64"));
		System.setErr(new PrintStream(new TeeStream(System.err,err),true));
		System.setOut(new PrintStream(new TeeStream(System.out,out),true));
		s=new Probe();
		PApplet.runSketch(new String[]{"sundown_demo"},s);
		for(int i=0;i<600&&s.frameCount<3;i++) Thread.sleep(50);
		playing=s.song.isPlaying();
		t0=s.t();
		Thread.sleep(3000);	// the sound card's buffer fills first
		t1=s.t();
	}

	/** Runs r before the next frame and returns when that frame is drawn. */
	static void frame(Runnable r) throws InterruptedException {
		s.step=r;
		while(s.step!=null) Thread.sleep(2);
	}

	/** Holds key k for the given number of frames, then lets it go; returns how far t() moved. */
	static float hold(char k,int frames) throws InterruptedException {
		float moved=0;
		for(int i=0;i<frames;i++){
			frame(()->{s.key=k;s.keyPressed=true;});
			moved+=s.moved;
		}
		frame(()->s.keyPressed=false);
		return moved;
	}

	/** A seek moves t() by its step, plus what plays meanwhile. */
	static void seeks(float step,char k,int frames) throws InterruptedException {
		float moved=hold(k,frames);
		assertTrue(k+" moved "+moved,moved>=step-10&&moved<=step+150*frames);
	}

	static void at(int ms) throws InterruptedException {
		frame(()->{s.song.play(ms);s.pause=-1;s.looping=-1;});
		frame(()->{});
	}

	@Test
	public void startLoadsAllAndPlays() throws Exception {
		for(int i=0;i<18;i++) assertTrue("alpha_d"+(i+1),s.d_t[i].width>0);
		assertTrue(s.bilologo.width>0);
		assertNotNull(s.blur);assertNotNull(s.blurry);assertNotNull(s.spiikkitunnel);
		assertNotNull(s.ilmarieffu);assertNotNull(s.visyeffu);
		assertTrue(playing);
		assertTrue(s.frameCount>=3);
		assertTrue(t0+" "+t1,t1>t0);
	}

	@Test
	public void timelinePicksSceneByTime() throws Exception {
		// intro before 38480: lines move and the edge shader's tick flips each frame
		at(20000);
		float x=s.dl[5].xpos+s.dl[5].ypos;int tick=s.tick;
		frame(()->{});
		assertEquals(2,s.pics);
		assertNotEquals(x,s.dl[5].xpos+s.dl[5].ypos,0);
		assertNotEquals(tick,s.tick);
		// intro after 38480: tick stays
		at(50000);
		tick=s.tick;
		frame(()->{});
		assertEquals(2,s.pics);
		assertEquals(tick,s.tick);
		// feedback with visyeffu: lines stand still
		at(90000);
		x=s.dl[5].xpos+s.dl[5].ypos;
		frame(()->{});
		assertEquals(1,s.pics);
		assertEquals(x,s.dl[5].xpos+s.dl[5].ypos,0);
		// tunnel: feedback and 18 pictures panned with the song, the logo from 172980
		at(120000);
		assertEquals(19,s.pics);
		assertEquals(-0.19f*s.t(),s.camx,0.19f*300);
		at(175000);
		assertEquals(20,s.pics);
		// feedback and logo, then nothing
		at(200000);
		assertEquals(2,s.pics);
		assertEquals(x,s.dl[5].xpos+s.dl[5].ypos,0);
		at(305000);
		assertEquals(0,s.pics);
		assertFalse(err.toString(),err.toString().contains("uniform"));
	}

	@Test
	public void beatFollowsTheLowBands() throws Exception {
		at(20000);
		assertEquals(0,s.beat,0.001);
		// the placeholder song is silent: play a loud 60 Hz tone instead
		File tone=File.createTempFile("tone",".wav");
		tone.deleteOnExit();
		AudioFormat fmt=new AudioFormat(16000,16,1,true,false);
		byte[] pcm=new byte[16000*2*3];
		for(int i=0;i<pcm.length/2;i++){
			int v=(int)(30000*Math.sin(2*Math.PI*60*i/16000.0));
			pcm[2*i]=(byte)v;pcm[2*i+1]=(byte)(v>>8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),fmt,pcm.length/2),AudioFileFormat.Type.WAVE,tone);
		AudioPlayer song=s.song;
		frame(()->{song.pause();s.song=s.minim.loadFile(tone.getPath());s.song.play();});
		Thread.sleep(500);
		frame(()->{});
		float beat=s.beat;
		frame(()->{s.song.close();s.song=song;});
		assertTrue("beat "+beat,beat>0.01);
	}

	@Test
	public void keysSeekAndRewind() throws Exception {
		at(20000);
		seeks(-250,'a',1);
		seeks(750,'d',3);	// a held key seeks every frame
		seeks(-1000,'w',1);
		seeks(1000,'s',1);
		hold('r',1);
		assertTrue(s.t()<500);
	}

	@Test
	public void pauseToggles() throws Exception {
		at(20000);
		hold('p',2);	// a tap lasts a few frames: it toggles once
		assertEquals(1,s.pause);
		float t=s.t();
		Thread.sleep(500);
		assertEquals(t,s.t(),0);
		hold('p',2);
		assertEquals(-1,s.pause);
		assertTrue(s.song.isPlaying());
	}

	@Test
	public void loopPlaysBetweenPointsThenPauses() throws Exception {
		at(304000);	// no scene here: frames are quick, and Minim may report no loops left for one buffer only
		hold('q',1);
		Thread.sleep(800);
		hold('e',1);
		float a=s.loopStart,b=s.loopEnd;
		assertTrue(b>a);
		hold('2',1);
		assertEquals(2,s.loopCount,0);
		hold('l',2);
		assertEquals(1,s.looping);
		// Minim's own seek back to the loop start can undo a pause made meanwhile; it pauses
		// the song itself at the end of the last pass, so wait until the seek is surely done
		long end=System.currentTimeMillis()+10000;
		for(int i=0;i<2;i++){
			while((s.looping==1||s.song.isPlaying())&&System.currentTimeMillis()<end){
				assertTrue(s.t()>=a-100&&s.t()<=b+300);
				Thread.sleep(20);
			}
			Thread.sleep(1000);
		}
		assertEquals("loops left "+s.song.loopCount(),-1,s.looping);
		assertFalse(s.song.isPlaying());
	}

	@Test
	public void syncPrintsPosition() throws Exception {
		at(40000);
		out.reset();
		hold('c',1);
		String line=out.toString().trim();
		assertTrue(line,line.matches("sync:4\\d{4}\\.0"));
	}

	/** Copies what is written to a stream into a buffer too. */
	static class TeeStream extends OutputStream {
		final OutputStream a,b;
		TeeStream(OutputStream a,OutputStream b){this.a=a;this.b=b;}
		@Override public void write(int c) throws IOException {a.write(c);b.write(c);}
	}
}
