/*
 * Declares no members; it only inherits the static helpers of CollectionHelper.
 */
package util.collections;

class MutableCollectionHelper extends CollectionHelper {

}
