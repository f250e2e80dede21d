package com.symetix.neoapplib.controls.map;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map's OpenGL ES 2.0 surface. Drawing is done by the native renderer (GL2JNILib); touches go
 * to the native side through a Multitouch3DController, whose listener getTouchListener returns.
 */
public class GL2JNIView extends GLSurfaceView {

    private final Multitouch3DController controller = new Multitouch3DController();

    public GL2JNIView(Context context) {
        super(context);
        init();
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setRenderer(new Renderer(controller));
    }

    public View.OnTouchListener getTouchListener() {
        return controller.ontouchListener;
    }

    private static class Renderer implements GLSurfaceView.Renderer {
        private final Multitouch3DController controller;

        Renderer(Multitouch3DController controller) {
            this.controller = controller;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GL2JNILib.init(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Touch moves gathered since the last frame are applied before the frame is drawn.
            controller.applyMoves();
            GL2JNILib.step();
        }
    }
}
