package privalia.outputmessenger.launch;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.Collections;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Play services location (fused location), which Robolectric does not have: it answers with the phone's
 * location, the one set with the console's `location` command (LocationManager's last known GPS location).
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class PlayServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    Location at = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    switch (method.getName()) {
                        case "getLastLocation": case "getCurrentLocation": return Tasks.forResult(at);
                        case "requestLocationUpdates":
                            if (at != null && args.length == 3 && args[1] instanceof LocationCallback) {
                                new Handler(args[2] != null ? (Looper) args[2] : Looper.getMainLooper())
                                        .post(() -> ((LocationCallback) args[1]).onLocationResult(LocationResult.create(Collections.singletonList(at))));
                            }
                            return Tasks.forResult(null);
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "fused location";
                        default: return method.getReturnType() == com.google.android.gms.tasks.Task.class ? Tasks.forResult(null) : null;
                    }
                });
    }
}
