// Local stand-in for the BRouter app's routing service (btools.routingapp.BRouterService, AIDL interface
// btools.routingapp.IBRouterService), which the app binds for offline routing (app/routing/BRouterConnection) but
// which is a separate app not present here. It does not rebuild a routing engine: it answers the request
// (getTrackFromParams, transaction 1, a Bundle with "lats"/"lons", "v", "profile" ...) with a GPX track
// computed from the given points: the straight legs between them, a track point about every 100 m, one route
// point a leg (its end, with offset, time at the vehicle's speed and the turn there).
package btools.routingapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The bound service: its binder reads the request Bundle and replies with the track as GPX text. */
public class BRouterService extends Service {

    static final String DESCRIPTOR = "btools.routingapp.IBRouterService";

    /** Spacing of the track points along a leg, in metres. */
    static final double STEP_METERS = 100;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) return false;
            data.enforceInterface(DESCRIPTOR);
            Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            String result = getTrackFromParams(params);
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The GPX track through the request's points, or an error message as BRouter returns one. */
    static String getTrackFromParams(Bundle params) {
        double[] lats = params == null ? null : params.getDoubleArray("lats");
        double[] lons = params == null ? null : params.getDoubleArray("lons");
        if (lats == null || lons == null || lats.length < 2 || lats.length != lons.length) {
            return "lats/lons not specified";
        }
        double speed = speedMs(params.getString("v", "motorcar"));

        StringBuilder trk = new StringBuilder();
        StringBuilder rte = new StringBuilder();
        List<double[]> track = new ArrayList<>();
        track.add(new double[]{lats[0], lons[0]});
        for (int leg = 1; leg < lats.length; leg++) {
            double d = meters(lats[leg - 1], lons[leg - 1], lats[leg], lons[leg]);
            int steps = Math.max(1, (int) Math.ceil(d / STEP_METERS));
            for (int s = 1; s <= steps; s++) {
                double f = (double) s / steps;
                track.add(new double[]{lats[leg - 1] + (lats[leg] - lats[leg - 1]) * f, lons[leg - 1] + (lons[leg] - lons[leg - 1]) * f});
            }
            rte.append(String.format(Locale.US, "  <rtept lat=\"%.6f\" lon=\"%.6f\">\n   <desc>%s</desc>\n   <extensions>\n"
                            + "    <time>%d</time>\n%s    <offset>%d</offset>\n   </extensions>\n  </rtept>\n",
                    lats[leg], lons[leg], leg + 1 == lats.length ? "destination" : "via point " + leg,
                    Math.round(d / speed), turn(lats, lons, leg), track.size() - 1));
        }
        for (double[] p : track) {
            trk.append(String.format(Locale.US, "   <trkpt lat=\"%.6f\" lon=\"%.6f\"></trkpt>\n", p[0], p[1]));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"BRouter stand-in\" version=\"1.1\">\n"
                + " <rte>\n" + rte + " </rte>\n"
                + " <trk>\n  <name>brouter_" + params.getString("profile", "") + "_" + params.getInt("alternativeidx") + "</name>\n"
                + "  <trkseg>\n" + trk + "  </trkseg>\n </trk>\n</gpx>\n";
    }

    /** The turn at the end of leg [leg] (none at the destination): BRouter's command and its angle. */
    private static String turn(double[] lats, double[] lons, int leg) {
        if (leg + 1 >= lats.length) return "";
        double in = bearing(lats[leg - 1], lons[leg - 1], lats[leg], lons[leg]);
        double out = bearing(lats[leg], lons[leg], lats[leg + 1], lons[leg + 1]);
        int angle = (int) Math.round(((out - in + 540) % 360) - 180);
        String cmd = Math.abs(angle) < 20 ? "C" : Math.abs(angle) < 60 ? (angle < 0 ? "TSLL" : "TSLR")
                : Math.abs(angle) < 135 ? (angle < 0 ? "TL" : "TR") : (angle < 0 ? "TSHL" : "TSHR");
        return String.format(Locale.US, "    <turn>%s</turn>\n    <turn-angle>%d</turn-angle>\n", cmd, angle);
    }

    private static double speedMs(String vehicle) {
        switch (vehicle) {
            case "foot": return 5 / 3.6;
            case "bicycle": return 15 / 3.6;
            default: return 50 / 3.6;
        }
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2);
        double dLa = la2 - la1, dLo = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2), dLo = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLo) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLo);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
