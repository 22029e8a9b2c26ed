// Stand-in for GeckoLib's GeoEntity, written from the mod's calls (not the host's code).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Marker for animatable entities. Implemented by classes that also extend Entity.
 */
public interface GeoEntity extends GeoAnimatable {
}
