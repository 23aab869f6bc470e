/*
 * Drives SkinAgeActivity under Robolectric with shadowed back and front cameras, feeding it
 * synthetic NV21 preview frames and touches and checking what SurfView makes of them. Every test
 * begins in start(), which registers the cameras, launches the activity and runs the surface
 * callbacks by hand so a camera is opened and previewing. Helpers read the open camera, build
 * frames, dispatch touches and read the overlay and the saved JPEGs. The tests step screen_stat
 * from 1 to 2 when a touch saves, to 3 after enough frames, and back to 1 on the next touch.
 */
package rhpa.SkinAge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinAgeActivityTest {
    /**
     * Frames are built at this size, so the NV21 buffer is 640*480*3/2 = 460800 bytes: 307200 of
     * luma, then interleaved chroma.
     */
    static final int W = 640, H = 480; // the camera shadow's preview size

    SkinAgeActivity activity;
    SurfView surfView;
    ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void start() {
        // Ids 0 and 1 match what the switch test expects: 0 is the back camera, opened first, and
        // 1 the front.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Saving writes under external storage, so it must report mounted, or the save tests would
        // find no files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(SkinAgeActivity.class);
        surfView = activity.findViewById(R.id.surfview);
        holder = shadowOf(surfView).getFakeSurfaceHolder();
        // The fake holder's callbacks are called here so that SurfView's own surfaceCreated and
        // surfaceChanged run, opening the camera and starting the preview.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surfView.getWidth(), surfView.getHeight());
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static ShadowCamera camera() {
        // SurfView keeps the open camera in a static field, so each call returns the shadow of
        // whichever camera is open now; after a switch it is a different object.
        return shadowOf((Camera) ReflectionHelpers.getStaticField(SurfView.class, "mCamera"));
    }

    /** An NV21 frame of grey level y, with a block of side n centred on (cx, cy) whose columns alternate y and y+10. */
    static byte[] frame(int y, int n, int cx, int cy) {
        byte[] f = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(f, 0, W * H, (byte) y);
        // Chroma is set to 128, neutral in NV21, so each frame decodes as pure grey.
        java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
        // The block spans cx-n/2 to cx-n/2+n-1 in each direction; with n = 0 neither loop runs and
        // the frame is plain grey.
        for (int j = cy - n / 2; j < cy - n / 2 + n; j++)
            for (int i = cx - n / 2; i < cx - n / 2 + n; i++)
                if (i % 2 == 0) f[j * W + i] = (byte) (y + 10);
        return f;
    }

    void frames(int count) {
        // Plain frames with no block, used only to advance SurfView through its preview callbacks.
        for (int k = 0; k < count; k++) camera().invokePreviewCallback(frame(116, 0, 0, 0));
    }

    void touch(float x, float y) {
        // A single ACTION_DOWN through the decor view; y = 40 lands in the top bar and y = 300
        // below it.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    Bitmap overlay() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.target)).getDrawable()).getBitmap();
    }

    File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        // listFiles returns null when DCIM/Camera does not exist yet, which is read here as no
        // saved files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void startShowsLiveViewWithGuide() {
        assertTrue(camera().isPreviewing());
        assertEquals(90, camera().getDisplayOrientation());
        assertEquals("Touch screen is a screen save.", ShadowToast.getTextOfLatestToast());
        frames(1);
        Bitmap b = overlay();
        assertEquals(480, b.getWidth());
        int oval = b.getPixel(60, 413); // left edge of the face oval
        assertTrue(Color.green(oval) > 200 && Color.red(oval) < 50);
        assertEquals(0xff1565c0, b.getPixel(330, 5)); // the switch button
        assertEquals(0xff737573, b.getPixel(240, 300)); // the grey frame, rotated and scaled
    }

    @Test
    public void skinAgeComesFromTextureInsideFaceCircle() {
        // A flat frame has no texture, so the age count is expected to be 0.
        camera().invokePreviewCallback(frame(116, 0, 0, 0));
        assertEquals(0, surfView.f_age_count);
        camera().invokePreviewCallback(frame(116, 100, 352, 240)); // 10000 counted pixels
        // Expected 10000 / 160 = 62, minus 10, giving 52.
        assertEquals(10000 / 160 - 10, surfView.f_age_count);
        camera().invokePreviewCallback(frame(116, 150, 352, 240)); // 22500: 130, over 100
        // 22500 / 160 = 140, minus 10 is 130; being over 100, it is expected divided by 6, giving
        // 21.
        assertEquals(130 / 6, surfView.f_age_count);
        // The same 100-pixel block, centred far from (352, 240), must not count at all.
        camera().invokePreviewCallback(frame(116, 100, 80, 80)); // outside the circle
        assertEquals(0, surfView.f_age_count);
    }

    @Test
    public void touchBelowTopBarSavesJpeg() throws Exception {
        frames(1);
        touch(240, 300);
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("FaceAge_\\d{4}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(480, o.outWidth);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(surfView.pool).wasResourcePlayed(R.raw.camera));
        assertEquals("Save OK!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, surfView.screen_stat);
    }

    @Test
    public void processingEndsInResultAndTouchReturnsToLive() {
        frames(1);
        touch(240, 300);
        // Thirty-five frames leave the view still processing, so the touches below are checked to
        // do nothing yet.
        frames(35);
        touch(240, 300);
        touch(400, 40);
        // Neither the live-area touch nor the switch button may act while processing: the state
        // stays 2 and no second file is written.
        assertEquals(2, surfView.screen_stat);
        assertEquals(1, saved().length);
        assertFalse(shadowOf(surfView.pool).wasResourcePlayed(R.raw.ok));
        // The 36th frame after the save finishes processing, moving to the result state and
        // playing the ok sound.
        frames(1);
        assertEquals(3, surfView.screen_stat);
        assertTrue(shadowOf(surfView.pool).wasResourcePlayed(R.raw.ok));
        assertEquals(0xfffff3e0, overlay().getPixel(60, 440)); // the result panel
        touch(240, 300);
        assertTrue(shadowOf(surfView.pool).wasResourcePlayed(R.raw.click));
        assertEquals(1, surfView.screen_stat);
        assertEquals(1, saved().length);
    }

    @Test
    public void switchButtonSwapsCameras() {
        ShadowCamera back = camera();
        // x = 200 is in the top bar but left of the switch button, so the camera must stay the
        // same.
        touch(200, 40); // top bar, left of the button
        assertSame(back, camera());
        touch(400, 40);
        assertTrue(back.isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());
        // A striped block in the top rows of the front camera's frame, used to see where it lands
        // in CameraBitmap.
        camera().invokePreviewCallback(frame(116, 80, 320, 40)); // texture in the frame's top rows
        Bitmap front = surfView.CameraBitmap;
        int grey = front.getPixel(240, 100);
        assertEquals(grey, front.getPixel(40, 321));
        // The grey pixel matches on the left at (40, 321) but not on the right at (440, 321), so
        // the texture was mirrored to the right.
        assertNotEquals(grey, front.getPixel(440, 321)); // mirrored to the right, where the back camera has it
        touch(400, 40);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Switching cameras never saves a picture.
        assertEquals(0, saved().length);
    }

    @Test
    @Config(qualifiers = "+ko")
    public void koreanDeviceGetsKoreanTexts() {
        assertEquals("화면을 터치 하면 화면이 저장됩니다.", ShadowToast.getTextOfLatestToast());
        frames(1);
        touch(240, 300);
        assertEquals("사진이 저장되었습니다!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingSurfaceReleasesCamera() {
        ShadowCamera camera = camera();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
    }

    /** A camera whose preview display cannot be set, and which, like a device's, refuses a preview once released. */
    @Implements(Camera.class)
    public static class ShadowCameraWithoutDisplay extends ShadowCamera {
        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // raise is inferred with E as RuntimeException, so the checked IOException leaves a
            // method that does not declare it.
            ShadowCameraWithoutDisplay.<RuntimeException>raise(new IOException("no surface"));
        }

        @Implementation
        @Override
        protected void startPreview() {
            // Starting a released camera throws, so the test below sees any startPreview call made
            // after release.
            if (isReleased()) throw new RuntimeException("Method called after release()");
            super.startPreview();
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> void raise(Throwable t) throws E {
            throw (E) t;
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithoutDisplay.class)
    public void failedPreviewDisplayReleasesCameraWithoutStartingIt() {
        // When setting the preview display fails, the camera is expected to be released and the
        // static field left null.
        assertNull(ReflectionHelpers.getStaticField(SurfView.class, "mCamera"));
        // The switch button must be tolerated with no camera open, as must the surface teardown
        // that follows.
        touch(400, 40); // the switch button, with no camera to switch
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        assertNull(ReflectionHelpers.getStaticField(SurfView.class, "mCamera"));
    }
}
