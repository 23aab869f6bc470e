/*
 * Shows a rotated camera preview with face-guide ovals, scores the last live frame, and saves an
 * annotated snapshot. Each preview frame is written into the single buffer set up in
 * enablePreviewCallback and passed to draw. In state 1, draw decodes the frame with
 * decodeYUV420SP, which also sets f_age_count, and repaints targetBitmap, which the ImageView
 * shows. screen_stat drives the flow: a touch runs SaveScreen and moves state 1 to 2, draw
 * advances the progress bar and moves 2 to 3, and a touch in 3 returns to 1. setTargetImageView
 * and mActivity must be set before frames and surface changes arrive.
 */
package rhpa.SkinAge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class SurfView extends SurfaceView
        implements
            SurfaceHolder.Callback {

    static final int DELAY = 20;
    static final int selectsize=140;
    /**
     * Static, so one open camera is shared by every instance; surfaceDestroyed, a failed
     * surfaceChanged and changecamera release it and then null or replace it.
     */
    private static Camera mCamera;

    /**
     * Used for toasts and the media-scanner broadcast, so it must be set before surfaceChanged
     * runs.
     */
    SkinAgeActivity mActivity;

    SurfaceHolder mHolder;
    int[] RGBBitmap;
    Bitmap CameraBitmap;
    ImageView targetImage;
    Bitmap targetBitmap;
	Canvas targetCanvas;
	Bitmap saveBitmap;
	Bitmap buttonbmp;
	Bitmap backbmp;
	Bitmap changebmp;
	/**
	 * True while the back-facing camera is open; it picks the rotation sign and mirroring in draw
	 * and the sign of the sampling-centre offset in decodeYUV420SP.
	 */
	boolean back_camera=true;
	float zoomz=1;
	/**
	 * Horizontal offset that centres a fixed 480-pixel-wide layout, set in draw as (canvas width -
	 * 480) / 2, e.g. 120 on a 720-wide surface; SaveScreen reuses the last value.
	 */
	int m_adjust_screen_x=0;
	int m_adjust_screen_y=0;

	SoundPool pool;	
	int click;
	/**
	 * 1 selects the Korean texts and any other value the English ones; it is not assigned in this
	 * class.
	 */
	int language=0;
	int s_camera;
	int ok_click;
	/**
	 * Channel values of the previously decoded pixel; they persist across rows and frames, so the
	 * first pixel of a frame is compared with the last pixel of the frame before.
	 */
	int f_age_pix_r=0;
	int f_age_pix_g=0;
	int f_age_pix_b=0;
	int surfaceWidth;
	int surfaceHeight;
	Paint drawPaint;
	/**
	 * Result score, rewritten by every decode in state 1 and read by draw in state 3 and by
	 * SaveScreen.
	 */
	int f_age_count=0;
	/**
	 * 1 is live preview, 2 the processing bar, 3 the result panel.
	 */
	int screen_stat=1;
	/**
	 * Bar progress in state 2, reset to 0 by the touch that leaves state 1.
	 */
	int process_count=0;
	
	/**
	 * The only buffer the camera fills; it is handed back after each draw, so frames that arrive
	 * while draw runs are dropped, not queued.
	 */
	private byte[] previewBuffer = null;	
	private int pixelformat;
	
    public SurfView(Context context) {
        super(context);
        init(context);
    }
    public SurfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }  
    void init(Context context) {
    	mHolder = getHolder(); 
        mHolder.addCallback(this);
        // Push buffers are needed for a camera preview surface on older platform levels.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// One stream; the three sound IDs loaded below are reused for touches, saves and the end
		// of processing.
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		click = pool.load(context, R.raw.click,1);
		s_camera = pool.load(context, R.raw.camera,1);
		ok_click = pool.load(context, R.raw.ok,1);
		buttonbmp = BitmapFactory.decodeResource( getResources(), R.drawable.button );
		backbmp = BitmapFactory.decodeResource( getResources(), R.drawable.back );
		changebmp = BitmapFactory.decodeResource( getResources(), R.drawable.change );

        drawPaint = new Paint();
        drawPaint.setStrokeWidth(1);
        drawPaint.setStyle( Style.FILL);
        drawPaint.setTextSize(26);
        drawPaint.setColor( Color.BLACK );
        drawPaint.setTextAlign( Align.CENTER );
    }
  
    @Override
    public void surfaceCreated(SurfaceHolder holder) { 
    	// Opens the default camera; the preview itself starts in surfaceChanged once the surface
    	// size is known.
    	mCamera = Camera.open();
    	try{
    	   mCamera.setPreviewDisplay(mHolder);
    	}catch(Exception e){
    	}
	   	// Reads preview size and format from the open camera to size the buffer, so it must follow
	   	// open.
	   	enablePreviewCallback();
    }
 
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	   	if (mCamera != null) {
	   		// The callback is cleared before stopping so no frame reaches draw after release.
	   		mCamera.setPreviewCallback(null);
	   		mCamera.stopPreview();
	   		mCamera.release();
	   		mCamera = null;
	   	}
    }
 
    @Override
    public void surfaceChanged(SurfaceHolder holder, 
          int format, int width, int height) {
    	surfaceWidth=width;
    	surfaceHeight=height;
        try {                
        	// setDisplayOrientation exists from API level 8; older devices get the rotation
        	// parameter instead, for a portrait preview.
        	if (Build.VERSION.SDK_INT >= 8) mCamera.setDisplayOrientation(90);
        	else {
        		Camera.Parameters parameters = mCamera.getParameters();
        		parameters.setRotation(90);
        		mCamera.setParameters(parameters);
        	}
			mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
			// On failure no preview or toast follows, and mCamera stays null, so draw returns
			// early for any late frame.
			mCamera.release();
			mCamera = null;
			return;
		}
        mCamera.startPreview();

		// The hint is shown each time the surface changes, including the first layout.
		if(language==1)Toast.makeText(mActivity, "화면을 터치 하면 화면이 저장됩니다.", Toast.LENGTH_LONG).show();
		else Toast.makeText(mActivity, "Touch screen is a screen save.", Toast.LENGTH_LONG).show();
    }
	
	@SuppressWarnings("deprecation") 
	@Override
    public boolean onTouchEvent(MotionEvent event){
	  	if(event.getAction()==MotionEvent.ACTION_DOWN ){
		    synchronized(mHolder) {
		    	// In the top 80-pixel band only the rightmost 160 pixels, where draw paints
		    	// changebmp, act as the camera switch in state 1; other touches there are consumed
		    	// with no effect.
		    	if((int)event.getY()>=0 && (int)event.getY()<=80){
			    	if(screen_stat==1 && mCamera!=null && surfaceWidth-160<(int)event.getX() && (int)event.getX()<=surfaceWidth){
			    		// changecamera enumerates cameras with calls that need API level 9, so
			    		// older devices get a message instead.
			    		if(Build.VERSION.SDK_INT>8) changecamera();
			    		else{
			    			if(language==1)Toast.makeText(mActivity, "이 단말기는 지원되지 않습니다.", Toast.LENGTH_LONG).show();
			    			else Toast.makeText(mActivity, "Not support device.", Toast.LENGTH_LONG).show();
			    		}
			    		return true;
			    	}
		    	}
		    	else{
		    		// In state 1 the save runs before the bar starts, so the saved score is the
		    		// one from the last decoded live frame.
		    		if(screen_stat==1){
		    			// save screen...
		    			SaveScreen();
		    			process_count=0;		    			
		    			screen_stat=2;
		    		}
		    		// Tested after the state 1 branch, so a touch in state 1 stops at 2; if this
		    		// test came first, one touch in state 3 would fall through into a new save.
		    		// Touches in state 2 do nothing.
		    		if(screen_stat==3){
		    			pool.play(click, 1, 1, 0, 0, 1);
		    			screen_stat=1;
		    		}
		    	}
		    	return true;
		    }
	  	}	  			
		// Actions other than a press, such as moves and releases, are not consumed.
		return false;
    }
	/**
	 * Callbacks are removed before release so no frame arrives on a released camera;
	 * enablePreviewCallback runs before startPreview so the buffer is sized for the newly opened
	 * camera.
	 */
	void changecamera(){
		disablePreviewCallback();
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
		int camera =0;      
		int cnt = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The last matching index wins, and index 0 is used when none matches.
		if(back_camera==true){        
			// The flag is flipped before the search, so it already names the camera being opened.
			back_camera=false;
			for (int i = 0; i < cnt; i++)            {
				Camera.getCameraInfo(i, info);                
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)                    
					camera = i;
			}
		}
		else{
			back_camera=true;
			for (int i = 0; i < cnt; i++)            {
				Camera.getCameraInfo(i, info);                
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)                    
					camera = i;
			}
		}
		mCamera = Camera.open(camera);
		try{
			mCamera.setPreviewDisplay(mHolder);
		   }
		catch(Exception e){
		}
		enablePreviewCallback();
		mCamera.startPreview();
    }	
	
	public int getBufferSize() {
		PixelFormat pixelInfo = new PixelFormat();
		pixelformat = mCamera.getParameters().getPreviewFormat();
		PixelFormat.getPixelFormatInfo(pixelformat, pixelInfo);

		Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		// Bytes per frame: a 640x480 preview at 12 bits per pixel needs 640*480*12/8 = 460800
		// bytes.
		return previewSize.width * previewSize.height * pixelInfo.bitsPerPixel / 8;
	}	

    /**
     * Renders the last live frame and the result text into a new surface-sized bitmap, using
     * f_age_count from the most recent decoded frame, and writes it out; saveBitmap is only
     * non-null during this call.
     */
    void SaveScreen(){
    	saveBitmap=Bitmap.createBitmap( surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888  );

    	Canvas canvas = new Canvas( saveBitmap );
	    Paint	m_paint = new Paint();
			    	    
	    if( CameraBitmap != null ){
		    // The frame is scaled to fill the width and centred vertically; a 480x640 frame on a
		    // 720x1280 surface gives scale 1.5, height 960 and top 160.
		    float scale=(float)surfaceWidth/(float)CameraBitmap.getWidth();
			int scaledHeight=(int)((float)CameraBitmap.getHeight()*scale);
		    int top=(surfaceHeight-scaledHeight)/2;
	    	canvas.drawBitmap( CameraBitmap, null, new Rect(0,top,surfaceWidth,scaledHeight+top), m_paint  );
	    }	    
		// Result panel background, 375 by 272 pixels, at the same fixed rectangle draw uses in
		// state 3.
		canvas.drawBitmap( backbmp, null, new Rect( m_adjust_screen_x+52,430, m_adjust_screen_x+52+375,702 ), m_paint  );	
	    
		m_paint.setStyle( Style.STROKE );
		m_paint.setStrokeWidth( 2 );
		m_paint.setColor( Color.GREEN );
		m_paint.setTextSize(100);
		// setARGB replaces the green set above, so the score text is dark red.
		m_paint.setARGB(255,125,0,0);
		
		// Exactly one message matches any score from 0 up; the Korean bands split at 60, 70 and
		// 90, the English ones at 70, 80 and 90.
		if(language==1){
			// The text is larger here (100 and 30) than in draw's state 3 (80 and 26).
			canvas.drawText( Integer.toString(f_age_count)+"세", m_adjust_screen_x+190,m_adjust_screen_y+590, m_paint );
			m_paint.setStyle( Style.FILL );
			m_paint.setTextSize(30);
			if(f_age_count>=90){
				canvas.drawText( "잘못찍은거 아닐까요?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );
			}
			if(f_age_count>=70 && f_age_count<90){
				canvas.drawText( "심각합니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=60 && f_age_count<70){
				canvas.drawText( "노인이라 불리겠어요.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=40 && f_age_count<60){
				canvas.drawText( "관리가 필요 합니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=30 && f_age_count<40){
				canvas.drawText( "중년의 상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=20 && f_age_count<30){
				canvas.drawText( "좋은 피부상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=0 && f_age_count<20){
				canvas.drawText( "최고의 상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
		}else{
			canvas.drawText( "Age : "+Integer.toString(f_age_count), m_adjust_screen_x+90,m_adjust_screen_y+590, m_paint );
			m_paint.setStyle( Style.FILL );
			m_paint.setTextSize(30);
			if(f_age_count>=90){
				canvas.drawText( "Something is wrong?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );
			}	        
			if(f_age_count>=80 && f_age_count<90){
				canvas.drawText( "Seriously.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=70 && f_age_count<80){
				canvas.drawText( "Are you old man?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=40 && f_age_count<70){
				canvas.drawText( "Need to be managed.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=30 && f_age_count<40){
				canvas.drawText( "Middle age condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=20 && f_age_count<30){
				canvas.drawText( "Good skin condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
			if(f_age_count>=0 && f_age_count<20){
				canvas.drawText( "The best condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
			}
		}	    
    	
	    doSaveFile();	    	
	    // Dropped after the write, so the bitmap is not kept between saves.
	    saveBitmap=null;
    }    
    
	/**
	 * Writes saveBitmap as a maximum-quality JPEG under DCIM/Camera, falling back to the system
	 * root directory when external storage is not mounted; any failure is only printed, with no
	 * sound or toast.
	 */
	public void doSaveFile() {
		OutputStream out = null;
		try {
			String sdcard = Environment.getExternalStorageState();
			File file;
			if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {
				file = Environment.getRootDirectory();
			} else {
				file = Environment.getExternalStorageDirectory();
			}
			String basedir = file.getAbsolutePath();

			Date date = new Date();
			// The pattern has no year, and two saves in the same second get the same name; the
			// later one overwrites the earlier because FileOutputStream truncates an existing
			// file.
			SimpleDateFormat sdfCurTime = new SimpleDateFormat("MMdd_HHmmss");
			String strCurTime = sdfCurTime.format(date.getTime());
			String filename = "FaceAge_" + strCurTime + ".jpg";
			
			String path = basedir+File.separator+"DCIM"+File.separator+"Camera";
			File file_path = new File(path);
			if (!file_path.exists()) {
				file_path.mkdirs();
			}
			File saveFile = new File(path, filename);
			// Returns false when the file already exists, and that result is ignored.
			saveFile.createNewFile();
			out = new FileOutputStream(saveFile);
			saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Asks the media scanner to index the new file so gallery apps list it.
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
            		Uri.parse("file://" + path+File.separator+filename)));
 			// The sound and toast run only when compress returned without throwing.
 			pool.play(s_camera, 1, 1, 0, 0, 1);
			if(language==1) Toast.makeText(mActivity, "사진이 저장되었습니다!!!", Toast.LENGTH_LONG).show();
			else Toast.makeText(mActivity, "Save OK!!!", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}     
	
    private void draw(byte[] data){
      	// Frames can still arrive after a failed surfaceChanged; nothing is drawn then.
      	if(mCamera==null) return;
    	// Only state 1 allocates a new target bitmap and decodes the frame; states 2 and 3 redraw
    	// the last CameraBitmap, so the image stays frozen while the bar and the result are shown.
    	if(screen_stat==1){
				// target Canvas create...
			targetBitmap=Bitmap.createBitmap( surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888  );
			targetCanvas=new Canvas();
			targetCanvas.setBitmap( targetBitmap );
			// targetImage must already be set through setTargetImageView when the first frame
			// arrives.
			targetImage.setImageBitmap( targetBitmap );
				
			Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		 	int[] RGBBitmap = new int[previewSize.width * previewSize.height * 3 /2];
			Bitmap previewBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
		    // Besides filling the pixels, this recomputes f_age_count from the same frame.
		    decodeYUV420SP(RGBBitmap,data,previewSize.width,previewSize.height);
			previewBitmap.setPixels(RGBBitmap, 0,  previewSize.width,  0, 0,  previewSize.width,  previewSize.height);               
			int curWidth = previewBitmap.getWidth();
			int curHeight = previewBitmap.getHeight();
				
			Matrix matrix = new Matrix();
	       	// Back-camera frames turn by +90 degrees, front ones by -90 and are then mirrored,
	       	// matching the portrait display set in surfaceChanged.
	       	if( back_camera==true ) matrix.postRotate( 90 ); 
	       	else matrix.postRotate( -90 );
	       	// Create target Bitmap
	       	CameraBitmap = Bitmap.createBitmap (previewBitmap, 0, 0, curWidth, curHeight, matrix, true);
	       	previewBitmap.recycle();
	    	if(back_camera==false){
	    		// mirror the front camera image horizontally
	    		Matrix sideInversion = new Matrix();
	    		sideInversion.setScale(-1, 1);
	    		CameraBitmap = Bitmap.createBitmap(CameraBitmap,0, 0,CameraBitmap.getWidth(), CameraBitmap.getHeight(), sideInversion, false);
	    	}			
    	}
	       	
		// targetCanvas exists only after a state 1 frame; this holds because screen_stat starts at
		// 1.
		m_adjust_screen_x=(targetCanvas.getWidth()-480)/2;
		m_adjust_screen_y=0;
	    Paint	m_paint = new Paint();
	    
	    if( CameraBitmap != null ){
	    	
		    float scale=(float)surfaceWidth/(float)CameraBitmap.getWidth();
			int scaledHeight=(int)((float)CameraBitmap.getHeight()*scale);
		    int top=(surfaceHeight-scaledHeight)/2;
	    	targetCanvas.drawBitmap( CameraBitmap, null, new Rect(0,top,surfaceWidth,scaledHeight+top), m_paint  );
	    }
	    
		// drawing screen...
    		m_paint.setStyle( Style.STROKE );
    		m_paint.setStrokeWidth( 2 );
    		m_paint.setColor( Color.GREEN );
		m_paint.setTextSize(30);
		m_paint.setAntiAlias(true);
		// A large outline and two small ovals at mid-height, left and right of centre, form the
		// guide the state 1 hint refers to.
		targetCanvas.drawOval( new RectF(surfaceWidth/8,surfaceHeight/5, surfaceWidth-surfaceWidth/8, surfaceHeight-surfaceHeight/6), m_paint );
		targetCanvas.drawOval( new RectF(surfaceWidth/5,surfaceHeight/2-surfaceHeight/18, surfaceWidth/2-surfaceWidth/14,surfaceHeight/2), m_paint );
		targetCanvas.drawOval( new RectF(surfaceWidth-surfaceWidth/5,surfaceHeight/2-surfaceHeight/18, surfaceWidth/2+surfaceWidth/14,surfaceHeight/2), m_paint );
		
	    	m_paint.setColor( Color.RED );
	    	m_paint.setStrokeWidth( 1 );
		m_paint.setStyle( Style.FILL);
	    	
		if(screen_stat==1){
			
			// Sits at the top-right corner, matching the 160-pixel switch region tested in
			// onTouchEvent.
			targetCanvas.drawBitmap( changebmp, surfaceWidth-160,0, drawPaint );				
			m_paint.setTextSize(26);
			if(language==1) targetCanvas.drawText( "선에 얼굴을 맞추고 화면을 터치 하세요.", surfaceWidth/7,surfaceHeight-surfaceHeight/8, m_paint );
			else targetCanvas.drawText( "Lines on the face and touch screen.", surfaceWidth/7,surfaceHeight-surfaceHeight/8, m_paint );
			m_paint.setTextSize(30);
		}	    	
		if(screen_stat==2){
			int ggg=0;	
			int rrr=0;
			int bbb=0;
			m_paint.setAntiAlias(false);
			// Adds 10 per frame, so the count goes 0, 10, … 350 over 35 frames; the next frame
			// plays the sound and switches to state 3.
			if(process_count<350) process_count+=10;
			else{
 				pool.play(ok_click, 1, 1, 0, 0, 1);
				screen_stat=3;
			}
			targetCanvas.drawText( "Processing...", m_adjust_screen_x+65,20, m_paint );
			// 350 columns run from green through yellow to red: red saturates at i=176, then
			// green falls to 4 at i=349; every tenth column is skipped to leave gaps, and
			// columns beyond process_count are black.
			for(int i=0;i<350;i++){
				ggg=255;	
				rrr=(int)(i*1.45);
				if(rrr>255){
					ggg=255-(rrr-255);
					rrr=255;
				}
				bbb=0;
				if(process_count<i){
					rrr=0;					
					ggg=0;													
					bbb=0;
				}
				if(i/10*10!=i){
					m_paint.setARGB(255, rrr, ggg, bbb );
					targetCanvas.drawLine( m_adjust_screen_x+(float)i+65, m_adjust_screen_y+30, m_adjust_screen_x+(float)i+65,m_adjust_screen_y+70,  m_paint );
				}
			}
		}			
		if(screen_stat==3){
			// Same panel and layout as SaveScreen, with smaller text.
			targetCanvas.drawBitmap( backbmp, null, new Rect( m_adjust_screen_x+52,430, m_adjust_screen_x+52+375,702 ), m_paint  );	

			m_paint.setStyle( Style.STROKE );
			m_paint.setStrokeWidth( 2 );
			m_paint.setColor( Color.GREEN );
			m_paint.setTextSize(80);
			m_paint.setARGB(255,125,0,0);
			if(language==1){
				targetCanvas.drawText( Integer.toString(f_age_count)+"세", m_adjust_screen_x+190,m_adjust_screen_y+590, m_paint );
				m_paint.setStyle( Style.FILL );
				m_paint.setTextSize(26);
				if(f_age_count>=90){
					targetCanvas.drawText( "잘못찍은거 아닐까요?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );	
				}	        
				if(f_age_count>=70 && f_age_count<90){
					targetCanvas.drawText( "심각합니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=60 && f_age_count<70){
					targetCanvas.drawText( "노인이라 불리겠어요.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=40 && f_age_count<60){
					targetCanvas.drawText( "관리가 필요 합니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=30 && f_age_count<40){
					targetCanvas.drawText( "중년의 상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=20 && f_age_count<30){
					targetCanvas.drawText( "좋은 피부상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=0 && f_age_count<20){
					targetCanvas.drawText( "최고의 상태입니다.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
			}else{
				targetCanvas.drawText( "Age : "+Integer.toString(f_age_count), m_adjust_screen_x+90,m_adjust_screen_y+590, m_paint );
				m_paint.setStyle( Style.FILL );
				m_paint.setTextSize(26);
				if(f_age_count>=90){
					targetCanvas.drawText( "Something is wrong?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );
				}	        
				if(f_age_count>=80 && f_age_count<90){
					targetCanvas.drawText( "Seriously.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=70 && f_age_count<80){
					targetCanvas.drawText( "Are you old man?", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=40 && f_age_count<70){
					targetCanvas.drawText( "Need to be managed.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=30 && f_age_count<40){
					targetCanvas.drawText( "Middle age condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=20 && f_age_count<30){
					targetCanvas.drawText( "Good skin condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
				if(f_age_count>=0 && f_age_count<20){
					targetCanvas.drawText( "The best condition.", m_adjust_screen_x+70, m_adjust_screen_y+680, m_paint );						        
				}
			}	    
		}
			
			
		// The ImageView is asked to redraw because targetBitmap was painted off-screen.
		if(targetImage!=null) targetImage.invalidate();
    }		         

    public void setTargetImageView(ImageView target){
        targetImage=target;
    }
 
	public void enablePreviewCallback(){
		// Needs an open camera; the buffer is sized from its current preview settings.
		int bufSize = getBufferSize();
		previewBuffer = new byte[bufSize];
	    mCamera.addCallbackBuffer(previewBuffer);
	    mCamera.setPreviewCallbackWithBuffer(new PreviewCallback(){

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The buffer is returned only after draw finishes; a null frame is not handed
				// back.
				if(data!=null){
	    			draw(data);
	    			mCamera.addCallbackBuffer(previewBuffer);		            
				}
			}
	    });
	}  
	
	public void disablePreviewCallback(){
		// Clears only the buffered callback; changecamera also clears the plain callback.
		mCamera.setPreviewCallbackWithBuffer(null);	
	}
	
	public void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) 
	{

    	// The first width*height bytes are the Y plane; chroma follows as interleaved pairs, with
    	// one row of pairs shared by two luma rows, hence (j >> 1) * width.
    	int frameSize = width * height;
    	int distance;
    	int y;
    	int y1192;
    	int i;
    	int j;
    	int r,g,b,u,v;
    	int uvp,yp;
    	int f_age_count_temp=0;
    	float inc_r=0,inc_g=0,inc_b=0;
    	int temp_r,temp_g,temp_b;
    	yp=0;
    	
	    for (j = 0; j < height; j++) {
	    	uvp = frameSize + (j >> 1) * width;
	    	u = 0;
	    	v = 0;
	    	for (i = 0; i < width; i++) {
	    		y=yuv420sp[yp] & 0xff;
	    		// The luma offset of 16 is removed and the result is clamped at 0.
	    		y-=16;
	    		if (y < 0) y = 0;
	    		// Each chroma pair covers two adjacent pixels, so it is read on even columns only,
	    		// V before U as in NV21.
	    		if ((i & 1) == 0) {
	    			v = (yuv420sp[uvp++] & 0xff) - 128;
	    			u = (yuv420sp[uvp++] & 0xff) - 128;}
		                
	    		// Products carry 10 extra bits; clamping to 0..262143 keeps 18 bits, so bits 10 to
	    		// 17 hold the 8-bit channel value.
	    		y1192 = 1192 * y;
	    		r = (y1192 + 1634 * v);
	    		g = (y1192 - 833 * v - 400 * u);
	    		b = (y1192 + 2066 * u);
	    		if (r < 0) r = 0; else if (r > 262143) r = 262143; 
	    		if (g < 0) g = 0; else if (g > 262143) g = 262143;
	    		if (b < 0) b = 0; else if (b > 262143) b = 262143;
		    		
	    		// The shifts move bits 10 to 17 of r, g and b into bits 16–23, 8–15 and 0–7 of an
	    		// opaque ARGB pixel.
	    		rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

	    		// compare each pixel with the previous one to count skin texture changes
	    		inc_r=0;inc_g=0;inc_b=0;
	    		temp_r=((r >> 10) & 0xff);
	    		temp_g=((g >> 10) & 0xff);
	    		temp_b=((b >> 10) & 0xff);
	    		// A previous value of 0 leaves the ratio at 0, which fails the test below.
	    		if(f_age_pix_r!=0) inc_r=(float)temp_r/(float)f_age_pix_r;
	    		if(f_age_pix_g!=0) inc_g=(float)temp_g/(float)f_age_pix_g;
	    		if(f_age_pix_b!=0) inc_b=(float)temp_b/(float)f_age_pix_b;
	    		
	    		// Passes only when every channel changed by 1 to 20 percent from the previous
	    		// pixel, all in step within 0.01; e.g. 100 to 110 in all three gives ratios of 1.1
	    		// and counts.
	    		if( ((0.8<inc_r && inc_r<=0.99) || (1.01<=inc_r && 1.2>=inc_r)) &&
	    			((0.8<inc_g && inc_g<=0.99) || (1.01<=inc_g && 1.2>=inc_g)) &&
	    			((0.8<inc_b && inc_b<=0.99) || (1.01<=inc_b && 1.2>=inc_b)) &&
	    			Math.abs(inc_r-inc_g)<0.01 &&
	    			Math.abs(inc_r-inc_b)<0.01 &&
	    			Math.abs(inc_g-inc_b)<0.01){
	    			// Only pixels within height/3 of a point width/20 off the frame centre count;
	    			// the offset flips sign with back_camera, and the distance is measured in
	    			// unrotated preview coordinates.
	    			if(back_camera==true){
	    				// For a 640x480 preview the back-camera centre is column 352, row 240,
	    				// with radius 160; the front centre is column 288.
	    				distance=(int) Math.sqrt( ((j-height/2)*(j-height/2))+((i-width/2-width/20)*(i-width/2-width/20)));
	    				if(distance<height/3) f_age_count_temp++;
	    			} 
	    			else{
	    				distance=(int) Math.sqrt( ((j-height/2)*(j-height/2))+((i-width/2+width/20)*(i-width/2+width/20)));
	    				if(distance<height/3) f_age_count_temp++;
	    			} 
	    		}

	    		f_age_pix_r=temp_r;
	    		f_age_pix_g=temp_g;
	    		f_age_pix_b=temp_b;
	    		yp++;
	    	}
	    }
	    // e.g. 6400 counted pixels give 6400/160 - 10 = 30; 20000 give 115, which is above 100 and
	    // becomes 115/6 = 19.
	    f_age_count=(f_age_count_temp/160)-10;
	    if(f_age_count<0) f_age_count=0;
	    if(f_age_count>100) f_age_count/=6;
	}
}
