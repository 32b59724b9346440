/*
 * A Processing sketch that plays an mp3 through Minim and draws a fullscreen visual sequence timed
 * to the song's playback position. setup loads the images and shaders, starts the song and builds
 * the FFT. Each frame, draw reads the keyboard controls, derives a beat level from the low FFT
 * bands, then picks a scene by comparing t() with fixed millisecond boundaries. Scenes render into
 * the offscreen canvas, often feeding canvas back into itself through drawpic, sometimes together
 * with the pat buffer of moving Dirline circles. The result is drawn to the screen and passed
 * through shader filters.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.opengl.PShader;

/**
 *  sundown_demo.java  :: sundown demo
 */

public class sundown_demo extends PApplet {
	Minim minim;
	AudioPlayer song;
	FFT fft;
	/**
	 * Flips between 1 and -1 in introeffu, so before 38480 ms the edges shader is used only on
	 * every other frame.
	 */
	int tick=1;

	String DATAPATH="./";

	/**
	 * setup fills indices 0 to 17 from alpha_d1 to alpha_d18.
	 */
	PImage[] d_t=new PImage[19];

	/**
	 * loopStart and loopEnd are song positions in milliseconds captured by the q and e keys;
	 * loopCount is set by the digit keys and passed to song.loop.
	 */
	float loopStart=0,loopEnd=0,loopCount=0;
	/**
	 * Toggles holding 1 for on and -1 for off.
	 */
	int pause=-1,looping=-1;
	char held;	// key already down at the last frame, so a toggle flips once a press

	PGraphics pat,canvas;

	PShader blur,spiikkitunnel,blurry,ilmarieffu,visyeffu;
	PImage bilologo;

	/**
	 * Song position in milliseconds, or 0 before setup assigns song; every scene choice and
	 * animation is keyed to this rather than to frame count.
	 */
	public float t(){
		if(song!=null) return song.position();
		else return 0;
	}

	int dlc=64;
	float beat=0;

	@Override
	public boolean sketchFullScreen() {
	return true;
	}

	// class Dirline
	class Dirline{
		float xpos;
		float ypos;
		float dx;
		float dy;
		int tick;

		Dirline(float _x,float _y,float _dx,float _dy){
			xpos=_x;	
			ypos=_y;
			dx=_dx;
			dy=_dy;
			tick=1;
		}
	 
		/**
		 * Each call moves the circle along only one axis, alternating x and y through tick, with a
		 * step of at most 1 pixel taken from the time and the index.
		 */
		public void draw(int i){
			float dx=cos(t()*0.001f+i*16)*1.0f;
			float dy=sin(t()*0.001f+i*16)*1.0f;
			pat.stroke(dx*255f,192f*cos(t()+i)*i,tan(t())*255f,255f*cos(t()*i*0.001f));
			pat.ellipse(xpos,ypos,50,50);
			if(tick==1) xpos+=dx;
			else ypos+=dy;
			tick=-tick;

			if(xpos>width-16) dx=-dx;
			if(ypos>height-16) dy=-dy;
			if(xpos<16) dx=-dx;
			if(ypos<16) dy=-dy;
		}

	}

	Dirline[] dl=new Dirline[dlc];


	// setup	
	public void setup(){
		// P3D is needed because drawpic uses textured 3D vertices and the sketch applies GLSL
		// shaders.
		size(displayWidth,displayHeight,P3D);
		canvas=createGraphics(displayWidth,displayHeight,P3D);
		pat=createGraphics(displayWidth,displayHeight,P3D);

		minim = new Minim(this);

		canvas.smooth();
		pat.smooth();

		// load pics
		for(int i=1;i<=18;i++) d_t[i-1]=loadImage(DATAPATH+"alpha_d"+i+".png");

		for (int i=0;i<dlc;i++){
			// Starts lie on a 64-pixel circle around the screen centre; song is still null here,
			// so t() is 0 and each start depends only on i.
			dl[i]=new Dirline(width/2+cos(i*16)*64,height/2+sin(i*16)*64,cos(i*16*sin(i*32*(cos(t()*0.1f+i)))*32)*5,sin(i*16)*5);
		}

		canvas.noStroke();
		canvas.noFill();
		noStroke();

		//shaders
		blur=loadShader(DATAPATH+"edges.glsl");
		blur.set("resolution",width,height);

		blurry=loadShader(DATAPATH+"deform.glsl");
		spiikkitunnel=loadShader(DATAPATH+"spiikkitunnel.glsl");
		ilmarieffu=loadShader(DATAPATH+"ilmarieffu.glsl");
		ilmarieffu.set("resolution",(float) width,(float) height);
		visyeffu=loadShader(DATAPATH+"visyeffu.glsl");

		// load pics
		bilologo=loadImage("bilotrip.png");

		// play background music from mp3 file
		song = minim.loadFile(DATAPATH+"song.mp3");

		song.play();

		// a FFT needs to know how big each sample buffer is going to be
		// also needs to know the sample rate of the audio it is analyzing
		fft = new FFT(song.bufferSize(), song.sampleRate());
		background(255);

		frameRate(60);

	}

