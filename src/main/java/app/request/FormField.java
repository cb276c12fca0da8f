package app.request;

/**
 * Interface FormField
 *
 * Repr√§sentiert ein Feld eines Formulars mit entsprechendem Namen + Wert
 */
public interface FormField {
    /**
     * Name and value of one form field. FormEncoder.encode takes a list of these.
     */
    String getName();
    String getValue();
}
