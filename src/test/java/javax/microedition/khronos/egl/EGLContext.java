package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * For the Robolectric tests, which have no EGL: stands before Android's EGLContext on the test class path and hands
 * out an EGL that finds one OpenGL ES 2.0 config and answers every other call with its type's default, so libGDX's
 * Android view can be built.
 */
public abstract class EGLContext {
    private static final EGL EGL = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    ((int[]) args[4])[0] = 1;
                }
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    public static EGL getEGL() {
        return EGL;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
