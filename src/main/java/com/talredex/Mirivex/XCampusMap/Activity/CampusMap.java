/*
 * Puts the buildings of a campus map feed on a Google map. onCreate takes any feed passed in the
 * intent and asks for the map. Once onMapReady has the map, it either shows that feed at once or
 * starts a download, and onFeedRetrevied then reads the parsed result from mapFeedParser. showMap
 * picks the campus and the camera target by MapMode through addMarker and moveTo, and it only runs
 * after map is set.
 */
package com.talredex.Mirivex.XCampusMap.Activity;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.XCampusMap.Model.Building;
import com.talredex.Mirivex.XCampusMap.Model.Campus;
import com.talredex.Mirivex.XCampusMap.Model.MapFeed;
import com.talredex.Mirivex.XCampusMap.Parser.MapFeedParser;

import java.net.HttpURLConnection;

/**
 * The campus map under extra "Title": on the building "BuidingID" of campus "CampusID" with its
 * marker ("MapMode" 1), on the user's last known location (2), or on the whole campus "CampusID"
 * (the default campus without it) with a marker per building. The campuses come from extra
 * "mapFeed", else from the map feed at extra "Url".
 */
public class CampusMap extends BaseFrameActivity implements OnMapReadyCallback, OnFeedRetreivedListener {
    /**
     * Zoom levels: the wider one for a whole campus, the closer one for a single building or the
     * user's position.
     */
    private static final float CAMPUS_ZOOM = 16, BUILDING_ZOOM = 18;

    private final MapFeedParser mapFeedParser = new MapFeedParser();
    private MapFeed mapFeed;
    private GoogleMap map;
    private DownloadOrRetreiveTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.xcampusmap_campusmap_main);
        if (getIntent().getStringExtra("Title") == null) setActivityTitle(R.string.campusmap);
        mapFeed = getIntent().getParcelableExtra("mapFeed");
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.xcampusmap_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A passed feed with no campuses is treated like no feed at all and replaced by a
        // download.
        if (mapFeed != null && !mapFeed.getBuildings().getCampus().isEmpty()) {
            showMap();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The name given to the task carries the module id, 7 when that extra is absent.
            downloadTask = new DownloadOrRetreiveTask(this, "CampusMap_" + getIntent().getIntExtra("ModuleID", 7), null,
                    getIntent().getStringExtra("Url"), mapFeedParser, false, this);
            downloadTask.execute();
        }
    }

    @Override
    public void onFeedRetrevied(int statusCode) {
        progressBar.setVisibility(View.INVISIBLE);
        mapFeed = mapFeedParser.getMapFeed();
        // A 200 response whose feed has no campus counts as empty rather than failed, so it gets
        // dialog 0.
        if (statusCode == HttpURLConnection.HTTP_OK && !mapFeed.getBuildings().getCampus().isEmpty()) {
            showMap();
        } else {
            // 0: the feed held no campus; 1: it could not be fetched. OK closes the screen.
            showDialog(statusCode == HttpURLConnection.HTTP_OK ? 0 : 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadTask != null) downloadTask.cancel(true);
    }

    private void showMap() {
        // The first campus is the fallback. Without a CampusID the first default campus wins,
        // otherwise the one with that id. For campuses A and B with B default, no id gives B and
        // an unknown id gives A.
        String campusId = getIntent().getStringExtra("CampusID");
        Campus campus = mapFeed.getBuildings().getCampus().get(0);
        for (Campus c : mapFeed.getBuildings().getCampus()) {
            if (campusId == null || campusId.isEmpty() ? c.isDefault() : campusId.equals(c.getId())) {
                campus = c;
                break;
            }
        }
        // Modes 1 and 2 return once the camera is placed. A building id not found in mode 1, or no
        // location in mode 2, falls through to the whole-campus view below.
        int mode = getIntent().getIntExtra("MapMode", 0);
        if (mode == 1) {
            for (Building building : campus.getBuildings()) {
                if (building.getId().equals(getIntent().getStringExtra("BuidingID"))) {
                    moveTo(addMarker(building), BUILDING_ZOOM);
                    return;
                }
            }
        } else if (mode == 2) {
            Location here = lastKnownLocation();
            if (here != null) {
                LatLng at = new LatLng(here.getLatitude(), here.getLongitude());
                map.addMarker(new MarkerOptions().position(at));
                moveTo(at, BUILDING_ZOOM);
                return;
            }
            Toast.makeText(this, R.string.gps_message, Toast.LENGTH_LONG).show();
        }
        // The whole campus: every building's marker, the camera on their middle.
        double latitude = 0, longitude = 0;
        for (Building building : campus.getBuildings()) {
            LatLng at = addMarker(building);
            // Each coordinate is divided by the count as it is added, which gives the mean:
            // buildings at latitudes 40.0 and 40.2 add 20.0 and 20.1, so 40.1.
            latitude += at.latitude / campus.getBuildings().size();
            longitude += at.longitude / campus.getBuildings().size();
        }
        // With no buildings the sums stay 0, so the camera is left where it is.
        if (!campus.getBuildings().isEmpty()) moveTo(new LatLng(latitude, longitude), CAMPUS_ZOOM);
    }

    private LatLng addMarker(Building building) {
        LatLng at = new LatLng(building.getLatitude(), building.getLongitude());
        map.addMarker(new MarkerOptions().position(at).title(building.getName()));
        return at;
    }

    private void moveTo(LatLng at, float zoom) {
        // Centering first keeps the current zoom, and the second update then sets the zoom without
        // moving the center.
        map.moveCamera(CameraUpdateFactory.newLatLng(at));
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /** The newest fix of an enabled location provider, or null without one (or without the permission). */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers. The newest cached fix by time wins,
            // and a provider with no fix is skipped.
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
