package javax.microedition.khronos.egl;

/**
 * For the Robolectric tests, which have no EGL: stands before Android's EGL10 on the test class path with the members
 * libGDX's Android view uses while it is built, and none of Android's native EGL objects.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = null;
    EGLSurface EGL_NO_SURFACE = null;

    boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);

    EGLContext eglGetCurrentContext();

    EGLDisplay eglGetDisplay(Object display);

    boolean eglInitialize(EGLDisplay display, int[] version);

    boolean eglTerminate(EGLDisplay display);
}
