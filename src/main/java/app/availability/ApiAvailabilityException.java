package app.availability;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import r1.p_2;

/**
 * Thrown when one or more of the queried APIs are unavailable.
 */
public class ApiAvailabilityException extends Exception {

  private final o.a_2 availabilityMap;

  public ApiAvailabilityException(o.a_2 availabilityMap) {
    this.availabilityMap = availabilityMap;
  }

  @Override
  public String getMessage() {
    // Stays true only while no entry's p() is true, so an empty map also produces the "None"
    // wording.
    boolean noneAvailable = true;
    List<String> apiAvailabilities = new ArrayList<>();
    for (q1.b_2 api : (Set<q1.b_2>) availabilityMap.keySet()) {
      o1.a_2 availability = p_2.k((o1.a_2) availabilityMap.get(api));
      noneAvailable &= !availability.p();
      apiAvailabilities.add(api.b() + ": " + availability);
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
