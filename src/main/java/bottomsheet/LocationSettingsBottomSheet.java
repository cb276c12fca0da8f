/*
 * Shows the place chosen for the photo and a switch for automatic location, inside a bottom sheet.
 * onCreateView reads the stored setting from UserSession to set the switch. Each later toggle
 * writes the new value to the session first and only then tells the SettingsListener, so the
 * listener always sees the setting already saved.
 */
package bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.prirario.R;
import com.prirario.model.LocationResponseApi;

import app.challenge.LocationHelper;
import app.challenge.UserSession;

/**
 * The camera screen's location settings: the place chosen for the photo, and the switch that
 * looks the place up by itself each time the camera opens (UserSession's automatic location).
 */
public class LocationSettingsBottomSheet extends BottomSheetDialogFragment {

    public interface SettingsListener {
        void onAutomaticLocationChanged(boolean enabled);
    }

    private final LocationResponseApi currentLocation;
    private final SettingsListener listener;

    public LocationSettingsBottomSheet(LocationResponseApi currentLocation, SettingsListener listener) {
        this.currentLocation = currentLocation;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_location_settings, container, false);

        TextView place = view.findViewById(R.id.location_settings_place);
        // A null or empty city shows the fixed "none" string, so formatCityLabel is only reached
        // when a city is present.
        if (currentLocation.city == null || currentLocation.city.isEmpty()) {
            place.setText(R.string.location_none);
        } else {
            place.setText(LocationHelper.formatCityLabel(requireContext(), currentLocation));
        }

        final UserSession session = new UserSession(requireContext().getApplicationContext());
        SwitchMaterial automatic = view.findViewById(R.id.location_settings_automatic);
        // The initial state is set before the change listener is attached, so opening the sheet
        // neither writes the session nor calls the listener.
        automatic.setChecked(session.isAutomaticLocationEnabled());
        automatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean enabled) {
                // The value is saved before the listener runs, so a listener that reads
                // UserSession gets the new value.
                session.setAutomaticLocationEnabled(enabled);
                listener.onAutomaticLocationChanged(enabled);
            }
        });
        return view;
    }
}
