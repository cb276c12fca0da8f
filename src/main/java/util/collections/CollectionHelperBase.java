/*
 * Declares no members; it only inherits the helpers through MutableCollectionHelper.
 */
package util.collections;

class CollectionHelperBase extends MutableCollectionHelper {
}
