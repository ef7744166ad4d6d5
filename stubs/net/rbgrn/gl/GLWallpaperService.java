// Small replacement for the GLWallpaperService library, which no registry serves: a WallpaperService
// whose GLEngine runs a Renderer on a thread of its own. No GL device exists here, so the GL10 it hands
// over is a stand-in for the device: it gives out fresh texture names and otherwise does nothing.
package net.rbgrn.gl;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        private final Object lock = new Object();
        private final ArrayDeque<Runnable> events = new ArrayDeque<>();
        private Renderer renderer;
        private Thread glThread;
        private boolean hasSurface, created, sizeChanged, visible, done;
        private int width, height;

        public GLEngine() {
            super();
        }

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
            glThread = new Thread(this::guardedRun, "GLThread");
            glThread.start();
        }

        public void queueEvent(Runnable event) {
            synchronized (lock) {
                events.add(event);
                lock.notifyAll();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            synchronized (lock) {
                this.visible = visible;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            synchronized (lock) {
                hasSurface = true;
                created = false;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            synchronized (lock) {
                this.width = width;
                this.height = height;
                sizeChanged = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            synchronized (lock) {
                hasSurface = false;
                lock.notifyAll();
            }
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            synchronized (lock) {
                done = true;
                lock.notifyAll();
            }
            try {
                glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void guardedRun() {
            int[] lastTexture = {0};
            // In this stub the GL calls reach no device. glGenTextures hands out increasing names
            // 1, 2, ... and every other call returns 0, false or null, whereas the library's GL10
            // draws on a real EGL surface.
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("glGenTextures")) {
                            int[] names = (int[]) args[1];
                            for (int i = 0; i < (int) args[0]; i++) names[(int) args[2] + i] = ++lastTexture[0];
                        }
                        Class<?> type = method.getReturnType();
                        return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
                    });
            while (true) {
                Runnable event;
                boolean create, change;
                int w, h;
                synchronized (lock) {
                    while (!done && events.isEmpty() && !(hasSurface && width > 0 && height > 0 && visible)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (done) break;
                    event = events.poll();
                    create = !created;
                    change = sizeChanged;
                    w = width;
                    h = height;
                    if (event == null) {
                        created = true;
                        sizeChanged = false;
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                // The config is null in this stub, whereas the library passes the EGLConfig it
                // chose.
                if (create) renderer.onSurfaceCreated(gl, null);
                if (change || create) renderer.onSurfaceChanged(gl, w, h);
                renderer.onDrawFrame(gl);
            }
            Log.d("GLWallpaperService", "GL thread ended");
        }
    }
}