	/**
	 * Draws pic as a textured quad centred on (x,y) and spanning 2w by 2h; the texture coordinates
	 * are in pixels. Passing canvas as pic at scale 0.5 redraws the previous frame at full size,
	 * which leaves trails.
	 */
	public void drawpic(float x,float y,float w,float h,PImage pic){
		canvas.pushMatrix();
		canvas.translate(x,y);	
		canvas.beginShape();
		canvas.texture(pic);
		canvas.vertex(-w,-h,0,0,0);
		canvas.vertex(w,-h,0,pic.width,0);
		canvas.vertex(w,h,0,pic.width,pic.height);
		canvas.vertex(-w,h,0,0,pic.height);
		canvas.endShape();
		canvas.popMatrix();
	}
	
		
	float camx=0, camy=0;
	

	public void draw(){
		// keyboard controls
		if(keyPressed){
			if(key=='1')loopCount=1;
			if(key=='2')loopCount=2;
			if(key=='3')loopCount=3;
			if(key=='4')loopCount=4;
			if(key=='5')loopCount=5;
			if(key=='6')loopCount=6;
			if(key=='7')loopCount=7;
			if(key=='8')loopCount=8;
			if(key=='9')loopCount=9;
			if(key=='a')song.play(song.position()-250);
			if(key=='d')song.play(song.position()+250);
			if(key=='w')song.play(song.position()-1000);
			if(key=='s')song.play(song.position()+1000);
			if(key=='q'){loopStart=t();song.setLoopPoints((int)loopStart,(int)loopEnd);}
			if(key=='e'){loopEnd=t();song.setLoopPoints((int)loopStart,(int)loopEnd); }
			if(key=='f')recordFract();
			// The held check makes the toggle flip once per press, not on every frame while the
			// key stays down.
			if(key=='p'&&held!='p'){
				pause=-pause;
				if(pause==1)song.pause(); else song.play();
			}
			if(key=='l'&&held!='l'){
				looping=-looping;
				if(looping==1)song.loop((int)loopCount);
			}
			if(key=='r') song.rewind();
			if(key=='c')println("sync:"+t());
		}
		held=keyPressed?key:0;
		// When Minim's loop count runs out, looping is cleared and playback is paused.
		if(song.loopCount()==0&&looping==1){
			looping=-1;
			song.pause();
			pause=1;
		}

		// get beat
		fft.forward(song.mix);
		// Sums the lowest quarter of the bands onto the previous beat, which is never reset, so
		// the value is smoothed across frames.
		for (int i = 0; i < fft.specSize()/4; i++){
			beat+=fft.getBand(i)	;
		}
		// Divides by four times specSize, then scales by 0.3.
		beat=beat/fft.specSize()/4f;
		beat*=0.3f;if(beat<0)beat=0;

		// Boundaries are in milliseconds. At exactly a boundary value, or after 302650, no branch
		// runs and nothing new is drawn.
		if(t()>0 && t()<57705){
			introeffu();
		}else if(t()>57705&&t()<77027){
			introeffu();
		}else if(t()>77027&&t()<115588){

			canvas.beginDraw();
			cls();

			canvas.translate(width/2,height/2);
			// scale
			canvas.scale(0.503f+beat*0.05f+0.002f*cos(t()*0.001f+sin(t()*0.002f)));
			// draw
			drawpic(0,0,canvas.width,canvas.height,canvas);

			if(t()<96330) canvas.rotateY(cos(t()*0.001f));
			else canvas.rotateX(cos(t()*0.001f));


			canvas.translate(-width/2,-height/2);
			// release tint
			canvas.tint(255,255);

			canvas.noStroke();

			visyeffu.set("time",-t()/1000f);
			canvas.shader(visyeffu);	
			canvas.rect(0,0,width,height);

			canvas.endDraw();
			image(canvas,0,0,width,height);
			filter(blurry);

		}else if(t()>115588&&t()<182650){
			canvas.beginDraw();
			cls();
			canvas.tint(252,254+cos(t()*0.001f)*5);

			spiikkitunnel.set("time",t()/2000f);
			canvas.shader(spiikkitunnel);	
			canvas.rect(0,0,width,height);

			// pushmatrix
			canvas.pushMatrix();

			canvas.translate(width/2,height/2);
			tint(255,255);
			// scale
			canvas.scale(0.5f+beat*0.05f+0.002f*cos(t()*0.001f+sin(t()*0.002f)));
			// draw
			drawpic(0,0,canvas.width,canvas.height,canvas);

			canvas.rotateZ(cos(t()*0.001f));

			canvas.translate(-width/2,-height/2);

			// popmatrix
			canvas.popMatrix();

			canvas.pushMatrix();	
			updateintrocam();
			canvas.tint(200-cos(t()*0.001f)*30,250-cos(t()*0.002f)*30,250-cos(t()*0.001f)*30,255);
			for(int i=0;i<18;i++){
				// The first image starts 16.5625 screen widths to the right. updateintrocam shifts
				// the view left by 0.19 px per ms, so on a 1920 px screen it reaches the screen at
				// about 167 s.
				drawpic((i+64)*width/4+width/2+width/16,height/2+(height/8)*cos(t()*0.001f+i*0.5f),d_t[i].width,d_t[i].height,d_t[i]);
			}
			canvas.popMatrix();
			
			// The logo is added from 172980 ms until the scene ends.
			if(t()>172980)drawpic(width/2,height/2,width/2,height,bilologo);
			// render canvas
			canvas.endDraw();
			image(canvas,0,0,width,height);
			filter(blurry);
		}else if(t()>182650&&t()<302650){
			canvas.beginDraw();
				cls();
				canvas.tint(252,254+cos(t()*0.001f)*5);
				canvas.pushMatrix();
					canvas.translate(width/2,height/2);
					tint(255,255);
					// scale
					canvas.scale(0.5f+beat*0.05f+0.002f*cos(t()*0.001f+sin(t()*0.002f)));
					// draw
					drawpic(0,0,canvas.width,canvas.height,canvas);

					canvas.rotateZ(cos(t()*0.001f));

					canvas.translate(-width/2,-height/2);
				canvas.popMatrix();
				drawpic(width/2,height/2,width/2,height,bilologo);
				canvas.endDraw();
				image(canvas,0,0,width,height);
				filter(blurry);					
		}
	}


