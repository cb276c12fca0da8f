/*
 * Lists the cities around a point in a bottom sheet and hands the tapped one back through
 * CitySelectionListener. onCreateView shows the current city's label and starts a worker thread
 * that calls LocationHelper.findNearbyCities. It calls it first with false, and again with true
 * only when the first call found nothing. The result is posted to the main thread, where
 * showCities hides the progress bar and shows either the empty text or one row per city. A tap on
 * a row returns that city's location with rounded coordinates and dismisses the sheet.
 */
package bottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.prirario.R;
import com.prirario.model.Coordinates;
import com.prirario.model.LocationResponseApi;
import com.prirario.model.NearbyCity;

import app.challenge.LocationHelper;

import java.util.ArrayList;

/**
 * Offers the cities around the photo's place (LocationHelper.findNearbyCities, 1.5 km away, or
 * 3 km when none is that close) so the user can pick another one for the photo.
 */
public class NearbyCitiesBottomSheet extends BottomSheetDialogFragment {

    public interface CitySelectionListener {
        void onCitySelected(LocationResponseApi location, Coordinates coordinates);
    }

    private final Coordinates coordinates;
    private final LocationResponseApi currentLocation;
    private final CitySelectionListener listener;

    public NearbyCitiesBottomSheet(Coordinates coordinates, LocationResponseApi currentLocation, CitySelectionListener listener) {
        this.coordinates = coordinates;
        this.currentLocation = currentLocation;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_nearby_cities, container, false);
        TextView current = view.findViewById(R.id.nearby_cities_current);
        current.setText(LocationHelper.formatCityLabel(requireContext(), currentLocation));
        final ProgressBar progress = view.findViewById(R.id.nearby_cities_progress);
        final LinearLayout list = view.findViewById(R.id.nearby_cities_list);
        final TextView empty = view.findViewById(R.id.nearby_cities_empty);

        // The Geocoder blocks on I/O: the lookup runs off the main thread.
        final Context context = requireContext().getApplicationContext();
        // Views may only be touched on the main thread, so the worker hands its result back
        // through a handler on the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NearbyCity> found = LocationHelper.findNearbyCities(context, coordinates, currentLocation, false);
                if (found.isEmpty()) {
                    // The second search runs only on an empty first result; a first result with
                    // even one city is never widened.
                    found = LocationHelper.findNearbyCities(context, coordinates, currentLocation, true);
                }
                // found may be reassigned above, so a final copy is needed for the posted Runnable
                // to capture it.
                final ArrayList<NearbyCity> cities = found;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The sheet can be dismissed while the lookup runs, and once detached,
                        // requireContext inside showCities would throw; isAdded skips the update
                        // in that case.
                        if (isAdded()) {
                            showCities(cities, progress, list, empty);
                        }
                    }
                });
            }
        }).start();
        return view;
    }

    private void showCities(ArrayList<NearbyCity> cities, ProgressBar progress, LinearLayout list, TextView empty) {
        progress.setVisibility(View.GONE);
        // The empty text shows only when the list has no city; the progress bar is hidden either
        // way.
        empty.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (final NearbyCity city : cities) {
            // Rows are inflated with the list as layout parent but not attached, then appended by
            // addView, so each city becomes one row in list order.
            TextView row = (TextView) inflater.inflate(R.layout.item_nearby_city, list, false);
            row.setText(LocationHelper.formatCityLabel(requireContext(), city.location));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location goes back as found, while its coordinates pass through
                    // roundCoordinates first.
                    listener.onCitySelected(city.location, LocationHelper.roundCoordinates(city.coordinates));
                    dismiss();
                }
            });
            list.addView(row);
        }
    }
}
