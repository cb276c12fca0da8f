package app.availability;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Thrown when one or more of the queried APIs are unavailable.
 */
public class ApiAvailabilityException extends Exception {

  private final ArrayMap availabilityMap;

  public ApiAvailabilityException(ArrayMap availabilityMap) {
    this.availabilityMap = availabilityMap;
  }

  @Override
  public String getMessage() {
    // Stays true only while no entry's isSuccess() is true, so an empty map also produces the
    // "None" wording.
    boolean noneAvailable = true;
    List<String> apiAvailabilities = new ArrayList<>();
    for (ApiKey api : (Set<ApiKey>) availabilityMap.keySet()) {
      ConnectionResult availability = Preconditions.checkNotNull((ConnectionResult) availabilityMap.get(api));
      noneAvailable &= !availability.isSuccess();
      apiAvailabilities.add(api.zaa() + ": " + availability);
    }
    StringBuilder sb = new StringBuilder();
    if (noneAvailable) {
      sb.append("None of the queried APIs are available. ");
    } else {
      sb.append("Some of the queried APIs are unavailable. ");
    }
    // Entries follow the map's key iteration order and read like "name: value; name2: value2".
    return sb.append(TextUtils.join("; ", apiAvailabilities)).toString();
  }
}
