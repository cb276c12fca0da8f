package app.request;

import java.io.Serializable;

/**
 * Holt alle Informationen zu einem Formular (Name und Wert)
 */
public class FormEntry implements FormField, Serializable {

    /**
     * Both fields are final, so an entry never changes after construction. Null values are stored
     * as given.
     */
    private final String name;
    private final String value;

    /**
     * Erstellt anhand der übergebenen Daten ein entsprechendes Flags
     * @param name Name des Flags
     * @param value Wert des Flags
     */
    public FormEntry(String name, String value)	{
        this.name = name;
        this.value = value;
    }

    /**
     * gibt den Name des Flags zurück
     * @return Name des Flags
     */
    @Override
    public String getName()	{
        return this.name;
    }

    /**
     * gibt den Wert des Flags zurück
     * @return Wert des Flags
     */
    @Override
    public String getValue() {
        return this.value;
    }
}
