/*
 * Deprecated subclass of compatbase.CompatBase that adds no members.
 */
package legacy.compat;

@Deprecated
public class LegacyCompatBase extends compatbase.CompatBase {

}
