package ro.prinezo.utils.noarch;

/**
 * Marker: the names of an implementing class are kept as written.
 */
public interface ProguardKeepNames {
}
