// Plays the device's part for a run under Robolectric: the stand-in servers, the content provider that the
// system would start from the merged manifest (androidx.startup, which starts ProcessLifecycleOwner), and the
// main looper, run while the app talks to the stand-in on other threads.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public final class Host {

    public static void boot() throws Exception {
        // Retrofit and OkHttp take a VM named Dalvik for Android (callbacks on the main looper, as on a device).
        // HotSpot ignores -Djava.vm.name, and Paper's Kryo must still see the JVM: the name is Dalvik only while
        // these two pick their platform.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
            Class.forName("okhttp3.internal.platform.Platform", true, Host.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        StandInServer.start();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixlelia.vesti.androidx-startup");
    }

    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
