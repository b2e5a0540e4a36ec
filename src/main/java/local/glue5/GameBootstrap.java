/*
 * Service whose onBind returns a new plain Binder on each bind; the nested Spare subclass adds
 * nothing.
 */
package local.glue5;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class GameBootstrap extends Service {
    public static final class Spare extends GameBootstrap {}

    @Override
    public IBinder onBind(Intent start) {
        return new Binder();
    }
}