	public void cls(){
		// A grey of 255 minus t/10000 is drawn at alpha 1, so earlier frames fade only slowly; at
		// t=200000 the grey is 235.
		canvas.background(255-t()*0.0001f,1);
	}
	
		
	public void updateintrocam(){
		camx=-t()*0.19f;
		canvas.translate(camx,camy);
	}
	

	public void introeffu(){
			canvas.beginDraw();
			cls();

			canvas.pushMatrix();
			
			
			canvas.translate(width/2,height/2);
			// scale
			canvas.scale(0.4f+t()*(0.0002f-t()*0.000000000005f));
			// pushmatrix
			canvas.pushMatrix();

			canvas.rotateZ(cos(t()*0.00007f)*1.0f);
			canvas.rotateX(cos(t()*0.00007f)*1.0f);
			canvas.tint(cos(t())*244,254);
			// draw
			drawpic(0,0,canvas.width,canvas.height,canvas);

			canvas.rotateZ(sin(t()*0.00007f)*1.0f);
			// draw
			drawpic(0,0,canvas.width,canvas.height,canvas);


			canvas.popMatrix();

			canvas.translate(-width/2,-height/2);
			// release tint
			canvas.tint(255,255);
			canvas.noStroke();
			canvas.popMatrix();

			canvas.pushMatrix();
			pat.beginDraw();
			pat.stroke(0);
			// Draws into pat, which is never cleared, so the circles accumulate as trails.
			for (int i=0;i<dlc;i++){
				dl[i].draw(i);
			}
			pat.endDraw();

			// popmatrix
			canvas.popMatrix();

			spiikkitunnel.set("time",t()/1000f);
			canvas.shader(spiikkitunnel);	
			canvas.rect(0,0,width,height);
					

			canvas.endDraw();		

			blur.set("time",t()/1000f);
			blur.set("beat",beat);
			// blurry applies to the pat image. Before 38480 ms, on alternate frames, blur replaces
			// it for the canvas image; blur's time and beat are set just above.
			shader(blurry);

			//patterns
			image(pat,0,0,width,height);

			if(t()<38480){
			if(tick==1) shader(blur);
			tick=-tick;
			}

			// put it all together
			image(canvas,0,0,width,height);

			// effu
			filter(blurry);

	}


	public void recordFract(){
		// this one does nothing on demo - enter own code here.
	}



	// safely close audio
	public void keyPressed(){if (keyCode == ESC) stop();}
	@Override
	public void stop(){
		// Audio is released before the superclass stop and exit; the ESC handler in keyPressed
		// calls this.
		song.close();		
		minim.stop();
		super.stop();
		exit();
	}

	public static void main(String args[]) {
		String[] appletArgs = {"sundown_demo"};
		// Launches the sketch by class name and passes on any command-line arguments.
		if (args != null) {PApplet.main(concat(appletArgs, args));}
		else {PApplet.main(appletArgs);}
	}

}
