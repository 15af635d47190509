package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's back camera, which Robolectric has no hardware for: install() adds camera
 * "0" (facing back, sensor turned 90°, no flash, 640x480 JPEG and preview sizes) to the
 * CameraManager, and the nested Robolectric shadows (registered in robolectric.properties) fill in
 * what Robolectric's camera shadows leave out: a capture session that answers each request with a
 * result whose focus state follows the request's trigger, that delivers a still capture to the
 * ImageReader it targets as a JPEG of a plain generated picture (sky over a field), and that can stop
 * repeating and abort; a session callback on the calling thread's looper when no handler is given,
 * as the framework does; and a TextureView that gets its SurfaceTexture once it is laid out, as the
 * phone does at its first hardware draw.
 */
public final class BackCamera {
    static final Size PICTURE = new Size(640, 480);
    private static volatile boolean previewing;

    private BackCamera() {
    }

    /** Whether the camera streams a preview: a session repeats its request and has not stopped. */
    public static boolean isPreviewing() {
        return previewing;
    }

    public static void install(Context context) {
        previewing = false;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, PICTURE) // HAL_PIXEL_FORMAT_BLOB: JPEG
                .addOutputSize(PICTURE)
                .addOutputSize(new Size(320, 240))
                .build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** The opened camera: a session's callbacks go to the calling thread's looper when no handler is given. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A capture session: each request gets one result; a still capture for an ImageReader makes a picture. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;
        private int focus = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        private int sequence;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            previewing = true;
            return capture(request, callback, handler); // the first preview frame
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                focus = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                focus = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            }
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            for (Surface target : targets) {
                if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    target.unlockCanvasAndPost(target.lockCanvas(null)); // the reader gets an image
                }
            }
            sequence++;
            if (callback != null) {
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, focus)
                        .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                        .setSequenceId(sequence)
                        .build();
                Handler target = handler != null ? handler : new Handler(Looper.myLooper());
                target.post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return sequence;
        }

        @Implementation
        protected void stopRepeating() {
            previewing = false;
        }

        @Implementation
        @Override
        protected void close() {
            previewing = false;
            super.close();
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The camera's ImageReader, kept as Robolectric's plain shadow does (its surface tells the reader of each frame) in either graphics mode. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
    }

    /** An image from the camera's ImageReader: one plane holding the JPEG file. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ImageReader reader = ReflectionHelpers.getField(image, "this$0");
                ByteBuffer jpeg = ByteBuffer.wrap(jpeg(reader.getWidth(), reader.getHeight()));
                planes = new Image.Plane[] {new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return 0;
                    }

                    @Override
                    public int getPixelStride() {
                        return 0;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return jpeg;
                    }
                }};
            }
            return planes;
        }

        private static byte[] jpeg(int width, int height) {
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.setColor(new Color(0x87CEEB));
            graphics.fillRect(0, 0, width, height / 2);
            graphics.setColor(new Color(0x558B2F));
            graphics.fillRect(0, height / 2, width, height - height / 2);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }
    }

    /** The preview: once laid out, the view gets its SurfaceTexture and tells its listener. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Filter(order = Filter.Order.AFTER)
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            view.post(() -> {
                if (view.getSurfaceTexture() == null && view.getWidth() > 0 && view.getHeight() > 0) {
                    SurfaceTexture texture = new SurfaceTexture(false);
                    texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
                    ReflectionHelpers.setField(TextureView.class, view, "mSurface", texture);
                    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
            });
        }
    }
}
