package host;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for Play services' instance-ID (push registration) answer on the Android host, which has
 * no Play services: a Robolectric shadow of the one call the app makes,
 * FirebaseInstanceId.getInstanceId(), given to the runner by HostRunner; the rest of the real
 * Firebase libraries run as they are. The task completes with an id and a token issued for this app
 * install: new for each install, the same on every later request within it (kept in the install's
 * own storage, as on a device).
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static final String STORE = "host.play_services_instance_id";

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences store = app.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        synchronized (ShadowFirebaseInstanceId.class) {
            if (!store.contains("id")) {
                String id = UUID.randomUUID().toString();
                store.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID()).commit();
            }
        }
        String id = store.getString("id", null), token = store.getString("token", null);
        // Already complete with a locally made token, unlike Firebase, whose task completes only
        // after its server issues one.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
