/*
 * A pass-through filter that can also record video. startRecording only stores the target. The
 * next onDraw, running on the GL thread with GPUImage's EGL context current, creates the encoder,
 * the muxer and an EGL surface on the encoder's input, then redraws every frame into that surface
 * and drains the encoded output into the file. stopRecording ends the stream and releases
 * everything. The object's monitor keeps stopRecording from running in the middle of a frame.
 */
package glcamera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Passes its input through unchanged. Between startRecording and stopRecording it also draws each
 * frame into an H.264 encoder's input surface and writes the encoded video to an MP4 file. The
 * encoder is set up on the GL thread at the first frame drawn after startRecording.
 */
public class RecordingFilter extends GPUImageFilter {

    /**
     * Attribute key of the EGL_ANDROID_recordable extension, requested so that the chosen config
     * can draw into an encoder's surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Output file. Non-null means recording is wanted; null turns recording off for every later
     * frame.
     */
    private String path;
    /**
     * Encoder picture size, read only at setup; a new startRecording during a recording does not
     * resize the running encoder.
     */
    private int width;
    private int height;

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private int track;
    /**
     * Stays false until the encoder reports its output format. Samples that arrive before that are
     * dropped.
     */
    private boolean muxerStarted;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface encoderSurface;
    private boolean flipped;
    /**
     * Eight floats of four bytes each: texture coordinates flipped vertically, used instead of the
     * incoming ones when flipped is set.
     */
    private final FloatBuffer flipTextureBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));

    /** Set by the group where this filter's input comes upside down: the encoder's picture is turned over. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public synchronized void startRecording(String path, int width, int height) {
        // The encoder needs the GL thread's current EGL context, so only the request is stored
        // here.
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public synchronized void stopRecording() {
        // Cleared first so that any frame drawn afterwards returns early.
        path = null;
        // Null here means no frame was drawn since the start, so nothing was opened.
        if (encoder == null) {
            return;
        }
        // Signals end of stream and waits for the last encoded buffer before the encoder stops.
        drain(true);
        encoder.stop();
        encoder.release();
        // A muxer that never started is only released, not stopped.
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
        // Display and context are kept; the next setup replaces them.
        EGL14.eglDestroySurface(display, encoderSurface);
        inputSurface.release();
        encoder = null;
        muxer = null;
        muxerStarted = false;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The normal draw to the current target always comes first, whether or not recording is
        // on.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        synchronized (this) {
            if (path == null) {
                return;
            }
            try {
                if (encoder == null) {
                    setUpEncoder();
                }
                drawToEncoder(textureId, cubeBuffer, textureBuffer);
            } catch (IOException | RuntimeException e) {
                // Any failure ends recording for later frames; whatever had already been opened is
                // left for stopRecording to release.
                e.printStackTrace();
                path = null;
            }
        }
    }

    private void setUpEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second: 1280 x 720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // Creates or overwrites the file at path.
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // The encoder's window surface is made current with the GL thread's own context, so the
        // filter's program and the input texture serve both surfaces; its config asks for what
        // GPUImage made that context with (RGBA 8888, 16-bit depth).
        display = EGL14.eglGetCurrentDisplay();
        context = EGL14.eglGetCurrentContext();
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is used.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        encoderSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
    }

    private void drawToEncoder(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // GPUImage may be drawing into an offscreen framebuffer of another size, so the current
        // surfaces, framebuffer and viewport are saved here and restored after the encoder frame.
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        int[] framebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

        EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
        // Framebuffer 0 now belongs to the encoder's window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        // The same program and texture draw the frame a second time, this time into the encoder's
        // picture.
        super.onDraw(textureId, cubeBuffer, flipped ? flipTextureBuffer : textureBuffer);
        // Monotonic nanosecond timestamps give the encoder increasing frame times.
        EGLExt.eglPresentationTimeANDROID(display, encoderSurface, System.nanoTime());
        EGL14.eglSwapBuffers(display, encoderSurface);

        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // A non-blocking drain after every frame keeps the encoder's output queue from filling up.
        drain(false);
    }

    /**
     * Moves what the encoder has produced into the muxer. At the end of the stream it waits for
     * the encoder's last buffer.
     */
    private void drain(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            // The timeout is in microseconds: 10 ms when ending the stream, 0 otherwise.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // While recording, an empty queue ends the drain at once. At the end of the stream
                // the drain retries and gives up after 101 empty waits, about one second.
                if (!endOfStream || ++waits > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Arrives once, before the first encoded buffer; the track has to be added before
                // the muxer can start.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config buffers are skipped because the track's format already carries that
                // data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                // Returns the buffer to the encoder without rendering it.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
