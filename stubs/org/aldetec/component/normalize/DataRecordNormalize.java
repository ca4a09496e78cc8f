// Stand-in for the engine's DataRecordNormalize: base of Java transformations for Normalizer.
package org.aldetec.component.normalize;

import org.aldetec.component.AbstractDataTransform;

public abstract class DataRecordNormalize extends AbstractDataTransform {
}
