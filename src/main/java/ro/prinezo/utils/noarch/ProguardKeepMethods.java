package ro.prinezo.utils.noarch;

/**
 * Marker: the methods of an implementing class are kept as written.
 */
public interface ProguardKeepMethods {
}
