// Stand-in for Google Play services' advertising id client: the id comes from Play services on a
// device, which no machine here has. A random UUID is made on the first call and kept in this
// stand-in's own preferences file, so later calls give the same id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Unlike Play services, which refuses the main thread, this stub runs on any thread.
        SharedPreferences pref = context.getSharedPreferences("advertising_id_stub", Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
